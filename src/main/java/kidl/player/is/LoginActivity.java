/*
 * Runs an OAuth implicit-grant login inside a WebView and hands the resulting access token back to
 * the calling activity. onCreate picks the start URL. It is either an intent "url" extra,
 * optionally with a "group_id", or a built authorize URL. loadPage then configures the WebView and
 * starts loading with the view hidden behind a progress indicator. The inner client checks each
 * navigation. When a URL reaches the blank redirect page, it parses the token and id, sets
 * RESULT_OK or RESULT_CANCELED and finishes. Load errors keep the page hidden and offer a retry
 * dialog that calls loadPage again.
 */
package kidl.player.is;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class LoginActivity extends Activity {

    private View mProgress;
    private WebView mWebView;
    private String urlToLoad;
    /**
     * Zero means a user login; a negative value holds a group id, used both to find the group
     * token key and as the returned user_id.
     */
    private int groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_login);

            // The status bar starts black; onPageFinished calls setLoading(true) to switch it to
            // the colored shade.
            setLoading(false);

            groupId = 0;
            mProgress = findViewById(R.id.progress);
            mWebView = (WebView) findViewById(R.id.copyUrl);

            if (getIntent() != null && getIntent().hasExtra("url")) {
                urlToLoad = getIntent().getStringExtra("url");
                if (getIntent().hasExtra("group_id")) {
                    groupId = getIntent().getIntExtra("group_id", 0);
                }
                // For example, group_id 42 becomes -42, and processUrl later uses Math.abs to
                // rebuild the key access_token_42.
                if (groupId > 0) {
                    groupId = -groupId;
                    //Также используем это, чтобы понять, что это группа
                }
                Log.e("LoadUrlVK", String.valueOf(urlToLoad));
            } else {
                // With response_type=token the token arrives in the redirect URL itself, so no
                // code exchange is needed. Locale.US keeps the %d for revoke formatted as plain
                // ASCII digits.
                urlToLoad = String.format(Locale.US, "https://oauth.vk.com/authorize?client_id=%s&scope=%s&redirect_uri=%s&display=android&v=%s&response_type=token&revoke=%d",
                        "YOUR_VK_APP_ID", "friends,audio,status,wall,groups,offline,messages", "https://oauth.vk.com/blank.html",
                        "5.53", 0);
            }
            loadPage();
        } catch (Throwable e) {
        }
    }

    /**
     * Only Lollipop and later can recolor the status bar, so older devices skip this entirely.
     */
    private void setLoading(boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(enable ? Color.parseColor("#4D6984") : Color.BLACK);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPage() {
        try {
            // A fresh client is installed before loadUrl, so the first navigation already passes
            // through processUrl, and a retry starts again with canShowPage true.
            mWebView.setWebViewClient(new OAuthWebViewClient());
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.loadUrl(urlToLoad);
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            mWebView.setVerticalScrollBarEnabled(false);
            // The page stays invisible, with the progress view shown, until onPageFinished reveals
            // it, and only if no error was reported.
            mWebView.setVisibility(View.INVISIBLE);
            mWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
            mProgress.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Any failure while setting up the WebView ends the login as cancelled instead of
            // leaving an empty screen.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private class OAuthWebViewClient extends WebViewClient {
        /**
         * Cleared by onReceivedError so onPageFinished keeps an error page hidden; set again on
         * each new navigation that is not the redirect page.
         */
        boolean canShowPage = true;

        /**
         * Returns true and finishes the activity once the URL starts with the redirect page; other
         * URLs return false and load normally. For a redirect ending in
         * access_token=abc&expires_in=0&user_id=7, the lazy pattern stops at the first ampersand
         * and yields abc, and user_id gives 7.
         */
        boolean processUrl(String url) {
            if (url.startsWith("https://oauth.vk.com/blank.html")) {
                String token = Helper.extractPattern(url, "access_token=(.*?)&");
                if (token == null || token.length() == 0) {
                    // Group logins carry the token under a key suffixed with the group id, so this
                    // second pattern is tried only when the plain key is absent or empty.
                    token = Helper.extractPattern(url, "access_token_" + Math.abs(groupId) + "=(.*?)&");
                }
                String userId = Helper.extractPattern(url, "user_id=(\\d*)");
                if (token == null || token.length() == 0) {
                    setResult(RESULT_CANCELED, new Intent());
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("access_token", token);
                    // User logins return the numeric user_id parsed from the URL; group logins
                    // return the negative groupId instead.
                    intent.putExtra("user_id", groupId == 0 ? Integer.valueOf(userId) : groupId);
                    setResult(RESULT_OK, intent);
                }
                // Runs for both success and cancel, so the caller always gets a result once the
                // redirect page is reached.
                finish();
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the page itself; returning true stops
            // navigation to the redirect page that processUrl has just handled.
            if (!processUrl(url)) {
                canShowPage = true;
                return false;
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Checked here too because loads started by loadUrl do not go through
            // shouldOverrideUrlLoading.
            processUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Every finished page, including an error page, switches the status bar to the colored
            // state.
            setLoading(true);
            if (canShowPage) {
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Marks the page as not showable, so the error page stays hidden behind the progress
            // view.
            canShowPage = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext())
                    .setMessage(description)
                    .setPositiveButton("Загрузить снова", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry goes through loadPage, which installs a new client and so
                            // resets canShowPage.
                            loadPage();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            // Showing can throw if the activity window is gone; that failure is ignored and no
            // dialog appears.
            try {
                builder.show();
            } catch (Exception ignored) {
            }
        }
    }
}
