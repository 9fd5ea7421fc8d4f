package com.ixsatra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** Opening a screen by the intent the app sends, and reading or filling its views. */
public final class Screens {
    private Screens() {
    }

    public static <T extends Activity> T open(Intent intent, Class<T> type) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background work the app started has given what it waits for (at most 5 s); whether it has. */
    public static boolean until(java.util.function.BooleanSupplier done) throws InterruptedException {
        boolean met;
        for (int i = 0; !(met = done.getAsBoolean()) && i < 250; i++) {
            Thread.sleep(20);
            idle();
        }
        return met;
    }

    /** What find gives once it gives something, the main looper run before each try as in until; null if it never does. */
    @SuppressWarnings("unchecked")
    public static <T> T found(java.util.function.Supplier<T> find) throws InterruptedException {
        Object[] found = new Object[1];
        Thread.sleep(20);
        idle();
        until(() -> (found[0] = find.get()) != null);
        return (T) found[0];
    }

    /** Measures and lays out the window the view is in at a phone's 1080x1920 (nothing draws frames here), so lists make their rows. */
    public static void layOut(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The text of a view that the screen shows: the window laid out at 1080x1920, a view that takes no room on it (a blank screen) fails. */
    public static String shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        layOut(view);
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError(activity.getResources().getResourceEntryName(id) + " is not on the screen (" + view.getWidth() + "x" + view.getHeight() + ")");
        }
        return ((TextView) view).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Picks an options-menu item of the screen's first fragment. */
    public static void menu(Activity activity, int id) {
        ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0)
                .onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /** Taps the item that the screen's toolbar menu (as its onCreateOptionsMenu made it) shows with this title, or the overflow it opens; fails if none shows it. */
    public static void tapMenu(Activity activity, String title) {
        if (!tapMenu(find(activity.getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class).getMenu(), title)) {
            throw new AssertionError("the menu shows no \"" + title + "\"");
        }
        idle();
    }

    private static boolean tapMenu(android.view.Menu items, String title) {
        for (int i = 0; i < items.size(); i++) {
            if (items.getItem(i).isVisible() && title.contentEquals(items.getItem(i).getTitle())) {
                items.performIdentifierAction(items.getItem(i).getItemId(), 0);
                return true;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.getItem(i).isVisible() && items.getItem(i).hasSubMenu() && tapMenu(items.getItem(i).getSubMenu(), title)) return true;
        }
        return false;
    }

    /** Scans a code on the list: its Search item, then Scan code, which opens the scanner; the scanner's answer comes back to the list. */
    public static void scan(Activity list, String code) {
        tapMenu(list, "Search");
        tapMenu(list, "Scan code");
        Intent scan = shadowOf(list).getNextStartedActivityForResult().intent;
        org.junit.Assert.assertEquals(me.dm7.barcodescanner.zxing.sample.ScannerActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcode", code));
    }

    /** The screen that the list's "new" item (the menu item with this title) opens; fails if it opens another. */
    public static <T extends Activity> T openNew(Activity list, String item, Class<T> screen) {
        tapMenu(list, item);
        Intent next = shadowOf(list).getNextStartedActivityForResult().intent;
        org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
        return open(next, screen);
    }

    /** Rows of the first list on the screen, once the screen's loaders (on their own threads) have delivered. */
    public static int rows(Activity activity) {
        androidx.loader.app.LoaderManager loaders = androidx.loader.app.LoaderManager.getInstance((androidx.fragment.app.FragmentActivity) activity);
        for (int i = 0; i < 200 && loaders.hasRunningLoaders(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
            idle();
        }
        return find(activity.getWindow().getDecorView(), RecyclerView.class).getAdapter().getItemCount();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
