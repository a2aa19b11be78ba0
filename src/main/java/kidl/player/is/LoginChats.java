/*
 * Shows an OAuth authorization page in a WebView for a fixed authorization-code request and
 * watches where it navigates. loadPage configures the WebView hidden behind a progress view, and
 * the inner client reveals it when a page finishes, unless an error was reported. Navigations to
 * the login host or the redirect host pop a wait toast. When a URL reaches the redirect host's
 * blank page over plain http, an access_token and user_id are parsed from it, the result is set
 * and the activity finishes. Load errors offer a retry dialog that reruns loadPage.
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
import android.widget.Toast;

public class LoginChats extends Activity {

    private View mProgress;
    private WebView mWebView;
    private String urlToLoad;
    private int groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_login);

            setLoading(false);

            // groupId is assigned nowhere else in this activity, so results always carry the
            // parsed user_id, and the fallback key is access_token_0.
            groupId = 0;
            mProgress = findViewById(R.id.progress);
            mWebView = (WebView) findViewById(R.id.copyUrl);

            // The request uses response_type=code with mobile display; the login completes only
            // when a later URL starts with the plain-http blank page checked in processUrl.
            urlToLoad = "https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&display=mobile&redirect_uri=https://chats.example/vk_login&scope=friends,offline&response_type=code&v=5.55";

            loadPage();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only Lollipop and later can recolor the status bar; the flag chooses the colored shade or
     * black.
     */
    private void setLoading(boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(enable ? Color.parseColor("#4D6984") : Color.BLACK);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPage() {
        try {
            // A fresh client is installed before each load, which resets canShowPage for retries.
            mWebView.setWebViewClient(new OAuthWebViewClient());
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.loadUrl(urlToLoad);
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            mWebView.setVerticalScrollBarEnabled(false);
            // The page stays invisible until onPageFinished reveals it.
            mWebView.setVisibility(View.INVISIBLE);
            mWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
            mProgress.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private class OAuthWebViewClient extends WebViewClient {
        /**
         * Cleared by onReceivedError and set again on each navigation that is not the redirect
         * page.
         */
        boolean canShowPage = true;

        boolean processUrl(String url) {

            // processUrl runs from both shouldOverrideUrlLoading and onPageStarted, so one
            // navigation to these hosts can show the toast more than once.
            if (url.startsWith("https://login.vk.com/") || url.startsWith("https://chats.example/") || url.startsWith("http://chats.example/")) {
                Toast.makeText(LoginChats.this, "Загрузка... Подождите. Это может иногда занять 1-9 секунд.", Toast.LENGTH_SHORT).show();
            }

            // Only the http form of the blank page completes the login; https pages on that host
            // just load.
            if (url.startsWith("http://chats.example/blank.html")) {
                String token = Helper.extractPattern(url, "access_token=(.*?)&");
                if (token == null || token.length() == 0) {
                    token = Helper.extractPattern(url, "access_token_" + Math.abs(groupId) + "=(.*?)&");
                }
                String userId = Helper.extractPattern(url, "user_id=(\\d*)");
                if (token == null || token.length() == 0) {
                    setResult(RESULT_CANCELED, new Intent());
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("access_token", token);
                    // Because groupId stays 0, user_id comes from the digits in the URL; for
                    // example, user_id=7 gives 7.
                    intent.putExtra("user_id", groupId == 0 ? Integer.valueOf(userId) : groupId);
                    setResult(RESULT_OK, intent);
                }
                // Finishes on both outcomes, so the caller always receives a result here.
                finish();
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL; returning true stops navigation to
            // the completed redirect.
            if (!processUrl(url)) {
                canShowPage = true;
                return false;
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Needed because loads started by loadUrl do not pass through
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
            // Keeps the failed page hidden behind the progress view until a retry succeeds.
            canShowPage = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext())
                    .setMessage(description)
                    .setPositiveButton("Загрузить снова", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            loadPage();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            // Showing can throw if the activity window is gone; the failure is ignored.
            try {
                builder.show();
            } catch (Exception ignored) {
            }
        }
    }
}
