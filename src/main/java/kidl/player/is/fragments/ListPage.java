/*
 * Shows one scrollable list of albums, audios, posts or owners, with a search field and a player
 * button in the action bar above it. onViewPage builds the views. onCreatePage then reads the list
 * kind and ids from the arguments, sets the titles, installs the paging scroll listener and starts
 * the first load. Because onCreatePage uses bar and list, it relies on onViewPage having run
 * first. getList cancels any earlier task, then tries the VKStorage cache on a first plain load
 * and otherwise calls VKApi or the device media store. It turns the JSON into model objects and
 * appends them to the shared mainAdapter on the UI thread. The static factories build argument
 * bundles for the three list kinds, and AppCenter events either reload the list or update the
 * player icon.
 */
package kidl.player.is.fragments;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import kidl.player.is.AppCenter;
import kidl.player.is.Application;
import kidl.player.is.Helper;
import kidl.player.is.R;
import kidl.player.is.SortDate;
import kidl.player.is.UI;
import kidl.player.is.adapters.EmptyAdapter;
import kidl.player.is.adapters.MainAdapter;
import kidl.player.is.api.VKApi;
import kidl.player.is.api.VKApiParams;
import kidl.player.is.api.VKPlayer;
import kidl.player.is.api.VKStorage;
import kidl.player.is.api.models.VKAlbum;
import kidl.player.is.api.models.VKAudio;
import kidl.player.is.api.models.VKOwner;
import kidl.player.is.api.models.VKPost;
import kidl.player.is.views.ActionBar;
import kidl.player.is.views.AudioItemView;
import kidl.player.is.views.RecyclerListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page that registers as an AppCenter listener, so API changes reload its list and audio changes
 * update its player icon.
 */
public class ListPage extends Page implements AppCenter.AppListener {

    /**
     * The list kinds stored under "list_id"; onCreatePage and getList switch on these values.
     */
    private static final int LIST_ALBUM = 1;
    private static final int LIST_OWNER = 2;
    private static final int LIST_SIMILAR = 3;

    /**
     * Which of LIST_ALBUM, LIST_OWNER or LIST_SIMILAR this page shows, read once in onCreatePage.
     */
    private int listId;
    /**
     * The album id for LIST_ALBUM. getList treats -1, -2, 6000, -1001, -1002, -3001 and -3002 as
     * separate sources, and any other value as an album id passed to audio.get.
     */
    private int id;
    private int ownerId;
    /**
     * The "ownerId_audioId" string built by similar(), sent as target_audio for LIST_SIMILAR.
     */
    private String audioId;
    /**
     * True while the search view is expanded; it stops paging and makes the navigation button
     * collapse the search instead of closing the page.
     */
    private boolean isSearch;
    /**
     * Set when a load returns no items, which stops further paging; getList clears it again on
     * every offset 0 load.
     */
    private boolean isAllList;

    /**
     * The most recently started load; the scroll listener only starts another page when this is
     * null or FINISHED.
     */
    private AsyncTask task;
    /**
     * Holds every loaded row; set to null when a first page comes back empty and an EmptyAdapter
     * is shown instead.
     */
    private MainAdapter mainAdapter;
    private RecyclerListView list;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refresh;

