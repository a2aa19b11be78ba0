/*
 * Feeds a RecyclerView with a mixed list of audio tracks, albums, posts, owners and "ADS"
 * placeholders, and keeps rows in step with player, download and list events from AppCenter. The
 * constructor subscribes to three event types and detachView removes the same three, so callbacks
 * stop only after detachView runs. items is the full list and keys holds one id per entry at the
 * same index; search holds a filtered subset of items, and isSearch decides which list every
 * position refers to. Rows are typed by getItemViewType, created per type in onCreateViewHolder
 * and filled in onBindViewHolder, which also captures the bar of an actively downloading row so
 * progress events can reach it directly.
 */
package kidl.player.is.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;

import kidl.player.is.AppCenter;
import kidl.player.is.AppSettings;
import kidl.player.is.Application;
import kidl.player.is.Helper;
import kidl.player.is.R;
import kidl.player.is.SizesLoader;
import kidl.player.is.UI;
import kidl.player.is.api.VKApi;
import kidl.player.is.api.VKDownloader;
import kidl.player.is.api.VKPlayer;
import kidl.player.is.api.models.VKAlbum;
import kidl.player.is.api.models.VKAudio;
import kidl.player.is.api.models.VKModel;
import kidl.player.is.api.models.VKOwner;
import kidl.player.is.api.models.VKPost;
import kidl.player.is.fragments.ListPage;
import kidl.player.is.fragments.Page;
import kidl.player.is.views.AlbumItemView;
import kidl.player.is.views.AudioItemView;
import kidl.player.is.views.AvatarView;
import kidl.player.is.views.CircularProgressBar;
import kidl.player.is.views.OwnerView;
import kidl.player.is.views.PostHeaderView;
import kidl.player.is.views.SimpleTextView;

public class MainAdapter extends RecyclerView.Adapter implements AppCenter.AppListener {

    /**
     * When true, every position, count and type lookup reads search instead of items; search sets
     * it on and off.
     */
    public boolean isSearch = false;
    /**
     * Download bar of the row last bound while its audio was in STATUS_DOWNLOAD; once set,
     * DOWNLOAD_PROGRESS events update it without rebinding. One bar is shared by all rows and is
     * only ever assigned here, never reset.
     */
    private CircularProgressBar progressBar = null;
    /**
     * Enables drag reordering in onItemMove; moves are refused while it is false.
     */
    public boolean isSwap = false;
    /**
     * Holds VKAudio, VKAlbum, VKPost, VKOwner or the string "ADS"; addItems and onItemMove keep
     * keys index-aligned with it.
     */
    public ArrayList items = new ArrayList();
    /**
     * Filtered subset of items built by search; it has no keys of its own, so keys positions do
     * not apply to it.
     */
    public ArrayList search = new ArrayList();
    /**
     * Item ids, or String.valueOf for non-model entries, used to skip duplicates in addItems and
     * to turn an event's audio id into a row position.
     */
    private ArrayList<String> keys = new ArrayList<>();

    public MainAdapter() {
        AppCenter.getInstance().addObserver(this,AppCenter.UPDATE_AUDIO);
        AppCenter.getInstance().addObserver(this,AppCenter.DOWNLOAD_PROGRESS);
        AppCenter.getInstance().addObserver(this,AppCenter.UPDATE_LIST);
    }

