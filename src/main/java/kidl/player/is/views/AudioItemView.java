/*
 * Builds one 60dp track row from left to right: a play or pause button slot, a spinner that can
 * replace it, a weighted column with title and artist, a 50dp column with size, duration and
 * bitrate, a download icon and a circular download progress. Children are public fields, so the
 * code that binds rows sets texts, icons and visibility directly; the view itself only switches to
 * the loading state in showLoading. The five icons are static and tinted once, so all rows share
 * the same Drawable instances and their filters.
 */
package kidl.player.is.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import kidl.player.is.Application;
import kidl.player.is.R;
import kidl.player.is.UI;

public class AudioItemView extends LinearBase {
    private LinearLayout linearLayout;
    public SimpleTextView title;
    public SimpleTextView artist;
    public ImageView button;
    public SimpleTextView duration;
    public ProgressBar progressBar;

    public SimpleTextView size;
    public SimpleTextView bitrate;
    public ImageView download;
    public CircularProgressBar downloadProgress;

    /**
     * Built when the class loads, so Application.context must already be set; a change to any of
     * these shared drawables shows in every row that uses it.
     */
    public static final Drawable playIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_action_play);
    public static final Drawable pauseIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_action_pause);
    public static final Drawable downloadIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_action_download);
    public static final Drawable savedIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_action_saved);
    public static final Drawable progressIcon = ContextCompat.getDrawable(Application.context, R.drawable.loading_animation);

    static {
        playIcon.setColorFilter(ContextCompat.getColor(Application.context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        pauseIcon.setColorFilter(ContextCompat.getColor(Application.context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        downloadIcon.setColorFilter(ContextCompat.getColor(Application.context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        savedIcon.setColorFilter(ContextCompat.getColor(Application.context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        progressIcon.setColorFilter(ContextCompat.getColor(Application.context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
    }


    public AudioItemView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(60)));
        setOrientation(HORIZONTAL);

        button = new ImageView(getContext());
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // A 46x60 slot with 10dp left and 6dp right margins, reused below for the spinner so both
        // occupy the same place when one is swapped for the other.
        LayoutParams buttonParams = new LayoutParams(UI.dp(46), UI.dp(60));
        buttonParams.setMargins(UI.dp(10), 0, UI.dp(6), 0);
        addView(button, buttonParams);

        progressBar = new ProgressBar(context);
        // If the indeterminate drawable cannot be set, the exception is ignored and the
        // ProgressBar keeps its default look.
        try {
            progressBar.setIndeterminateDrawable(progressIcon);
        }catch (Exception e) {}
        progressBar.setIndeterminate(true);
        // Hidden until showLoading; GONE so it takes no room beside the button.
        progressBar.setVisibility(GONE);
        addView(progressBar, buttonParams);

        linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(VERTICAL);
        linearLayout.setPadding(UI.dp(10), UI.dp(8), 0, 0);

        title = new SimpleTextView(getContext());
        title.setTextColor(Color.parseColor("#212121"));
        title.setTextSize(16);
        linearLayout.addView(title);

        artist = new SimpleTextView(getContext());
        artist.setTextColor(Color.parseColor("#757575"));
        artist.setTextSize(12);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, UI.dp(4), 0, 0);
        linearLayout.addView(artist, layoutParams);

        // Weight 1 gives this column all the width not taken by the fixed-width slots around it.
        addView(linearLayout, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(60), 1));

        LinearLayout infoColumn = new LinearLayout(getContext());
        infoColumn.setOrientation(VERTICAL);
        infoColumn.setPadding(0, UI.dp(10), 0, 0);
        addView(infoColumn, new LayoutParams(UI.dp(50), UI.dp(60)));


        size = new SimpleTextView(getContext());
        size.setTextSize(12);
        size.setText("");
        size.setTextColor(Color.parseColor("#757575"));
        layoutParams = new LayoutParams(UI.dp(50), LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        infoColumn.addView(size, layoutParams);

        duration = new SimpleTextView(getContext());
        duration.setTextSize(12);
        duration.setTextColor(Color.parseColor("#757575"));
        layoutParams = new LayoutParams(UI.dp(50), LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        infoColumn.addView(duration, layoutParams);

        bitrate = new SimpleTextView(getContext());
        bitrate.setTextSize(12);
        bitrate.setText("");
        bitrate.setTextColor(Color.parseColor("#757575"));
        layoutParams = new LayoutParams(UI.dp(50), LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        infoColumn.addView(bitrate, layoutParams);

        download = new ImageView(getContext());
        download.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(download, new LayoutParams(UI.dp(50), UI.dp(60)));

        // Hidden at first; 50dp wide like the download icon, so one can replace the other without
        // shifting the rest of the row.
        downloadProgress = new CircularProgressBar(getContext());
        downloadProgress.showProgressText(true);
        downloadProgress.setProgressWidth(UI.dp(2));
        downloadProgress.setTextColor(Color.parseColor("#4F81B6"));
        downloadProgress.setProgressColor(Color.parseColor("#4F81B6"));
        downloadProgress.setVisibility(GONE);
        addView(downloadProgress, new LayoutParams(UI.dp(50), UI.dp(48)));

        setBackgroundResource(R.drawable.list_selector);
    }

    /**
     * Shows the spinner in the button's place: the button goes GONE rather than INVISIBLE, so the
     * spinner, which has the same layout params, fills its slot. The 1500 animation duration is
     * applied through UI on each call.
     */
    public void showLoading(){
        progressBar.setVisibility(VISIBLE);
        button.setVisibility(GONE);
        UI.setProgressBarAnimationDuration(progressBar, 1500);
    }
}
