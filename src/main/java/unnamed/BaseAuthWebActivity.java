package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen: shows the auth server's page (getAuthUrl) in a WebView. The page's form posts
 * to auth/login, whose JSON reply is the auth result; when that page has loaded, its text is
 * handed to AuthBridge, read into an AuthResult and passed to onAuthSuccess, then
 * onAuthFlowFinished. A reply with error_message, or one without the user's credentials, goes to
 * onAuthFailure and the sign-in page is shown again.
 */
public abstract class BaseAuthWebActivity extends AppCompatActivity {
    public static final String TAG = "AuthWebActivity";
    public static final String BRIDGE_NAME = "AuthBridge";

    protected WebView webView;
    private ProgressBar progress;

    /** The sign-in result, as the auth server's JSON reply names its fields. */
    public static class AuthResult {
        public String userUuid;
        public String syncUrl;
        public String userName;
        public String realName;
        public String authToken;
        public String businessKey;
        public String userAuthKey;
        public String appApiKey;
        public int totalPages;

        public static AuthResult fromJson(JSONObject json) {
            AuthResult result = new AuthResult();
            result.userUuid = json.optString("user_uuid", null);
            result.syncUrl = json.optString("sync_url", null);
            result.userName = json.optString("user_name", null);
            result.realName = json.optString("real_name", null);
            result.authToken = json.optString("auth_token", null);
            result.businessKey = json.optString("business_key", null);
            result.userAuthKey = json.optString("user_auth_key", null);
            result.appApiKey = json.optString("app_api_key", null);
            result.totalPages = json.optInt("total_pages", 0);
            return result;
        }

        /** The user, the sync server and the token are required to go on. */
        public void validate() {
            if (userUuid == null || syncUrl == null || userName == null || authToken == null) {
                throw new IllegalStateException("Incomplete sign-in result");
            }
        }
    }

    /** Called by the sign-in page's script with the text of the page auth/login answered. */
    public class AuthBridge {
        @JavascriptInterface
        public void onResult(final String pageText) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleAuthResponse(pageText);
                }
            });
        }
    }

    protected abstract String getAuthUrl();

    protected abstract String getBusinessKey();

    protected abstract String getUserAgent();

    public abstract AuthConfig getAuthConfig();

    protected abstract void onAuthRequired();

    protected abstract boolean isAuthenticated();

    protected abstract void onAuthFailure(String message);

    protected abstract void onAuthSuccess(AuthResult result);

    protected abstract void onAuthFlowFinished();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout layout = new FrameLayout(this);
        webView = new WebView(this);
        progress = new ProgressBar(this);
        layout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layout.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        setContentView(layout);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(getUserAgent());
        webView.addJavascriptInterface(new AuthBridge(), BRIDGE_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgress();
                if (url != null && Uri.parse(url).getPath() != null && Uri.parse(url).getPath().endsWith("auth/login")) {
                    view.evaluateJavascript(BRIDGE_NAME + ".onResult(document.body.innerText)", null);
                }
            }
        });

        if (!isAuthenticated()) {
            webView.loadUrl(getSignInPageUrl());
        } else {
            hideProgress();
        }
    }

    /** The auth URL with the business key and the user's e-mail, when known, for the page to fill in. */
    protected String getSignInPageUrl() {
        Uri.Builder builder = Uri.parse(getAuthUrl()).buildUpon();
        String businessKey = getBusinessKey();
        if (businessKey != null) {
            builder.appendQueryParameter("business_key", businessKey);
        }
        AuthConfig config = getAuthConfig();
        if (config != null && config.getUserEmail() != null) {
            builder.appendQueryParameter("email", config.getUserEmail());
        }
        return builder.build().toString();
    }

    protected void handleAuthResponse(String pageText) {
        AuthResult result;
        try {
            JSONObject json = new JSONObject(pageText);
            if (json.has("error_message")) {
                fail(json.getString("error_message"));
                return;
            }
            result = AuthResult.fromJson(json);
        } catch (JSONException e) {
            fail("Unreadable sign-in reply");
            return;
        }
        try {
            onAuthSuccess(result);
        } catch (IllegalStateException e) {
            fail(e.getMessage());
            return;
        }
        onAuthFlowFinished();
    }

    private void fail(String message) {
        onAuthFailure(message);
        webView.loadUrl(getSignInPageUrl());
    }

    protected void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }
}