    /**
     * Intermediate drag steps (last false) only animate; the final step moves the entry and its
     * key together so the two lists stay aligned. For example, from 0 to 2 removes entry 0 and
     * reinserts it at index 2 of the shortened list. Any failure, such as an index past the end,
     * falls back to a full refresh. Returns false when swapping is off, fewer than two items exist
     * or a search is shown.
     */
    public boolean onItemMove(int from_position, int to_position, boolean last) {
        if(isSwap && items.size()>=2 && !isSearch) {
            try {
                if (last) {
                    Object object = items.remove(from_position);
                    items.add(to_position,object);
                    String id = keys.remove(from_position);
                    keys.add(to_position,id);
                    notifyDataSetChanged();
                } else {
                    notifyItemMoved(from_position,to_position);
                }
            }catch (Throwable e) {
                notifyDataSetChanged();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Filters items, not earlier results, by case-insensitive substring: audio by title or artist,
     * albums by title, owners by name; posts and "ADS" entries never match. Empty or null text
     * leaves search mode and returns false; otherwise the result is true only when nothing
     * matched, e.g. "ab" keeps a track by "Abba" and returns false.
     */
    public boolean search(String text) {
        if(TextUtils.isEmpty(text)) {
            isSearch = false;
            search = new ArrayList();
            notifyDataSetChanged();
        } else {
            text = text.toLowerCase();
            search = new ArrayList();
            isSearch = true;
            for(Object object : items) {
                if(object instanceof VKAudio) {
                    VKAudio audio = (VKAudio) object;
                    if(audio.title.toLowerCase().contains(text) || audio.artist.toLowerCase().contains(text)) {
                        search.add(object);
                    }
                } else if(object instanceof VKAlbum) {
                    VKAlbum album = (VKAlbum) object;
                    if(album.title.toLowerCase().contains(text)) {
                        search.add(object);
                    }
                } else if(object instanceof VKOwner) {
                    VKOwner owner = (VKOwner) object;
                    if(owner.name.toLowerCase().contains(text)) {
                        search.add(owner);
                    }
                }
            }
            notifyDataSetChanged();
            return search.size() == 0;
        }
        return false;
    }

    @Override
    public void onEvent(int type, Object... object) {
        // object[0] is the audio id; the position found through keys is only valid for items, so a
        // search view gets a full refresh instead.
        if(type == AppCenter.UPDATE_AUDIO) { /* update status audio */
            final String id = String.valueOf(object[0]);
            final int position = keys.indexOf(id);
            if(position != -1) {
                // The position is computed now and used when the posted runnable runs later.
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        if(isSearch) {
                            notifyDataSetChanged();
                        } else {
                            notifyItemChanged(position);
                        }
                    }
                });
            }
        } else if(type == AppCenter.UPDATE_LIST) { /* redraw the list */
            UI.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        } else if(type == AppCenter.DOWNLOAD_PROGRESS) { /* progress download */
            // object[1] carries the audio id and object[0] the progress, cast to int below.
            String id = String.valueOf(object[1]);
            // Until a row has claimed the shared progressBar, the matching row is rebound so
            // onBindViewHolder can capture its bar.
            if(progressBar == null) {
                final int position = keys.indexOf(id);
                // keys positions refer to items, so a search view gets a full refresh.
                if(position != -1 && isSearch) {
                    notifyDataSetChanged();
                } else if(position != -1) {
                    notifyItemChanged(position);
                }
            }
            // Only the bar tagged with this id is advanced, so progress for any other download is
            // ignored here.
            if(progressBar != null && progressBar.isAudio(id)) {
                int progress = (int) object[0];
                progressBar.setProgress(progress,true);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object o;
        if(isSearch) {
            o = search.get(position);
        } else {
            o = items.get(position);
        }
        if(o instanceof VKAudio) {
            return 1;
        } else if(o instanceof VKAlbum) {
            return 2;
        } else if(o instanceof VKPost) {
            return 3;
        } else if(o instanceof VKOwner) {
            return 4;
        } else if(o instanceof String && String.valueOf(o).equals("ADS")) {
            return 5;
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                return new AudioHolder(new AudioItemView(parent.getContext()));
            case 2:
                return new AlbumHolder(new AlbumItemView(parent.getContext()));
            case 3:
                return new PostHolder(new PostHeaderView(parent.getContext()));
            case 4:
                return new OwnerHolder(new OwnerView(parent.getContext()));
            case 5:
                return new AdsHolder(new NativeExpressAdView(parent.getContext()));
        }
        // Type 0 and any unknown code get a bare View, which onBindViewHolder leaves untouched
        // because no branch matches its item.
        return new Holder(new View(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Ad rows load their ad once in the AdsHolder constructor, so binding has nothing to set.
        if(viewHolder instanceof AdsHolder)
            return;
        Object o;
        if(isSearch) {
            o = search.get(position);
        } else {
            o = items.get(position);
        }
        if(o instanceof VKAudio) {
            VKAudio listed = (VKAudio) o;
            VKAudio audio;

            // Phone tracks are shown as listed; for others, a saved copy from Application.getFile
            // replaces an entry without a file path, and isFile is set on whichever object is
            // shown, so a listed entry that has a file is changed in place.
            if(listed.fromPhone) {
                audio = listed;
            } else {
                if(TextUtils.isEmpty(listed.file)) { // file not exist
                    VKAudio saved = Application.getFile(listed.getItemId());
                    if(saved == null) {
                        audio = listed;
                    } else {
                        audio = saved;
                        audio.isFile = true;
                    }
                } else {
                    audio = listed;
                    audio.isFile = true;
                }
            }
            final AudioItemView audioItemView = (AudioItemView) viewHolder.itemView;
            // Blocked tracks are drawn at 40% opacity.
            audioItemView.setAlpha(audio.block ? 0.4f : 1f);
            audioItemView.title.setText(audio.title);
            // A positive lyrics_id prefixes the artist line with "TXT | ".
            if(audio.lyrics_id > 0) {
                audioItemView.artist.setText("TXT | " + audio.artist);
            } else {
                audioItemView.artist.setText(audio.artist);
            }
            // sizesLoader fills size and bitrate only while the showSize setting is on.
            if(AppSettings.instance().showSize) {
                sizesLoader.display(audio,audioItemView.size,audioItemView.bitrate);
            }
            audioItemView.duration.setText(Helper.duration(audio.duration));
            // Each player status sets both the button and the spinner, since a recycled row keeps
            // whatever visibility its previous binding left.
            switch (VKPlayer.getInstance().getStatus(audio.getItemId())){
                case VKPlayer.STATUS_LOADING:
                    audioItemView.button.setVisibility(View.GONE);
                    audioItemView.progressBar.setVisibility(View.VISIBLE);
                    UI.setProgressBarAnimationDuration(audioItemView.progressBar,1500);
                    break;
                case VKPlayer.STATUS_PLAY:
                    audioItemView.button.setVisibility(View.VISIBLE);
                    audioItemView.button.setImageDrawable(AudioItemView.pauseIcon);
                    audioItemView.progressBar.setVisibility(View.GONE);
                    break;
                case VKPlayer.STATUS_PAUSE:
                    audioItemView.button.setVisibility(View.VISIBLE);
                    audioItemView.button.setImageDrawable(AudioItemView.playIcon);
                    audioItemView.progressBar.setVisibility(View.GONE);
                    break;
                default:
                    audioItemView.button.setVisibility(View.GONE);
                    audioItemView.progressBar.setVisibility(View.GONE);
            }
            audioItemView.download.setImageDrawable(audio.isFile ? AudioItemView.savedIcon : AudioItemView.downloadIcon);
            // The tag carries the audio of this binding, so the listener acts on the current track
            // even after the row is recycled.
            audioItemView.download.setTag(audio);
            audioItemView.download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helper.showAds();
                    VKAudio a = (VKAudio) v.getTag();
                    // Phone tracks and tracks without a url are not downloadable; saved tracks
                    // raise DOWNLOAD_NOW, others are queued in VKDownloader and the row switches
                    // at once to a progress bar at 0.
                    if(a.fromPhone || TextUtils.isEmpty(a.url))
                        return;
                    if(a.isFile) {
                        AppCenter.getInstance().sendEvent(AppCenter.DOWNLOAD_NOW, a);
                    } else {
                        VKDownloader.add(a);
                        audioItemView.download.setVisibility(View.GONE);
                        audioItemView.downloadProgress.setVisibility(View.VISIBLE);
                        audioItemView.downloadProgress.setProgress(0,false);
                    }
                }
            });

            // STATUS_DOWNLOAD also makes this row's bar the shared progressBar, tagged with the
            // audio id, for onEvent. A status matching none of the three cases leaves both views
            // as the previous binding left them.
            switch (VKDownloader.getStatus(audio.getItemId())) {
                case VKDownloader.STATUS_DEFAULT:
                    audioItemView.download.setVisibility(View.VISIBLE);
                    audioItemView.downloadProgress.setVisibility(View.GONE);
                    break;
                case VKDownloader.STATUS_DOWNLOAD:
                    audioItemView.download.setVisibility(View.GONE);
                    audioItemView.downloadProgress.setVisibility(View.VISIBLE);
                    audioItemView.downloadProgress.setProgress(VKDownloader.PROGRESS,false);
                    progressBar = audioItemView.downloadProgress;
                    progressBar.setAudioId(audio.getItemId());
                    break;
                case VKDownloader.STATUS_QUEUE:
                    audioItemView.download.setVisibility(View.GONE);
                    audioItemView.downloadProgress.setVisibility(View.VISIBLE);
                    audioItemView.downloadProgress.setProgress(0,false);
                    break;
            }
        } else if(o instanceof VKAlbum) {
            VKAlbum album = (VKAlbum) o;
            final AlbumItemView albumItemView = (AlbumItemView) viewHolder.itemView;
            albumItemView.setAlbum(album.title);
        } else if(o instanceof VKPost) {
            VKPost post = (VKPost) o;
            final PostHolder holder = (PostHolder) viewHolder;
            holder.setPost(post);
        } else if(o instanceof VKOwner) {
            final VKOwner owner = (VKOwner) o;
            OwnerView ownerView = (OwnerView) ((OwnerHolder) viewHolder).itemView;
            ownerView.avatarView.set(owner);
            ownerView.ownerName.setText(owner.name);
        }
    }

    /**
     * Returns null for any position outside the current list instead of throwing.
     */
    public Object getItem(int pos) {
        Object o = null;
        try {
            o = isSearch ? search.get(pos) : items.get(pos);
        } catch (Throwable ignored){}
        return o;
    }

    @Override
    public int getItemCount() {
        return isSearch ? search.size() : items.size();
    }

    /**
     * Adds only entries whose key is not yet in keys, pushing key and item together so indices
     * stay aligned; non-model entries are keyed by String.valueOf, so a second "ADS" entry is
     * skipped as a duplicate of the first.
     */
    public void addItems(ArrayList newItems) {
        for(int i = 0 ; i < newItems.size() ; i++) {
            Object o = newItems.get(i);
            if(String.valueOf(o).equals("ADS")) {

            }
            String key = o instanceof VKModel ? ((VKModel) o).getItemId() : String.valueOf(o);
            boolean add = keys.indexOf(key) == -1;
            if(add) {
                keys.add(key);
            }
            if(add) {
                this.items.add(o);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Drops sizesLoader and unregisters its observers so AppCenter stops calling this adapter.
     */
    public void detachView() {
        sizesLoader = null;
        AppCenter.getInstance().removeObserver(this,AppCenter.DOWNLOAD_PROGRESS);
        AppCenter.getInstance().removeObserver(this,AppCenter.UPDATE_AUDIO);
        AppCenter.getInstance().removeObserver(this,AppCenter.UPDATE_LIST);
    }

    /**
     * Created with the adapter and read in onBindViewHolder; detachView sets it to null.
     */
    private SizesLoader sizesLoader = new SizesLoader();

    class AudioHolder extends RecyclerView.ViewHolder {
        public AudioHolder(View itemView) {
            super(itemView);
        }
    }
    class AlbumHolder extends RecyclerView.ViewHolder {
        public AlbumHolder(View itemView) {
            super(itemView);
        }
    }
    class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
    /**
     * Caches the subviews of a PostHeaderView so setPost can fill them directly.
     */
    class PostHolder extends RecyclerView.ViewHolder {
        LinearLayout body;
        AvatarView author_photo;
        SimpleTextView author_name;
        SimpleTextView post_date;
        View owner_block;
        public PostHolder(View itemView) {
            super(itemView);
            final PostHeaderView header = (PostHeaderView) itemView;
            body = header.body;
            author_photo = header.avatarView;
            author_name = header.ownerName;
            post_date = header.dateText;
            owner_block = header.ownerBlock;
        }

        /**
         * Looks up the post's owner by ownerId, tags the row with the owner id and makes the owner
         * block open that owner's list page. Broadcast posts show only a present-tense status
         * chosen by the sign of ownerId. Other posts, when audioSize is not zero, get a past-tense
         * verb (feminine for sex 1, masculine otherwise), then the count with Helper.declOfNum
         * choosing among three noun forms, then the feed date.
         */
        public void setPost(VKPost post) {
            final VKOwner owner = VKApi.instance().getOwner(post.ownerId);
            itemView.setTag(owner.id);
            owner_block.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Page.openFragment(ListPage.owner(owner.id, owner.name));
                }
            });
            author_photo.set(owner);
            author_name.setText(owner.name);
            StringBuilder builder = new StringBuilder();
            if(post.this_broadcast) {
                if(post.ownerId > 0) {
                    builder.append("Сейчас слушает");
                } else {
                    builder.append("Транслирует");
                }
            } else {
                if(post.audioSize != 0) {
                    if(owner.sex == 1)
                        builder.append("добавила");
                    else
                        builder.append("добавил");

                    builder.append(" ");
                    builder.append(Helper.declOfNum(post.audioSize,new String[]{"аудиозапись","аудиозаписи","аудиозаписей"}));
                    builder.append(" ");
                }
            }
            if(!post.this_broadcast) {
                builder.append(Helper.dateForFeed(post.date));
            }
            post_date.setText(String.valueOf(builder));
        }
    }

    class OwnerHolder extends RecyclerView.ViewHolder {
        public OwnerHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Each created holder sets a grey background, takes its unit id from R.string.ads_native,
     * sizes the ad full width by 100 and requests it at once; rebinding never reloads it.
     */
    private class AdsHolder extends RecyclerView.ViewHolder {

        NativeExpressAdView nativeExpressAdView;

        public AdsHolder(View itemView) {
            super(itemView);
            nativeExpressAdView = (NativeExpressAdView) itemView;
            nativeExpressAdView.setBackgroundColor(Color.parseColor("#BDBDBD"));
            nativeExpressAdView.setAdUnitId(itemView.getContext().getString(R.string.ads_native));
            nativeExpressAdView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 100));
            nativeExpressAdView.loadAd(new AdRequest.Builder().build());
        }
    }
}
