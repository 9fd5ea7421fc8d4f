/*
 * UI tests of the feature requests screen, opened the way the app opens it, through
 * Instabug.show(). Before each test, two features with different vote counts and update times are
 * seeded into FeatureCache and a user name and email are set. The activity is then built from the
 * intent that show() started. Helpers idle the main looper before looking up fragments, because
 * each click commits its navigation asynchronously. The tests cover sorting, voting, commenting,
 * the optional email, and creating and validating a new request.
 */
package com.instabug.featuresrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import com.instabug.AppInstabug;
import com.instabug.featuresrequest.cache.FeatureCache;
import com.instabug.featuresrequest.models.Comment;
import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.featuresrequest.settings.FeatureRequestSettings;
import com.instabug.featuresrequest.ui.FeaturesRequestActivity;
import com.instabug.featuresrequest.ui.addcomment.AddCommentFragment;
import com.instabug.featuresrequest.ui.featuredetails.FeatureDetailsFragment;
import com.instabug.featuresrequest.ui.featuresmain.FeaturesListFragment;
import com.instabug.featuresrequest.ui.featuresmain.FeaturesMainFragment;
import com.instabug.featuresrequest.ui.newfeature.NewFeatureFragment;
import com.instabug.library.Instabug;
import com.instabug.library.core.InstabugCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeatureRequestsTest {
    private FeaturesRequestActivity activity;

    private static void feature(String title, int votes, long updatedAt) throws Exception {
        // add returns the stored feature with its id, and the fields set afterwards are saved by
        // update. The test that adds a third feature expects it to get id 3.
        FeatureRequest feature = FeatureCache.add(new FeatureRequest("Other", "other@example.com", ""));
        feature.setTitle(title);
        feature.setVoteCount(votes);
        feature.setUpdatedAt(updatedAt);
        FeatureCache.update(feature);
    }

    @Before
    public void openFromTheInvocation() throws Exception {
        AppInstabug.initInstabug();
        InstabugCore.setUserName("Sam");
        InstabugCore.setUserEmail("sam@example.com");
        // "Dark mode" has more votes but an older update time than "Offline maps". The first test
        // expects the default list to show "Offline maps" first.
        feature("Dark mode", 5, 1000);
        feature("Offline maps", 1, 2000);
        Instabug.show();
        // The intent recorded by show() is the one used to build the activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        activity = Robolectric.buildActivity(FeaturesRequestActivity.class, intent).setup().get();
        // Idling runs the fragment transactions posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Fragment> T top(Class<T> type) {
        // Idling first commits any navigation started by the previous click.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.instabug_fragment_container);
        // On failure, the message shows which fragment was actually on top.
        assertTrue(String.valueOf(fragment), type.isInstance(fragment));
        return type.cast(fragment);
    }

    private FeaturesListFragment page(int number) {
        // The activity's first fragment is the main fragment, and its child fragments are the list
        // pages, indexed by number.
        return (FeaturesListFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().getFragments().get(number);
    }

    private static String titles(List<FeatureRequest> features) {
        StringBuilder builder = new StringBuilder();
        // Joins titles with a trailing ';', as in "A;B;", so the order can be compared as a single
        // string.
        for (FeatureRequest feature : features) builder.append(feature.getTitle()).append(';');
        return builder.toString();
    }

    private FeatureDetailsFragment openSecondFeature() throws Exception {
        ListView list = (ListView) page(0).getView();
        // Position 1 in the default order is "Dark mode", as the next test checks.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        FeatureDetailsFragment details = top(FeatureDetailsFragment.class);
        // The details screen loads its feature asynchronously, so the test polls until it is set.
        assertTrue(AppInstabug.await(() -> details.getFeature() != null));
        return details;
    }

    @Test
    public void browsesTheFeaturesAndSortsThemByTopRated() {
        assertEquals("Offline maps;Dark mode;", titles(page(0).getShownFeatures()));

        FeaturesMainFragment main = top(FeaturesMainFragment.class);
        main.getView().findViewById(R.id.sortingActionsLayoutRoot).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the top-rated item, as if it had been tapped.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.sortBy_topRated));

        // Top rated puts 5 votes ahead of 1 vote.
        assertEquals("Dark mode;Offline maps;", titles(page(0).getShownFeatures()));
        // Top rated is stored as sort mode 0.
        assertEquals(0, FeatureRequestSettings.getSortMode());
        assertEquals("Sort by: Top rated", ((Button) main.getView().findViewById(R.id.btnSortActions)).getText().toString());
    }

    @Test
    public void opensAFeatureAndVotesForIt() throws Exception {
        FeatureDetailsFragment details = openSecondFeature();
        assertEquals("Dark mode", details.getFeature().getTitle());

        ((ViewGroup) details.getView()).getChildAt(2).performClick();

        // The vote raises the count from the seeded 5 to 6 and marks the feature as voted.
        FeatureRequest voted = FeatureCache.get(details.getFeature().getId());
        assertEquals(6, voted.getVoteCount());
        assertTrue(voted.isVoted());
        // The list refresh is asynchronous, so the test polls until the voted feature is listed
        // first.
        assertTrue(AppInstabug.await(() -> titles(page(0).getShownFeatures()).equals("Dark mode;Offline maps;")));
    }

    @Test
    public void commentsOnAFeature() throws Exception {
        FeatureDetailsFragment details = openSecondFeature();
        ((ViewGroup) details.getView()).getChildAt(3).performClick();
        AddCommentFragment form = top(AddCommentFragment.class);
        // The name field is pre-filled asynchronously from the user set in openFromTheInvocation.
        assertTrue(AppInstabug.await(() -> "Sam".equals(((EditText) form.getView().findViewById(R.id.feature_request_name_edittext_layout)).getText().toString())));

        ((EditText) form.getView().findViewById(R.id.feature_request_comment_edittext_layout)).setText("Please, also for the map");
        // The post button is found by the tag holding its string resource id.
        form.getView().findViewWithTag(R.string.feature_request_str_post_comment).performClick();

        long id = details.getFeature().getId();
        // The comment is saved asynchronously, so the test polls for exactly one comment.
        assertTrue(AppInstabug.await(() -> FeatureCache.getComments(id).size() == 1));
        Comment comment = FeatureCache.getComments(id).get(0);
        assertEquals("Please, also for the map", comment.getBody());
        // The commenter email comes from the pre-filled user email.
        assertEquals("sam@example.com", comment.getCommenterEmail());
        // Polls for one row, since the timeline adapter is only set after the feature reloads.
        assertTrue(AppInstabug.await(() -> details.getTimelineView().getAdapter() != null && details.getTimelineView().getAdapter().getCount() == 1));
        assertEquals(1, FeatureCache.get(id).getCommentsCount());
    }

    @Test
    public void aCommentStaysPostableWhenTheOptionalEmailIsCleared() throws Exception {
        // Set before the form opens so the form treats the email as optional.
        FeatureRequestSettings.getInstance().setEmailRequired(false);
        FeatureDetailsFragment details = openSecondFeature();
        ((ViewGroup) details.getView()).getChildAt(3).performClick();
        AddCommentFragment form = top(AddCommentFragment.class);
        assertTrue(AppInstabug.await(() -> "Sam".equals(((EditText) form.getView().findViewById(R.id.feature_request_name_edittext_layout)).getText().toString())));

        ((EditText) form.getView().findViewById(R.id.feature_request_comment_edittext_layout)).setText("Please, also for the map");
        ((EditText) form.getView().findViewById(R.id.feature_request_email_edittext_layout)).setText("");

        // With the email optional, clearing it must leave the post button enabled.
        assertTrue(form.getView().findViewWithTag(R.string.feature_request_str_post_comment).isEnabled());
    }

    @Test
    public void submitsANewFeatureRequest() throws Exception {
        FeaturesMainFragment main = top(FeaturesMainFragment.class);
        // The add button is found by the tag -1.
        main.getView().findViewWithTag(-1).performClick();
        NewFeatureFragment form = top(NewFeatureFragment.class);
        // Waits for the email to be pre-filled from the user before typing.
        assertTrue(AppInstabug.await(() -> "sam@example.com".equals(((EditText) form.getView().findViewById(R.id.input_email)).getText().toString())));

        ((EditText) form.getView().findViewById(R.id.input_title)).setText("Signature on tablets");
        ((EditText) form.getView().findViewById(R.id.input_description)).setText("Bigger pad");
        form.getView().findViewWithTag(R.string.feature_requests_new_positive_button).performClick();

        // The cache grows from the two seeded features to three.
        assertTrue(AppInstabug.await(() -> FeatureCache.getAll().size() == 3));
        FeatureRequest added = FeatureCache.get(3);
        assertEquals("Signature on tablets", added.getTitle());
        assertEquals("Bigger pad", added.getDescription());
        assertEquals("sam@example.com", added.getCreatorEmail());
        // Checks that submitting returned to the main fragment.
        top(FeaturesMainFragment.class);
        // Page 1 is expected to show only the new feature.
        assertEquals("Signature on tablets;", titles(page(1).getShownFeatures()));
    }

    @Test
    public void aNewFeatureRequestNeedsATitleAndAValidEmail() throws Exception {
        top(FeaturesMainFragment.class).getView().findViewWithTag(-1).performClick();
        NewFeatureFragment form = top(NewFeatureFragment.class);
        EditText email = form.getView().findViewById(R.id.input_email);
        // Waits for the pre-fill, so the title check below runs with the email already filled in.
        assertTrue(AppInstabug.await(() -> email.getText().length() > 0));

        form.getView().findViewWithTag(R.string.feature_requests_new_positive_button).performClick();
        // An empty title is refused with "Required".
        assertEquals("Required", String.valueOf(((TextInputLayout) form.getView().findViewById(R.id.input_layout_title)).getError()));

        ((EditText) form.getView().findViewById(R.id.input_title)).setText("Signature on tablets");
        // With a title present, "sam@" fails the email check.
        email.setText("sam@");
        form.getView().findViewWithTag(R.string.feature_requests_new_positive_button).performClick();
        assertEquals("Please enter a valid email", String.valueOf(((TextInputLayout) form.getView().findViewById(R.id.email_text_input_layout)).getError()));

        // Gives any asynchronous save time to run, then confirms the cache still holds only the
        // two seeded features.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, FeatureCache.getAll().size());
    }
}
