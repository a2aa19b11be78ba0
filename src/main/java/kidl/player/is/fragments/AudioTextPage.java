/*
 * Shows a song's lyrics on a page with a back-button bar. onViewPage builds the views in code and
 * keeps the bar and text view in fields, so onCreatePage relies on it having run first.
 * onCreatePage reads the lyrics id that newInstance stored; for a positive id it calls the
 * audio.getLyrics API method on a new thread and posts the text back for display, or a not-found
 * message on any failure or empty text.
 */
package kidl.player.is.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import kidl.player.is.R;
import kidl.player.is.UI;
import kidl.player.is.api.VKApi;
import kidl.player.is.api.VKApiParams;
import kidl.player.is.views.ActionBar;

import org.json.JSONObject;

public class AudioTextPage extends Page {

    private ActionBar bar;
    private TextView textView;

    @Override
    public View onViewPage(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        FrameLayout main_layout = new FrameLayout(getContext());
        bar = new ActionBar(getContext());
        main_layout.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        ScrollView scrollView = new ScrollView(getContext());
        FrameLayout.LayoutParams scroll_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Both children share one FrameLayout, so this top margin is what keeps the scroll view
        // from starting at the same top edge as the bar.
        scroll_params.setMargins(0, bar.marginTop, 0, 0);
        main_layout.addView(scrollView, scroll_params);

        FrameLayout layout = new FrameLayout(getContext());
        layout.setPadding(UI.dp(16), UI.dp(16), UI.dp(16), UI.dp(16));
        scrollView.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView = new TextView(getContext());
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER);

        layout.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        return main_layout;
    }

    @Override
    public void onCreatePage(Bundle bundle) {
        // Defaults to -1 when no id was passed; only a positive id starts a request.
        final int lyrics_id = bundle.getInt("id", -1);
        bar.setNavigationIcon(R.mipmap.ic_back);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        bar.setTitle("Текст песни");
        if (lyrics_id > 0) {
            textView.setText("Загрузка текста...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    VKApiParams params = new VKApiParams("audio.getLyrics");
                    params.put("lyrics_id", lyrics_id);
                    final StringBuilder text = new StringBuilder();
                    try {
                        JSONObject response = VKApi.instance().send(params);
                        // getString throws if the response has no text field; the empty catch then
                        // leaves the builder empty, which shows the not-found message.
                        text.append(response.getString("text"));
                    } catch (Throwable e) {

                    }
                    // The builder is filled on the worker thread and read only inside this posted
                    // Runnable, where the text view is set.
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            String t = String.valueOf(text);
                            if (TextUtils.isEmpty(t)) {
                                textView.setText("Текст не найден.");
                            } else {
                                textView.setText(t);
                            }
                        }
                    });
                }
            }).start();
        } else {
            textView.setText("Текст не найден.");
        }
    }

    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {

    }


    /**
     * Stores the id under the key that onCreatePage reads.
     */
    public static AudioTextPage newInstance(int lyrics_id) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", lyrics_id);
        AudioTextPage audioTextPage = new AudioTextPage();
        audioTextPage.setArguments(bundle);
        return audioTextPage;
    }

}