    private ActionBar bar;
    private MenuItem playerItem;

    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup parent) {
        isSearch = false;
        isAllList = false;
        audioId = null;

        FrameLayout layout = new FrameLayout(getContext());

        bar = new ActionBar(getContext());
        playerItem = null;

        // Any exception while setting up the menu is swallowed, so playerItem can stay null;
        // onEvent checks for null before using it.
        try {
            bar.inflateMenu(R.menu.search);
            playerItem = bar.getMenu().add(0, 1, 0, "");
            playerItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // The starting icon mirrors the player's current status, and onEvent keeps it in step
            // afterwards.
            switch (VKPlayer.getInstance().status) {
                case VKPlayer.STATUS_PLAY:
                    playerItem.setIcon(pauseBarIcon);
                    break;
                default:
                    playerItem.setIcon(playBarIcon);
                    break;
            }

            playerItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The player page opens only after something has been started; in
                    // STATUS_DEFAULT a short toast is shown and the click is reported as not
                    // handled.
                    switch (VKPlayer.getInstance().status) {
                        case VKPlayer.STATUS_DEFAULT:
                            Toast.makeText(getContext(), "Включите сначала музыку", Toast.LENGTH_SHORT).show();
                            return false;
                        default:
                            open(PlayerPage.newInstance());
                            return true;
                    }
                }
            });

            // The SearchView's inner close button, search button, text field and plate are looked
            // up by the framework ids, then restyled with white text and a transparent background.
            final SearchView searchView = (SearchView) bar.getMenu().findItem(R.id.action_search).getActionView();
            ((ImageView) searchView.findViewById(R.id.search_close_btn)).setImageResource(R.mipmap.ic_close);
            ((ImageView) searchView.findViewById(R.id.search_button)).setImageResource(R.mipmap.ic_search);
            SearchView.SearchAutoComplete queryTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            queryTextView.setTextColor(Color.WHITE);
            queryTextView.setHintTextColor(Color.parseColor("#80ffffff"));
            queryTextView.setHint("Поиск");
            UI.setCursorDrawableColor(queryTextView, Color.WHITE);
            queryTextView.setPadding(UI.dp(12), 0, 0, 0);
            searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);
            // Expanding the search marks the page as searching, which pauses paging and changes
            // what the navigation button does.
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isSearch = true;
                    searchView.requestFocus();
                }
            });
            // Closing the search clears the flag and collapses the view itself, returning true so
            // the default close handling is skipped.
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {

                @Override
                public boolean onClose() {
                    isSearch = false;
                    searchView.onActionViewCollapsed();
                    searchView.clearFocus();
                    return true;
                }

            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting a query leaves this list for a SearchPage with that query, while
                    // each keystroke filters the rows already loaded through list.search.
                    open(SearchPage.newInstance(query));
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    list.search(query);
                    return true;
                }

            });

            // The first back press while searching only collapses the search; otherwise the page
            // finishes.
            bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isSearch) {
                        isSearch = false;
                        searchView.onActionViewCollapsed();
                        searchView.clearFocus();
                    } else {
                        finish();
                    }
                }
            });
        } catch (Throwable e) {
        }

        layout.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

        refresh = new SwipeRefreshLayout(getContext());
        refresh.setColorSchemeResources(R.color.colorPrimary);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh reloads the first page with update set, so the cached list is
                // skipped and the network is asked again.
                getList(0, true);
            }
        });

        list = new RecyclerListView(getContext());
        list.setItemAnimator(null);
        list.setInstantClick(true);
        list.setLayoutAnimation(null);
        layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        list.setLayoutManager(layoutManager);
        // Each tap calls Helper.showAds first, then acts by row type: albums and owners open new
        // ListPages, and audios either play or open the audio menu. Any other row, such as the
        // "ADS" marker string or a VKPost, does nothing.
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, int position) {
                Helper.showAds();
                try {
                    Object obj = ((MainAdapter) list.getAdapter()).getItem(position);

                    if (obj == null)
                        return;

                    if (obj instanceof VKAlbum) {
                        VKAlbum album = (VKAlbum) obj;
                        open(album(album));
                    } else if (obj instanceof VKOwner) {
                        VKOwner owner = (VKOwner) obj;
                        open(owner(owner.id, owner.name));
                    } else if (obj instanceof VKAudio) {
                        final VKAudio audio = (VKAudio) obj;
                        // An audio is playable when it came from the phone or already has a URL;
                        // otherwise the menu is shown instead of playback.
                        if (audio.fromPhone || !TextUtils.isEmpty(audio.url)) {
                            // The loading spinner is shown only for an audio the player does not
                            // yet know, and only on an AudioItemView row.
                            if (VKPlayer.getInstance().getStatus(audio.getItemId()) == VKPlayer.STATUS_DEFAULT && view instanceof AudioItemView) {
                                ((AudioItemView) view).showLoading();
                            }
                            // The player receives the adapter's whole item list together with the
                            // tapped audio.
                            VKPlayer.getInstance().setAudios(((MainAdapter) list.getAdapter()).items, audio);
                        } else {
                            menuAudio(audio);
                        }
                    }
                } catch (Throwable e) {
                }
            }
        });
        // A long press opens the menu for audio rows only, and returns true for every row so the
        // press is always consumed.
        list.setOnItemLongClickListener(new RecyclerListView.OnItemLongClickListener() {
            @Override
            public boolean onItemClick(View view, int position) {
                Object obj = ((MainAdapter) list.getAdapter()).getItem(position);

                if (obj instanceof VKAudio)
                    menuAudio((VKAudio) obj);

                return true;
            }
        });

        mainAdapter = new MainAdapter();
        list.setAdapter(mainAdapter);

        refresh.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The top margin equal to bar.marginTop keeps the list from sliding under the action bar.
        params.setMargins(0, bar.marginTop, 0, 0);
        layout.addView(refresh, params);

        return layout;
    }

    /**
     * Loads one page of the list and appends it to mainAdapter. offset 0 starts a fresh list, and
     * update true skips the cache read. It is called with (0, false) from onCreatePage, with (0,
     * true) from pull to refresh and UPDATE_API, and with (row count, true) from the scroll
     * listener.
     */
    private void getList(final int offset, final boolean update) {
        // Cancelling the earlier task keeps its rows from being added once this newer load has
        // started.
        if (task != null) task.cancel(true);

        // A new adapter is used so that a first page never appends to rows from an earlier load,
        // and paging is allowed again.
        if (offset == 0) {
            isAllList = false;
            mainAdapter = new MainAdapter();
            list.setAdapter(mainAdapter);
        }

        // The raw ArrayList mixes VKAudio, VKAlbum, VKOwner and VKPost objects with the String
        // "ADS" marker row.
        task = new AsyncTask<Void, Void, ArrayList>() {
            @Override
            protected ArrayList doInBackground(Void[] voids) {
                ArrayList items = new ArrayList<>();

                JSONArray array = new JSONArray();

                // The cache is read only for the first page of a non-update load, and only for
                // LIST_ALBUM and LIST_OWNER; LIST_SIMILAR always goes to the network.
                if (offset == 0 && !update) {
                    switch (listId) {
                        case LIST_ALBUM:
                            // Cached wall posts are turned into rows by Helper.audiosPosts and
                            // returned at once, with no marker row. An empty wall cache falls
                            // through to the break, so the network path below runs.
                            if (id == -1) {
                                array = VKStorage.getInstance().getList(VKStorage.listName("wall", ownerId));
                                if (array.length() != 0) {
                                    ArrayList<VKPost> posts = new ArrayList<>();

                                    for (int i = 0; i < array.length(); i++) {
                                        try {
                                            posts.add(VKPost.parse(array.getJSONObject(i)));
                                        } catch (Throwable e) {
                                        }
                                    }

                                    items.addAll(Helper.audiosPosts(posts));

                                    return items;
                                }
                            } else if (id == -2) {
                                array = VKStorage.getInstance().getList(VKStorage.listName("album", ownerId));
                                break;
                            } else {
                                array = VKStorage.getInstance().getList(VKStorage.listName("album" + id, ownerId));
                                break;
                            }
                            break;
                        case LIST_OWNER:
                            array = VKStorage.getInstance().getList(VKStorage.listName(ownerId));
                            break;
                    }
                }

                // An empty array here means the cache missed, was skipped because offset is not 0
                // or update is set, or does not exist for this list kind.
                if (array.length() == 0) {
                    // doInBackground runs off the UI thread, so the spinner is switched on through
                    // UI.post and then refresh.post.
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            refresh.post(new Runnable() {
                                @Override
                                public void run() {
                                    refresh.setRefreshing(true);
                                }
                            });
                        }
                    });

                    switch (listId) {
                        case LIST_ALBUM:
                            if (id == -1) {
                                // Wall posts are fetched from the feed, the raw first page is
                                // cached under the "wall" key, and the audios in the posts become
                                // rows.
                                array = VKApi.instance().getFeed(ownerId, offset);

                                if (offset == 0) {
                                    VKStorage.getInstance().setList(VKStorage.listName("wall", ownerId), array);
                                }

                                ArrayList<VKPost> posts = new ArrayList<>();

                                for (int i = 0; i < array.length(); i++) {
                                    try {
                                        posts.add(VKPost.parse(array.getJSONObject(i)));
                                    } catch (Throwable e) {
                                    }
                                }

                                items.addAll(Helper.audiosPosts(posts));

                                // The marker row goes at index 6 when there are more than 8 rows;
                                // for example, 12 rows become 13, with "ADS" in the seventh row.
                                if (offset == 0 && items.size() > 8)
                                    items.add(6, "ADS");

                                return items;
                            } else if (id == -2) {
                                // The owner's album list is fetched 100 at a time and its first
                                // page is cached under the "album" key.
                                VKApiParams params = new VKApiParams("audio.getAlbums");
                                params.put("owner_id", ownerId);
                                params.put("offset", offset);
                                params.put("count", 100);

                                array = VKApi.instance().list(params);

                                if (offset == 0) {
                                    VKStorage.getInstance().setList(VKStorage.listName("album", ownerId), array);
                                }
                            } else if (id == 6000) {
                                // Id 6000 lists audio files on the device, and only when
                                // READ_EXTERNAL_STORAGE is granted; without it an empty list is
                                // returned, which on a first page shows the EmptyAdapter.
                                if (ContextCompat.checkSelfPermission(Application.context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    String[] projection = new String[]{
                                            MediaStore.Audio.Media._ID,
                                            MediaStore.Audio.Media.ARTIST,
                                            MediaStore.Audio.Media.TITLE,
                                            MediaStore.Audio.Media.DATA,
                                            MediaStore.Audio.Media.DURATION,
                                            MediaStore.Audio.Media.ALBUM,
                                            MediaStore.Audio.Media.DATE_ADDED
                                    };

                                    // Two passes query external storage when i is 0 and internal
                                    // storage when i is 1, each limited to music entries and
                                    // ordered newest first.
                                    for (int i = 0; i < 2; i++) {
                                        Cursor cursor = null;
                                        try {
                                            cursor = Application.context.getContentResolver().query((i == 0) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI, projection,
                                                    MediaStore.Audio.Media.IS_MUSIC + " != 0",
                                                    null,
                                                    MediaStore.Audio.Media.DATE_ADDED + " DESC");
                                            if (cursor != null) {
                                                while (cursor.moveToNext()) {
                                                    VKAudio audio = new VKAudio();
                                                    audio.id = cursor.getInt(0);
                                                    audio.artist = cursor.getString(1);
                                                    audio.title = cursor.getString(2);
                                                    audio.file = cursor.getString(3);
                                                    audio.size = new File(audio.file).length();
                                                    // The media store duration is in milliseconds and is
                                                    // stored here in whole seconds, so 185000 becomes
                                                    // 185.
                                                    audio.duration = (int) (cursor.getLong(4) / 1000);
                                                    audio.date = cursor.getLong(6);
                                                    audio.owner_id = 0;
                                                    audio.fromPhone = true;
                                                    audio.isFile = true;

                                                    // Only entries longer than 20 seconds for which
                                                    // isFile() is true are kept.
                                                    if (audio.duration > 20 &&
                                                            audio.isFile() &&
                                                            (audio.isFile() || audio.file.startsWith("content://"))) {
                                                        items.add(audio);
                                                    }
                                                }
                                            }
                                        } catch (Throwable e) {
                                        } finally {
                                            // The cursor is closed in finally, so a failing row or
                                            // query still releases it before the next pass.
                                            if (cursor != null) {
                                                cursor.close();
                                            }
                                        }
                                    }

                                    // Rows from both storages are merged and then ordered by
                                    // SortDate before the marker row is added.
                                    Collections.sort(items, new SortDate());

                                    if (offset == 0 && items.size() > 8)
                                        items.add(6, "ADS");
                                }

                                return items;
                            } else if (id == -1001) {
                                // Popular audios and recommendations are fetched up to 1000 at a
                                // time, and their first page is cached under "album" plus the id.
                                VKApiParams params = new VKApiParams("audio.getPopular");
                                params.put("offset", offset);
                                params.put("count", 1000);

                                array = VKApi.instance().list(params);

                                if (offset == 0) {
                                    VKStorage.getInstance().setList(VKStorage.listName("album" + id, ownerId), array);
                                }
                            } else if (id == -1002) {
                                VKApiParams params = new VKApiParams("audio.getRecommendations");
                                params.put("offset", offset);
                                params.put("count", 1000);

                                array = VKApi.instance().list(params);

                                if (offset == 0) {
                                    VKStorage.getInstance().setList(VKStorage.listName("album" + id, ownerId), array);
                                }
                            } else if (id == -3002) {
                                // Groups and friends come back as owner objects with the listed
                                // profile fields, and land as VKOwner rows in the parsing loop
                                // below.
                                VKApiParams params = new VKApiParams("groups.get");
                                params.put("extended", 1);
                                params.put("count", 1000);
                                params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message");

                                array = VKApi.instance().list(params);

                                if (offset == 0) {
                                    VKStorage.getInstance().setList(VKStorage.listName("album" + id, ownerId), array);
                                }
                            } else if (id == -3001) {
                                VKApiParams params = new VKApiParams("friends.get");
                                params.put("order", "hints");
                                params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message");

                                array = VKApi.instance().list(params);

                                if (offset == 0) {
                                    VKStorage.getInstance().setList(VKStorage.listName("album" + id, ownerId), array);
                                }
                            } else {
                                // Any other id is treated as an album of the owner and loaded
                                // through audio.get, 1000 at a time.
                                VKApiParams params = new VKApiParams("audio.get");
                                params.put("owner_id", ownerId);
                                params.put("album_id", id);
                                params.put("count", 1000);
                                params.put("offset", offset);

                                array = VKApi.instance().list(params);

                                if (offset == 0) {
                                    VKStorage.getInstance().setList(VKStorage.listName("album" + id, ownerId), array);
                                }
                            }
                            break;
                        case LIST_OWNER:
                            // The owner's own audio list; it is cached only when it has more than
                            // 5 entries.
                            array = VKApi.instance().getOwnerAudio(ownerId, offset);

                            // When an owner has 5 or fewer audio entries, the owner's audios are
                            // followed by the audio posts of the feed. This path is not cached and
                            // gets no marker row.
                            if (array.length() <= 5) {
                                JSONArray feed = VKApi.instance().getFeed(ownerId, offset);

                                for (int i = 0; i < array.length(); i++) {
                                    try {
                                        // Only objects that carry an "artist" key become audio
                                        // rows; other entries are dropped.
                                        if (array.getJSONObject(i).has("artist")) items.add(VKAudio.newInstance(array.getJSONObject(i)));
                                    } catch (Throwable e) {
                                    }
                                }

                                ArrayList<VKPost> posts = new ArrayList<>();

                                for (int i = 0; i < feed.length(); i++) {
                                    try {
                                        posts.add(VKPost.parse(feed.getJSONObject(i)));
                                    } catch (Throwable e) {
                                    }
                                }

                                items.addAll(Helper.audiosPosts(posts));

                                return items;
                            }

                            if (offset == 0) {
                                VKStorage.getInstance().setList(VKStorage.listName(ownerId), array);
                            }
                            break;
                        case LIST_SIMILAR:
                            // Similar tracks are recommendations for target_audio; their results
                            // are never written to the cache.
                            VKApiParams params = new VKApiParams("audio.getRecommendations");
                            params.put("offset", offset);
                            params.put("count", 1000);
                            params.put("target_audio", String.valueOf(audioId));

                            array = VKApi.instance().list(params);
                            break;
                    }
                }

                // Rows are classified by their keys, checked in order: owner fields first, then
                // "artist" for audios, then "post_type" for posts, and anything else is read as an
                // album. An entry that fails to parse is skipped.
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject item = array.getJSONObject(i);

                        if (item.has("screen_name") || item.has("name") || item.has("first_name")) {
                            items.add(VKOwner.parse(item));
                        } else if (item.has("artist")) {
                            items.add(VKAudio.newInstance(item));
                        } else if (item.has("post_type")) {
                            items.add(VKPost.parse(item));
                        } else {
                            items.add(new VKAlbum(item));
                        }
                    } catch (Throwable e) {
                    }
                }

                // The first page gets the marker row at index 6 when it has more than 8 rows, the
                // same rule used by the wall and phone paths.
                if (offset == 0 && items.size() > 8)
                    items.add(6, "ADS");

                return items;
            }

            @Override
            public void onPostExecute(ArrayList items) {
                super.onPostExecute(items);

                if (!isCancelled()) {
                    // An empty page means there is nothing more to load, so the scroll listener
                    // stops paging.
                    if (items.size() == 0) {
                        isAllList = true;
                    }

                    refresh.post(new Runnable() {
                        @Override
                        public void run() {
                            refresh.setRefreshing(false);
                        }
                    });

                    // An empty first page replaces the list with an EmptyAdapter and drops
                    // mainAdapter; any other result is appended to mainAdapter, which is created
                    // first if it is null.
                    if (offset == 0 && items.size() == 0) {
                        list.setAdapter(new EmptyAdapter());
                        mainAdapter = null;
                    } else {
                        if (mainAdapter == null)
                            mainAdapter = new MainAdapter();

                        mainAdapter.addItems(items);
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onCreatePage(Bundle args) {
        listId = args.getInt("list_id");

        switch (listId) {
            case LIST_ALBUM:
                ownerId = args.getInt("owner_id");
                id = args.getInt("id");

                // An owner id of 0 leaves the subtitle unset; otherwise the owner's name is
                // fetched through VKApi.getOwner and shown.
                if (ownerId != 0) {
                    VKOwner owner = VKApi.instance().getOwner(ownerId);
                    bar.setSubTitle(owner.name);
                }

                bar.setTitle(args.getString("title"));
                break;
            case LIST_OWNER:
                ownerId = args.getInt("owner_id");

                VKOwner owner = VKApi.instance().getOwner(ownerId);

                // The owner's name is used as the title only when the arguments have no "title"
                // key.
                bar.setTitle(args.getString("title", owner.name));
                break;
            case LIST_SIMILAR:
                audioId = args.getString("audio_id");
                bar.setTitle("Похожие");
                bar.setSubTitle(args.getString("audio_title", ""));
                break;
        }

        bar.setNavigationIcon(R.mipmap.ic_back);

        list.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Starting to drag the list while searching hides the soft keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && isSearch) {
                    try {
                        UI.hideKeyboard(getActivity().findViewById(R.id.main_fragments));
                    } catch (Throwable e) {
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = Math.abs(layoutManager.findLastVisibleItemPosition() - firstVisibleItem) + 1;
                int totalItemCount = list.getAdapter().getItemCount();

                // Loads the next page when the last visible row is within 10 of the end, no task
                // is running, no search is open and the list is not complete. For example, with
                // 101 rows, one of them the marker row, and row 91 visible, the request uses
                // offset 100.
                if (!isSearch && visibleItemCount > 0 && layoutManager.findLastVisibleItemPosition() >= totalItemCount - 10 && (task == null || task.getStatus() == AsyncTask.Status.FINISHED) && !isAllList && !isSearch) {
                    // The next offset is the adapter's current row count, less the marker row. A
                    // list of feed posts counts its offset in posts, one header row each.
                    int posts = 0;
                    for (Object item : mainAdapter.items) if (item instanceof VKPost) posts++;
                    getList(posts > 0 ? posts : list.getAdapter().getItemCount() - (mainAdapter.items.contains("ADS") ? 1 : 0), true);
                }
            }
        });

        // The first load passes update false, so a cached first page can be shown without a
        // network request.
        getList(0, false);
    }

    @Override
    public void onConnectApp() {
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_API);
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_AUDIO);
    }

    @Override
    public void onDisconnectApp() {
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_API);
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_AUDIO);
    }

    /**
     * Builds a LIST_SIMILAR page. The audio id is owner_id and id joined by an underscore, so
     * owner 5 and audio 42 give "5_42", and the subtitle is "artist - title" cut to 32 by
     * Helper.truncate.
     */
    public static Page similar(VKAudio audio) {
        Bundle args = new Bundle();
        args.putString("audio_id", audio.owner_id + "_" + audio.id);
        args.putInt("list_id", LIST_SIMILAR);
        args.putString("title", "Похожие песни");
        args.putString("audio_title", Helper.truncate(audio.artist + " - " + audio.title, 32));

        ListPage page = new ListPage();
        page.setArguments(args);

        return page;
    }

    /**
     * Some album ids open other pages instead of a list: -2000 opens ChatsPage, 5000 SettingsPage
     * and 7000 a SearchPage with an empty query. Every other id becomes a LIST_ALBUM page with the
     * album's owner, id and title.
     */
    public static Page album(VKAlbum album) {
        Page page;

        if (album.id == -2000) {
            page = ChatsPage.newInstance();
        } else if (album.id == 5000) {
            page = SettingsPage.newInstance();
        } else if (album.id == 7000) {
            page = SearchPage.newInstance("");
        } else {
            Bundle args = new Bundle();
            args.putInt("owner_id", album.owner_id);
            args.putInt("id", album.id);
            args.putInt("list_id", LIST_ALBUM);
            args.putString("title", album.title);

            page = new ListPage();
            page.setArguments(args);
        }

        return page;
    }

    /**
     * Builds a LIST_OWNER page for the given owner; the title is stored through String.valueOf.
     */
    public static ListPage owner(int ownerId, String title) {
        Bundle args = new Bundle();
        args.putInt("owner_id", ownerId);
        args.putString("title", String.valueOf(title));
        args.putInt("list_id", LIST_OWNER);

        ListPage page = new ListPage();
        page.setArguments(args);

        return page;
    }

    @Override
    public void onEvent(int id, Object... args) {
        if (id == AppCenter.UPDATE_API) {
            getList(0, true);
        } else if (id == AppCenter.UPDATE_AUDIO) {
            if (playerItem != null)
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (VKPlayer.getInstance().status) {
                            case VKPlayer.STATUS_PLAY:
                                playerItem.setIcon(pauseBarIcon);
                                break;
                            default:
                                playerItem.setIcon(playBarIcon);
                                break;
                        }
                    }
                });
        }
    }
}
