/*
 * Builds a full-screen login screen and handles the result of the sign-in activity it starts. A
 * scroll view paints a background image loaded on a worker thread and holds a centred sign-in
 * button. Sign-in runs through ActivityHelper, which returns the result to onActivityResult. There
 * the user id is checked against a fixed block list; if accepted, the token is stored in VKApi and
 * onLogin loads the user's audio list into VKStorage before broadcasting INIT_ALL through
 * AppCenter.
 */
package kidl.player.is.fragments;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import kidl.player.is.ActivityHelper;
import kidl.player.is.AppCenter;
import kidl.player.is.LoginActivity;
import kidl.player.is.R;
import kidl.player.is.UI;
import kidl.player.is.api.VKApi;
import kidl.player.is.api.VKStorage;

import org.json.JSONArray;

/**
 * Implements OnResultActivity so ActivityHelper can pass the started activity's result back to
 * this page.
 */
public class LoginPage extends Page implements ActivityHelper.OnResultActivity {
    /**
     * Kept as a field so onLogin can change its label after the view is built.
     */
    Button button;

    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {

        // Draws its own background so an image covers the viewport instead of being stretched to
        // it.
        final ScrollView scrollView = new ScrollView(getContext()) {
            @Override
            public void onDraw(Canvas canvas) {
                Drawable background = getBackground();
                if (background != null) {
                    // A plain colour simply fills the measured area.
                    if (background instanceof ColorDrawable) {
                        background.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
                        background.draw(canvas);
                    } else {
                        // scale the image to cover the whole view, keeping it centered
                        float scaleX = (float) getMeasuredWidth() / (float) background.getIntrinsicWidth();
                        float scaleY = (float) getMeasuredHeight() / (float) background.getIntrinsicHeight();
                        // The larger factor wins, so both sides reach the view edges. For a
                        // 1080x1920 view and a 1000x1000 image, scaleX is 1.08 and scaleY is 1.92.
                        // The image becomes 1920x1920 with left at -420, so 420 pixels are cropped
                        // on each side.
                        float scale = scaleX < scaleY ? scaleY : scaleX;
                        int width = (int) Math.ceil(background.getIntrinsicWidth() * scale);
                        int height = (int) Math.ceil(background.getIntrinsicHeight() * scale);
                        int left = (getMeasuredWidth() - width) / 2;
                        int top = (getMeasuredHeight() - height) / 2;
                        background.setBounds(left, top, left + width, top + height);
                        background.draw(canvas);
                    }
                } else {
                    // Without a background, the default drawing is used.
                    super.onDraw(canvas);
                }
            }

            @Override
            public boolean hasOverlappingRendering() {
                // Returning false lets the view draw with alpha without an offscreen layer.
                return false;
            }
        };
        // Stretches the frame to at least the screen height, so the bottom-aligned text sits at
        // the screen's bottom.
        scrollView.setFillViewport(true);
        FrameLayout layout = new FrameLayout(getContext());

        // The solid colour shows until the image arrives, and stays if loading fails.
        scrollView.setBackgroundColor(Color.parseColor("#4079ba"));
        // The drawable is decoded off the calling thread and handed to UI.post to be applied. Any
        // error is swallowed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.login_bg);
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.setBackgroundDrawable(drawable);
                        }
                    });
                } catch (Throwable e) {

                }
            }
        }).start();

        button = new Button(getContext());
        button.setText("Войти через ВКонтакте");
        button.setPadding(UI.dp(16), 0, UI.dp(16), 0);
        button.setBackgroundResource(R.drawable.login_border);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Tries the intent from createVKIntent first; if building or starting it
                    // throws, LoginActivity is started instead. Either way the result comes back
                    // to this page.
                    ActivityHelper.startActivityForResult(VKApi.instance().createVKIntent(), LoginPage.this);
                } catch (Throwable e) {
                    ActivityHelper.startActivityForResult(new Intent(getContext(), LoginActivity.class), LoginPage.this);
                }
            }
        });
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        buttonParams.setMargins(0, UI.dp(336), 0, 0);
        layout.addView(button, buttonParams);


        final TextView login = new TextView(getContext());
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelper.startActivityForResult(new Intent(getContext(), LoginActivity.class), LoginPage.this);
            }
        });
        // Hidden, and nothing in this file makes it visible again.
        login.setVisibility(View.GONE);
        login.setText("Безопасный вход");
        login.setGravity(Gravity.CENTER);
        login.setPadding(UI.dp(16), UI.dp(16), UI.dp(16), UI.dp(16));
        login.setTextColor(Color.WHITE);
        login.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        FrameLayout.LayoutParams loginParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loginParams.gravity = Gravity.BOTTOM;
        loginParams.setMargins(0, 0, 0, UI.dp(46));
        layout.addView(login, loginParams);


        scrollView.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return scrollView;
    }

    /**
     * Expects setLogin to have run, since it reads userId. It fetches the user's audio from offset
     * 0 in the background and saves it under that user's list name.
     */
    public void onLogin() {
        button.setText("Загрузка...");
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                JSONArray jsonArray = VKApi.instance().getOwnerAudio(VKApi.instance().userId, 0);
                VKStorage.getInstance().setList(VKStorage.listName(VKApi.instance().userId), jsonArray);
                return true;
            }

            @Override
            public void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The result is always true and goes unused; only cancellation stops the INIT_ALL
                // event.
                if (!isCancelled())
                    AppCenter.getInstance().sendEvent(AppCenter.INIT_ALL);
            }
        }.execute();
    }

    /**
     * No state to restore or connect, so these hooks stay empty.
     */
    @Override
    public void onCreatePage(Bundle bundle) {

    }

    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {

    }

    public static LoginPage newInstance() {
        return new LoginPage();
    }


    // user ids that are refused login
    private final static int[] hacks = new int[]{
            26604,
            271269866,
            144374483,
            185645054,
            792120,
            12613716,
            3350343,
            42933362,
    };

    /**
     * Results without data or without an access_token extra are ignored, leaving the screen
     * unchanged. A missing user_id reads as 0, which is not in the block list.
     */
    @Override
    public void onActivityResult(Intent data) {
        if (data != null && data.hasExtra("access_token")) {
            String accessToken = data.getStringExtra("access_token");
            int userId = data.getIntExtra("user_id", 0);
            boolean hack = false;
            // Linear scan; one match is enough to refuse.
            for (int aHack : hacks) {
                if (userId == aHack) {
                    hack = true;
                    break;
                }
            }

            // Only accepted logins are stored and loaded. A blocked id just gets an error toast,
            // and no token is kept.
            if (!hack) {
                VKApi.instance().setLogin(accessToken, userId);
                onLogin();
            } else
                Toast.makeText(getContext(), "Ошибка авторизации!", Toast.LENGTH_LONG).show();
        }
    }

}
