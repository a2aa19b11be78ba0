/*
 * Full-screen player page that mirrors the shared VKPlayer singleton and sends user actions back
 * to it. onViewPage builds every view in code, and updatePlayer repaints those views from the
 * player's active audio, status and index when onCreatePage runs and whenever an UPDATE_AUDIO
 * event arrives through onEvent. onConnectApp and onDisconnectApp form a pair: the first starts a
 * 17 ms timer that moves the seek bar and subscribes to player and download events, and the second
 * undoes both. A ViewPager of colored cover pages follows the playlist, and swiping it steps the
 * player forward or back, so the pager position and activeIndex stay in step.
 */
package kidl.player.is.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import kidl.player.is.AppCenter;
import kidl.player.is.Application;
import kidl.player.is.Helper;
import kidl.player.is.Log;
import kidl.player.is.R;
import kidl.player.is.UI;
import kidl.player.is.api.VKApi;
import kidl.player.is.api.VKDownloader;
import kidl.player.is.api.VKPlayer;
import kidl.player.is.api.models.VKAudio;
import kidl.player.is.views.AvatarDrawable;
import kidl.player.is.views.SeekBarView;

public class PlayerPage extends Page implements AppCenter.AppListener {
    /**
     * Dark tint shared by every tinted icon below.
     */
    private static final int iconColor = Color.parseColor("#212121");
    /**
     * The icons are static, so every PlayerPage shares one Drawable instance per icon. Each static
     * block tints its icon once with MULTIPLY when the class loads, through getCurrent() so that a
     * state or level drawable tints the frame in use.
     */
    private static final Drawable addIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_action_plus);

    static {
        addIcon.getCurrent().setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
    }

    private static final Drawable deleteIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_action_delete);

    static {
        deleteIcon.getCurrent().setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
    }

    private static final Drawable replayIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_action_replay);

    static {
        replayIcon.getCurrent().setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
    }

    private static final Drawable shuffleIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_action_shuffle);

    static {
        shuffleIcon.getCurrent().setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * The two active variants get no tint and keep their own colors, which is how the replay and
     * shuffle buttons show that they are on.
     */
    private static final Drawable replayIconActive = ContextCompat.getDrawable(Application.context, R.drawable.ic_action_replay_active);
    private static final Drawable shuffleActiveIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_action_shuffle_active);

    private static final Drawable doneIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_action_done);

    static {
        doneIcon.getCurrent().setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
    }

    private static final Drawable textIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_action_text);

    static {
        textIcon.getCurrent().setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
    }

    private static final Drawable saveIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_action_save);

    static {
        saveIcon.getCurrent().setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
    }

    private static final Drawable shareIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_action_share);

    static {
        shareIcon.getCurrent().setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
    }

    private static final Drawable prevIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_action_prev);

    static {
        prevIcon.getCurrent().setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
    }

    private static final Drawable playIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_player_play);

    static {
        playIcon.getCurrent().setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
    }

    private static final Drawable pauseIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_player_pause);

    static {
        pauseIcon.getCurrent().setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
    }

    private static final Drawable nextIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_action_next);

    static {
        nextIcon.getCurrent().setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
    }

    private static final Drawable playlistIcon = ContextCompat.getDrawable(Application.context, R.drawable.ic_action_playlist);

    static {
        playlistIcon.getCurrent().setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Lock taken by each timer tick while it reads the player status and isUserSeekBar; nothing
     * else in this class takes it.
     */
    private final Object sync = new Object();
    private SeekBarView seekBarView = null;
    private TextView duration = null;
    private TextView durationEnd = null;
    private TextView downloadPercent = null;
    private TextView title = null;
    private TextView artist = null;
    private ViewPager viewPager = null;
    /**
     * Transport row by index: 0 share, 1 previous, 2 play/pause, 3 next, 4 playlist. updatePlayer
     * and the click handlers address the buttons by these fixed indexes.
     */
    private ImageView[] buttons = null;
    /**
     * Lower row by index: 0 lyrics, 1 save, 2 replay, 3 shuffle, 4 add or delete. Slots 1 and 4
     * get no image until updatePlayer runs.
     */
    private ImageView[] bottomButtons = null;
    private ProgressBar progressBar;
    /**
     * True while a finger is on the seek bar. The timer skips its updates then, so the thumb does
     * not jump back under the user's drag.
     */
    private boolean isUserSeekBar = false;
    /**
     * Repaints the page from VKPlayer's state. With no active audio the page closes. Any
     * exception, including one from views that onViewPage has not built yet, is logged and also
     * closes the page. A status other than loading, play or pause leaves the play button and the
     * spinner as they were.
     */
    private void updatePlayer() {
        try {
            VKAudio audio = VKPlayer.getInstance().activeAudio;
            if(audio == null) {
                finish();
            } else {
                switch (VKPlayer.getInstance().status) {
                    // While loading, the spinner takes the play button's place in the row, so only
                    // one of the two is visible.
                    case VKPlayer.STATUS_LOADING:
                        buttons[2].setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        UI.setProgressBarAnimationDuration(progressBar, 1500);
                        break;
                    case VKPlayer.STATUS_PLAY:
                        buttons[2].setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        buttons[2].setImageDrawable(pauseIcon);
                        break;
                    case VKPlayer.STATUS_PAUSE:
                        buttons[2].setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        buttons[2].setImageDrawable(playIcon);
                        break;
                    default:
                        break;
                }
                title.setText(audio.title);
                artist.setText(audio.artist);
                seekBarView.setMax(audio.duration);
                // setMax runs first so that the current position is clamped against this track's
                // duration and not the previous track's.
                seekBarView.setProgress(VKPlayer.getInstance().getCurrentPosition());

                // The add/delete slot shows only for an audio that has a url and whose item id is
                // not in Application.addIds. Its icon is delete when owner_id equals VKApi's
                // userId, and add otherwise.
                if(!TextUtils.isEmpty(audio.url) && Application.addIds.indexOf(audio.getItemId()) == -1) {
                    bottomButtons[4].setVisibility(View.VISIBLE);
                    bottomButtons[4].setImageDrawable(audio.owner_id == VKApi.instance().userId ? deleteIcon : addIcon);
                } else {
                    bottomButtons[4].setVisibility(View.GONE);
                }
                // This switch has no default branch, so any other status leaves the save button
                // and the percent label as they were. A queued item shows 0%; a downloading item
                // shows VKDownloader.PROGRESS.
                switch (VKDownloader.getStatus(audio.getItemId())) {
                    case VKDownloader.STATUS_DEFAULT:
                        downloadPercent.setVisibility(View.GONE);
                        bottomButtons[1].setVisibility(View.VISIBLE);
                        break;
                    case VKDownloader.STATUS_DOWNLOAD:
                        bottomButtons[1].setVisibility(View.GONE);
                        downloadPercent.setVisibility(View.VISIBLE);
                        downloadPercent.setText(VKDownloader.PROGRESS + "%");
                        break;
                    case VKDownloader.STATUS_QUEUE:
                        bottomButtons[1].setVisibility(View.GONE);
                        downloadPercent.setVisibility(View.VISIBLE);
                        downloadPercent.setText("0%");
                        break;
                }
                // A local file for this item id switches the save icon to the done mark.
                VKAudio localAudio = Application.getFile(audio.getItemId());
                if(localAudio == null) {
                    bottomButtons[1].setImageDrawable(saveIcon);
                } else {
                    bottomButtons[1].setImageDrawable(doneIcon);
                }
                // PagerAdapter's default getItemPosition keeps every existing page, so this call
                // mainly refreshes the page count after the playlist changes. A failure here is
                // ignored so the rest of the update still runs.
                try {
                    viewPager.getAdapter().notifyDataSetChanged();
                } catch (Throwable ignored){}
                // Scrolls the pager to the playing track, for example to page 4 when activeIndex
                // is 4 and page 3 is shown. The page selected here makes onPageSelected find
                // activeIndex equal to the position, so it does nothing and control does not loop
                // back into the player. An index of -1 is skipped.
                if(VKPlayer.getInstance().activeIndex != -1 && viewPager.getCurrentItem() != VKPlayer.getInstance().activeIndex)
                    viewPager.setCurrentItem(VKPlayer.getInstance().activeIndex, true);
            }
        } catch (Throwable e) {
            Log.e("ErrorPlayBlock", String.valueOf(e));
            finish();
        }
    }
    /**
     * Builds the whole screen in code. In the layout params, weight 1 shares the free space
     * equally among siblings.
     */
    @Override
    public View onViewPage(LayoutInflater inflater, final ViewGroup container) {
        // Five slots, filled below in left-to-right order.
        buttons = new ImageView[5];
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Takes the container's layout params, so the root is sized the way the container
        // specifies.
        layout.setLayoutParams(container.getLayoutParams());
        viewPager = new ViewPager(getContext());
        viewPager.setAdapter(new PlayerPagerAdapter());
        viewPager.setBackgroundColor(Color.parseColor("#BDBDBD"));
        // Links pager and player in the direction opposite to updatePlayer: here a user swipe
        // changes the track.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if(positionOffset >= VKPlayer.getInstance().getAudios().size()) {
                    viewPager.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onPageSelected(int position) {
                // A forward selection calls next once and a backward one calls prev once, however
                // far the position moved. For example, activeIndex 2 and position 5 still give a
                // single next().
                if(VKPlayer.getInstance().activeIndex != position) {
                    if (VKPlayer.getInstance().activeIndex < position) {
                        VKPlayer.getInstance().next();
                    } else {
                        VKPlayer.getInstance().prev();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        // Weight 1, with the other rows at fixed or wrapped heights, gives the cover area all the
        // leftover height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.setMargins(0, 0, 0, UI.dp(6));

        FrameLayout coverLayout = new FrameLayout(getContext());
        coverLayout.addView(viewPager);

        View hide = new View(getContext());
        hide.setBackgroundResource(R.drawable.ic_music_minimize_32dp);
        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(UI.dp(36), UI.dp(36), Gravity.TOP | Gravity.LEFT);
        // The top margin adds the status bar height so the minimize button is not drawn under the
        // status bar.
        frameParams.setMargins(UI.dp(12), UI.dp(12) + UI.statusBarHeight, 0, 0);
        coverLayout.addView(hide, frameParams);

        layout.addView(coverLayout, params);

        LinearLayout.LayoutParams durationParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50));
        // The negative top margin pulls the duration row 17 dp up over the bottom edge of the
        // cover.
        durationParams.setMargins(0, UI.dp(-17), 0, 0);
        layout.addView(inflater.inflate(R.layout.duration_view, null, false), durationParams);
        // seekBarView and the two time labels come from the inflated duration_view and are found
        // through the root after it has been added.
        seekBarView = layout.findViewById(R.id.seekBar);
        seekBarView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds only the status read in onStopTrackingTouch.
            private boolean isPlay = false;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While status is 1 the bar is held at 0. Otherwise elapsed and remaining labels
                // follow the thumb, e.g. progress=70 and duration 200 give "-" plus the text for
                // 130.
                if(VKPlayer.getInstance().status == VKPlayer.STATUS_LOADING) {
                    seekBar.setProgress(0);
                } else {
                    try {
                        duration.setText(Helper.duration(progress));
                        durationEnd.setText("-" + Helper.duration(Math.abs(progress - VKPlayer.getInstance().activeAudio.duration)));
                    } catch (Throwable ignored){}
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isUserSeekBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The status is read before seeking. After setCurrentPosition, play() is called
                // again only if the track was playing, so a paused track stays paused at the new
                // spot.
                isPlay = VKPlayer.getInstance().status == VKPlayer.STATUS_PLAY;
                VKPlayer.getInstance().setCurrentPosition(seekBar.getProgress());
                if (isPlay) VKPlayer.getInstance().play();
                // Cleared last, so the timer moves the thumb again only after the seek has been
                // handed to the player.
                isUserSeekBar = false;
            }
        });
        duration = layout.findViewById(R.id.duration);
        durationEnd = layout.findViewById(R.id.duration_end);
        // title and artist are single-line centered labels under the seek bar, at 18 dp and 16 dp.
        title = new TextView(getContext());
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setSingleLine(true);
        title.setPadding(0, UI.dp(8), 0, 0);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        layout.addView(title);
        artist = new TextView(getContext());
        artist.setGravity(Gravity.CENTER);
        artist.setTextColor(Color.BLACK);
        artist.setSingleLine(true);
        artist.setPadding(0, UI.dp(8), 0, 0);
        artist.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        layout.addView(artist);

        LinearLayout buttonsView = new LinearLayout(getContext());
        // 76 dp is the fixed height of both button rows and of each slot in them.
        int heightButtons = UI.dp(76);
        layout.addView(buttonsView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightButtons));
        buttonsView.setOrientation(LinearLayout.HORIZONTAL);

        buttons[0] = new ImageView(getContext());
        buttons[0].setBackgroundResource(R.drawable.list_selector);
        buttons[0].setImageDrawable(shareIcon);
        buttons[0].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        buttons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Share sends SHARE_AUDIO with the active audio, and only when one is set.
                Helper.showAds();
                if (VKPlayer.getInstance().activeAudio != null)
                    AppCenter.getInstance().sendEvent(AppCenter.SHARE_AUDIO, VKPlayer.getInstance().activeAudio);
            }
        });
        buttonsView.addView(buttons[0], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightButtons, 1));


        buttons[1] = new ImageView(getContext());
        buttons[1].setBackgroundResource(R.drawable.list_selector);
        buttons[1].setImageDrawable(prevIcon);
        buttons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VKPlayer.getInstance().prev();
            }
        });
        buttons[1].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        buttonsView.addView(buttons[1], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightButtons, 1));
        buttons[2] = new ImageView(getContext());
        buttons[2].setBackgroundResource(R.drawable.list_selector);
        buttons[2].setImageDrawable(pauseIcon);
        buttons[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.showAds();
                // The icon changes at once on click rather than waiting for the next updatePlayer.
                // While loading, only a toast is shown and the player is left alone.
                if (VKPlayer.getInstance().status == VKPlayer.STATUS_LOADING) {
                    Toast.makeText(getContext(), "Идет загрузка", Toast.LENGTH_SHORT).show();
                } else if (VKPlayer.getInstance().status == VKPlayer.STATUS_PLAY) {
                    buttons[2].setImageDrawable(playIcon);
                    VKPlayer.getInstance().pause();
                } else {
                    buttons[2].setImageDrawable(pauseIcon);
                    VKPlayer.getInstance().play();
                }
            }
        });
        buttons[2].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The spinner is added just before the play button, so when updatePlayer swaps the two it
        // appears in the same slot.
        progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(View.GONE);
        buttonsView.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightButtons, 1));

        buttonsView.addView(buttons[2], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightButtons, 1));
        buttons[3] = new ImageView(getContext());
        buttons[3].setBackgroundResource(R.drawable.list_selector);
        buttons[3].setImageDrawable(nextIcon);
        buttons[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VKPlayer.getInstance().next();
            }
        });
        buttons[3].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        buttonsView.addView(buttons[3], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightButtons, 1));

        buttons[4] = new ImageView(getContext());
        buttons[4].setBackgroundResource(R.drawable.list_selector);
        buttons[4].setImageDrawable(playlistIcon);
        buttons[4].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        buttonsView.addView(buttons[4], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightButtons, 1));
        buttons[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.showAds();
                // Opens the playlist page from this one.
                PlayerPage.this.open(PlayListPage.newInstance());
            }
        });

        LinearLayout bottomButtonsView = new LinearLayout(getContext());
        layout.addView(bottomButtonsView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightButtons));
        bottomButtons = new ImageView[5];
        bottomButtons[0] = new ImageView(getContext());
        bottomButtons[0].setBackgroundResource(R.drawable.list_selector);
        bottomButtons[0].setImageDrawable(textIcon);
        bottomButtons[0].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        bottomButtons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.showAds();
                // A null active audio throws here and the error is ignored, so the tap does
                // nothing.
                try {
                    PlayerPage.this.open(AudioTextPage.newInstance(VKPlayer.getInstance().activeAudio.lyrics_id));
                } catch (Throwable ignored){}
            }
        });
        bottomButtonsView.addView(bottomButtons[0], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightButtons, 1));
        bottomButtons[1] = new ImageView(getContext());
        bottomButtons[1].setBackgroundResource(R.drawable.list_selector);

        bottomButtons[1].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        bottomButtons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.showAds();
                try {
                    // An audio whose isFile() is true is sent as a DOWNLOAD_NOW event. Any other
                    // audio is queued with VKDownloader, and updatePlayer later shows its status.
                    if (VKPlayer.getInstance().activeAudio.isFile()) {
                        AppCenter.getInstance().sendEvent(AppCenter.DOWNLOAD_NOW, VKPlayer.getInstance().activeAudio);
                    } else {
                        VKDownloader.add(VKPlayer.getInstance().activeAudio);
                    }
                } catch (Throwable ignored){}
            }
        });
        bottomButtonsView.addView(bottomButtons[1], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightButtons, 1));
        // The percent label sits beside the save button, and updatePlayer shows one or the other.
        downloadPercent = new TextView(getContext());
        downloadPercent.setVisibility(View.GONE);
        downloadPercent.setGravity(Gravity.CENTER);
        downloadPercent.setTextColor(Color.BLACK);
        downloadPercent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        bottomButtonsView.addView(downloadPercent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightButtons, 1));
        bottomButtons[2] = new ImageView(getContext());
        bottomButtons[2].setBackgroundResource(R.drawable.list_selector);
        bottomButtons[2].setImageDrawable(VKPlayer.getInstance().isReplay ? replayIconActive : replayIcon);
        bottomButtons[2].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        bottomButtons[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.showAds();
                // Replay and shuffle flip flags stored on the player singleton, so the setting
                // outlives this page. The icon set when the page is built is read from the same
                // flag.
                VKPlayer.getInstance().isReplay = !VKPlayer.getInstance().isReplay;
                bottomButtons[2].setImageDrawable(VKPlayer.getInstance().isReplay ? replayIconActive : replayIcon);
            }
        });
        bottomButtonsView.addView(bottomButtons[2], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightButtons, 1));

        bottomButtons[3] = new ImageView(getContext());
        bottomButtons[3].setBackgroundResource(R.drawable.list_selector);
        bottomButtons[3].setImageDrawable(!VKPlayer.getInstance().isShuffle ? shuffleIcon : shuffleActiveIcon);

        bottomButtons[3].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        bottomButtons[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.showAds();
                VKPlayer.getInstance().isShuffle = !VKPlayer.getInstance().isShuffle;
                bottomButtons[3].setImageDrawable(!VKPlayer.getInstance().isShuffle ? shuffleIcon : shuffleActiveIcon);
            }
        });
        bottomButtonsView.addView(bottomButtons[3], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightButtons, 1));
        bottomButtons[4] = new ImageView(getContext());
        bottomButtons[4].setBackgroundResource(R.drawable.list_selector);

        bottomButtons[4].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Asks for confirmation, then sends AUDIO_FUN with owner_id and id. The dialog message and
        // the follow-up step depend on whether owner_id equals VKApi's userId.
        bottomButtons[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.showAds();
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PlayerPage.this.getContext());
                    builder.setTitle("Подтверждение");
                    if (VKPlayer.getInstance().activeAudio.owner_id == VKApi.instance().userId) {
                        builder.setMessage("Удалить аудиозапись?");
                    } else {
                        builder.setMessage("Добавить в свои аудиозаписи?");
                    }
                    builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                AppCenter.getInstance().sendEvent(AppCenter.AUDIO_FUN, VKPlayer.getInstance().activeAudio.owner_id, VKPlayer.getInstance().activeAudio.id);
                                if (VKPlayer.getInstance().activeAudio.owner_id == VKApi.instance().userId) {
                                    // For the user's own audio, playback moves off that track.
                                    // With one track or none left the player is finished;
                                    // otherwise it moves to the next track.
                                    if (VKPlayer.getInstance().getAudios().size() <= 1) {
                                        VKPlayer.getInstance().finishPlayer();
                                    } else {
                                        VKPlayer.getInstance().next();
                                    }
                                }
                            } catch (Throwable ignored){}
                            // The button is hidden even if the event or the step above threw, and
                            // it stays hidden until updatePlayer shows it again.
                            bottomButtons[4].setVisibility(View.GONE);
                        }
                    }).setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).show();
                } catch (Throwable ignored){}
            }
        });
        bottomButtonsView.addView(bottomButtons[4], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightButtons, 1));

        return layout;
    }

    @Override
    public void onCreatePage(Bundle savedInstanceState) {
        // The first paint happens here, from whatever the player holds at that moment.
        updatePlayer();
    }

    @Override
    public void onConnectApp() {
        startProgressTimer();
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_AUDIO);
        AppCenter.getInstance().addObserver(this, AppCenter.DOWNLOAD_PROGRESS);
    }

    @Override
    public void onDisconnectApp() {
        stopProgressTimer();
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_AUDIO);
        AppCenter.getInstance().removeObserver(this, AppCenter.DOWNLOAD_PROGRESS);
    }

    public static PlayerPage newInstance() {
        return new PlayerPage();
    }

    @Override
    public void onEvent(final int id, final Object... args) {
        UI.post(new Runnable() {
            @Override
            public void run() {
                if(id == AppCenter.UPDATE_AUDIO) {
                    updatePlayer();
                } else if(id == AppCenter.DOWNLOAD_PROGRESS) {
                    try {
                        String itemId = String.valueOf(args[1]);
                        if (VKPlayer.getInstance().activeAudio.getItemId().equals(itemId)) {
                            downloadPercent.setText(args[0] + "%");
                        }
                    } catch (Throwable ignored){}
                }
            }
        });
    }

    /**
     * Guards progressTimer, so start and stop called from different threads cannot leave two
     * timers running.
     */
    private final Object progressTimerSync = new Object();
    private Timer progressTimer = null;


    /**
     * Cancels the timer and then clears the field; with no timer running it does nothing.
     */
    private void stopProgressTimer() {
        synchronized (progressTimerSync) {
            if (progressTimer != null) {
                try {
                    progressTimer.cancel();
                    progressTimer = null;
                } catch (Exception ignored) {
                }
            }
        }
    }
    /**
     * Cancels any running timer first, so repeated starts leave exactly one. Ticks begin at once
     * and repeat every 17 ms, about 59 times a second. Each tick posts a seek bar update to the UI
     * thread only while the player is playing and the user is not dragging.
     */
    private void startProgressTimer() {
        synchronized (progressTimerSync) {
            if (progressTimer != null) {
                try {
                    progressTimer.cancel();
                    progressTimer = null;
                } catch (Exception ignored) {
                }
            }
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (sync) {
                        if (VKPlayer.getInstance().status == VKPlayer.STATUS_PLAY && !isUserSeekBar) {
                            UI.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        seekBarView.setProgress(VKPlayer.getInstance().getCurrentPosition());
                                    } catch (Throwable ignored){}
                                }
                            });
                        }
                    }
                }
            }, 0, 17);
        }
    }

    /**
     * Builds each page in code for its position: a solid color from
     * AvatarDrawable.getColorForId(audio.id), with the artist centered and the title pushed 48 dp
     * lower.
     */
    class PlayerPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FrameLayout v = new FrameLayout(getContext());
            try {
                v.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                VKAudio audio = null;
                try {
                    // A position outside the playlist leaves audio null, and an empty frame is
                    // still added so the pager has a view for that index.
                    audio = VKPlayer.getInstance().getAudios().get(position);
                } catch (Throwable ignored){}
                if(audio != null) {
                    v.setBackgroundColor(AvatarDrawable.getColorForId(audio.id));
                    TextView artistView = new TextView(getContext());
                    artistView.setText(audio.artist);
                    artistView.setTextColor(Color.WHITE);
                    artistView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    artistView.setGravity(Gravity.CENTER);

                    v.addView(artistView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    TextView titleView = new TextView(getContext());
                    titleView.setText(audio.title);
                    titleView.setTextColor(Color.WHITE);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    titleView.setGravity(Gravity.CENTER);
                    titleView.setSingleLine(true);
                    titleView.setPadding(UI.dp(16), UI.dp(48), UI.dp(16), 0);

                    v.addView(titleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                }
            } catch (Throwable ignored){}
            ((ViewPager) container).addView(v, 0);
            // The view itself is the page key, which isViewFromObject compares by identity.
            return v;
        }

        @Override
        public int getCount() {
            // The live playlist size. The pager sees changes only after notifyDataSetChanged.
            return VKPlayer.getInstance().getAudios().size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Identity match, because instantiateItem returns the page view as its own key.
            return o == view;
        }

        /**
         * Removes the view that instantiateItem added for this position.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object view)  {
            ((ViewPager) container).removeView((View) view);
        }
    }
}
