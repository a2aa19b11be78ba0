/*
 * Builds the app's main screen: an action bar with a search field and a player shortcut, a
 * pull-to-refresh list, and a bottom navigation bar with four tabs around a central play/pause
 * button. The selected tab index, held in active, decides what getList loads on a background
 * AsyncTask: the user's own audio, downloaded files plus queued downloads, a feed of posts, or a
 * fixed set of menu albums. Plain first loads of tabs 0 and 2 read a list from VKStorage and go to
 * the network only when that list is empty or the load is an update. Scrolling near the end of the
 * list requests further pages until a load comes back empty. onViewPage must run before
 * onCreatePage, which wires listeners onto the views it created, and AppCenter events then keep
 * the icons, the download badge and the list current.
 */
package kidl.player.is.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.luseen.spacenavigation.SpaceItem;
import com.luseen.spacenavigation.SpaceNavigationView;
import com.luseen.spacenavigation.SpaceOnClickListener;
import com.luseen.spacenavigation.SpaceOnLongClickListener;

import java.util.ArrayList;

import kidl.player.is.AppCenter;
import kidl.player.is.Helper;
import kidl.player.is.PermissionHelper;
import kidl.player.is.R;
import kidl.player.is.UI;
import kidl.player.is.adapters.EmptyAdapter;
import kidl.player.is.adapters.MainAdapter;
import kidl.player.is.api.VKApi;
import kidl.player.is.api.VKDownloader;
import kidl.player.is.api.VKPlayer;
import kidl.player.is.api.VKStorage;
import kidl.player.is.api.models.VKAlbum;
import kidl.player.is.api.models.VKAudio;
import kidl.player.is.api.models.VKPost;
import kidl.player.is.views.ActionBar;
import kidl.player.is.views.AudioItemView;
import kidl.player.is.views.RecyclerListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainPage extends Page implements AppCenter.AppListener {
    /**
     * The single pending or last load; getList cancels it before starting another, and the scroll
     * listener pages only once it has finished.
     */
    private AsyncTask task;
    private RecyclerListView list;
    private LinearLayoutManager layoutManager;
    /**
     * Set when a load returns no items, meaning there are no further pages; cleared by every
     * offset-0 load and by a tab switch.
     */
    private boolean isAllList;
    private SwipeRefreshLayout refresh;
    /**
     * Index of the selected bottom tab, 0 to 3 in the order the items are added; it defaults to 0,
     * which matches the first title set in onCreatePage.
     */
    private int active;
    private ActionBar bar;
    private SpaceNavigationView navigationView;
    /**
     * Action-bar item that mirrors the player state; it stays null if the menu setup fails before
     * the item is added, which onEvent checks.
     */
    private MenuItem playerItem;

    /**
     * Returns one FrameLayout with three children: the bar at the top, the refresh container
     * filling the middle, and the navigation bar at the bottom.
     */
    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {
        // Reset here because the view can be built again for the same page object.
        isAllList = false;
        FrameLayout layout = new FrameLayout(getContext());

        bar = new ActionBar(getContext());
        playerItem = null;
        // All menu and search setup sits in one try block, so a failure anywhere in it leaves the
        // bar partly set up instead of failing the whole page.
        try {
            bar.inflateMenu(R.menu.search);

            // Item id 1 with an empty title, always shown as an action; its icon shows pause while
            // playing and play for every other status.
            playerItem = bar.getMenu().add(0, 1, 0, "");
            playerItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // player status 2 means playing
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
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Ads are shown on each tap; the player page then opens for any status except
                    // the default one, where a toast asks to start music and the click is reported
                    // as not handled.
                    Helper.showAds();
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
            // The search item's action view is restyled by looking up its internal support-library
            // children by id, so those lookups depend on the SearchView layout.
            final SearchView searchView = (SearchView) bar.getMenu().findItem(R.id.action_search).getActionView();
            ((ImageView)searchView.findViewById(R.id.search_close_btn)).setImageResource(R.mipmap.ic_close);
            ((ImageView)searchView.findViewById(R.id.search_button)).setImageResource(R.mipmap.ic_search);
            SearchView.SearchAutoComplete queryTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            queryTextView.setTextColor(Color.WHITE);
            // White at 0x80 alpha, about half opacity, keeps the hint visibly dimmer than typed
            // text.
            queryTextView.setHintTextColor(Color.parseColor("#80ffffff"));
            queryTextView.setHint("Поиск");
            UI.setCursorDrawableColor(queryTextView, Color.WHITE);
            queryTextView.setPadding(UI.dp(12), 0, 0, 0);
            searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);
            // Expanding the search puts a back icon in the navigation slot.
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bar.setNavigationIcon(R.mipmap.ic_back);
                    searchView.requestFocus();
                }
            });
            // Closing the search and tapping the back icon do the same three steps, so both paths
            // leave the bar in the same collapsed state.
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    bar.setNavigationIcon(null);
                    searchView.onActionViewCollapsed();
                    searchView.clearFocus();
                    return true;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    open(SearchPage.newInstance(query));
                    Helper.showAds();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // While the adapter reports isSearch, the scroll listener does not request
                    // more pages, so filtered rows are never extended.
                    list.search(newText);
                    return true;
                }
            });
            bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bar.setNavigationIcon(null);
                    searchView.onActionViewCollapsed();
                    searchView.clearFocus();
                }
            });
        } catch (Throwable ignored) {

        }

        layout.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));


        refresh = new SwipeRefreshLayout(getContext());
        refresh.setColorSchemeResources(R.color.colorPrimary);
        // Pull-to-refresh reloads the current tab from offset 0 with update set, which for tabs 0
        // and 2 skips the stored list and fetches from the network.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getList(0, true);
            }
        });
        list = new RecyclerListView(getContext());
        // Item animations, layout animation and predictive animations are all off, so adapter
        // swaps and appends redraw at once.
        list.setItemAnimator(null);
        list.setInstantClick(true);
        list.setLayoutAnimation(null);
        layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        refresh.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The top margin keeps the list below the bar, and the 50dp bottom margin keeps it above
        // the navigation bar.
        params.setMargins(0, bar.marginTop, 0, UI.dp(50));
        layout.addView(refresh, params);


        navigationView = new SpaceNavigationView(getContext());
        navigationView.showIconOnly();
        // The centre button starts with the pause icon while playing and the play icon otherwise;
        // checkCenterButton keeps it in step later.
        navigationView.setCentreButtonColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        navigationView.setCentreButtonIcon(VKPlayer.getInstance().status == VKPlayer.STATUS_PLAY ? R.mipmap.ic_pause : R.mipmap.ic_play);
        // Tab indexes follow the add order, 0 to 3, and getList branches on the same numbers
        // through active.
        navigationView.addSpaceItem(new SpaceItem("Моя музыка", R.drawable.ic_music));
        navigationView.addSpaceItem(new SpaceItem("Скачанное", R.drawable.ic_downloads));
        navigationView.addSpaceItem(new SpaceItem("Новое", R.drawable.ic_feed));
        navigationView.addSpaceItem(new SpaceItem("Меню", R.drawable.ic_menu));

        layout.addView(navigationView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM));

        return layout;
    }

    /**
     * Relies on the views built in onViewPage being present; it attaches every listener, sets the
     * first title and starts the first load, which may come from storage.
     */
    @Override
    public void onCreatePage(Bundle args) {
        list.setOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                // Starting a drag hides the keyboard opened by the search field; failures, such as
                // a missing activity, are ignored.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    try {
                        UI.hideKeyboard(getActivity().findViewById(R.id.main_fragments));
                    } catch (Throwable ignored) {
                    }
                }
            }

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    int visibleItemCount = Math.abs(layoutManager.findLastVisibleItemPosition() - firstVisibleItem) + 1;
                    // Loading starts when the last visible row is within 10 of the end. With 50
                    // rows, one of them the marker row, and row 40 visible, offset 49 is
                    // requested. A list of feed posts counts its offset in posts, one header row
                    // each. A load is never started while another task is still running, never
                    // after the list is marked complete, and never while the rows are filtered.
                    if (visibleItemCount > 0 && layoutManager.findLastVisibleItemPosition() >= list.getAdapter().getItemCount() - 10) {
                        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
                            if (!isAllList && !(list.getAdapter() instanceof MainAdapter && ((MainAdapter) list.getAdapter()).isSearch)) {
                                int posts = 0;
                                // A feed list is paged by its number of VKPost items; any other
                                // list by its row count without the ad marker.
                                for (Object item : ((MainAdapter) list.getAdapter()).items) if (item instanceof VKPost) posts++;
                                getList(posts > 0 ? posts : list.getAdapter().getItemCount() - (((MainAdapter) list.getAdapter()).items.contains("ADS") ? 1 : 0), true);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        });

        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // Rows with no item are ignored; every other click is logged with the item's
                    // text and position.
                    final Object item = ((MainAdapter) list.getAdapter()).getItem(position);
                    if (item == null) {
                        return;
                    }
                    Answers.getInstance().logCustom(new CustomEvent("ClickItem")
                            .putCustomAttribute("item", String.valueOf(item))
                            .putCustomAttribute("position", position));
                    if (item instanceof VKAlbum) {
                        final VKAlbum album = (VKAlbum) item;
                        // the on-phone album (6000) needs storage access
                        if (album.id == 6000 && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // When access is missing, the album opens only after it is granted; a
                            // denial shows a toast and opens nothing.
                            PermissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionHelper.PermissionListener() {
                                @Override
                                public void onPermissionResult(boolean granted) {
                                    if (granted) {
                                        open(ListPage.album(album));
                                    } else {
                                        Toast.makeText(getContext(), "Разрешите доступ к файлам", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            open(ListPage.album(album));
                        }
                    } else if (item instanceof VKAudio) {
                        VKAudio audio = (VKAudio) item;
                        // An audio that is not from the phone and has no URL cannot be played
                        // directly, so its action menu opens instead.
                        if (!audio.fromPhone && TextUtils.isEmpty(audio.url)) {
                            menuAudio(audio);
                        } else {
                            // The row shows a loading state only when the player holds this audio
                            // in its default status; either way the adapter's full item list goes
                            // to the player together with the tapped audio.
                            if (VKPlayer.getInstance().getStatus(audio.getItemId()) == VKPlayer.STATUS_DEFAULT) {
                                if (view instanceof AudioItemView) {
                                    ((AudioItemView) view).showLoading();
                                }
                            }
                            VKPlayer.getInstance().setAudios(((MainAdapter) list.getAdapter()).items, audio);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        });

        list.setOnItemLongClickListener(new RecyclerListView.OnItemLongClickListener() {
            @Override
            public boolean onItemClick(View view, int position) {
                // Long clicks are logged for any row, open the audio menu only for audio rows, and
                // are always reported as handled.
                Object item = ((MainAdapter) list.getAdapter()).getItem(position);
                Answers.getInstance().logCustom(new CustomEvent("ClickLongItem")
                        .putCustomAttribute("item", String.valueOf(item))
                        .putCustomAttribute("position", position));
                if (item instanceof VKAudio) {
                    menuAudio((VKAudio) item);
                }
                return true;
            }
        });

        navigationView.setSpaceOnClickListener(new SpaceOnClickListener() {
            @Override
            public void onCentreButtonClick() {
                // With an active audio the button pauses while playing and plays while paused; any
                // other status means the track is still loading. Without an active audio, or on
                // any exception, a toast asks to start music.
                try {
                    VKAudio audio = VKPlayer.getInstance().activeAudio;
                    if (audio != null) {
                        if (VKPlayer.getInstance().status == VKPlayer.STATUS_PLAY) {
                            VKPlayer.getInstance().pause();
                        } else if (VKPlayer.getInstance().status == VKPlayer.STATUS_PAUSE) {
                            VKPlayer.getInstance().play();
                        } else {
                            Toast.makeText(getContext(), "Идет загрузка, подождите", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getContext(), "Включите сначала музыку", Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable ignored) {
                    Toast.makeText(getContext(), "Включите сначала музыку", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onItemClick(int itemIndex, String itemName) {
                // Switching tabs stores the index, retitles the bar, clears the completion flag
                // and loads page 0 with the stored list allowed.
                active = itemIndex;
                bar.setTitle(itemName);
                isAllList = false;
                getList(0, false);
            }

            // Reselecting the current tab does nothing, so it neither reloads nor scrolls.
            @Override
            public void onItemReselected(int itemIndex, String itemName) {

            }
        });

        navigationView.setSpaceOnLongClickListener(new SpaceOnLongClickListener() {
            @Override
            public void onCentreButtonLongClick() {
                // Long-pressing the centre button opens the player only when an active audio
                // exists; otherwise, or on any exception, a toast explains why.
                try {
                    VKAudio audio = VKPlayer.getInstance().activeAudio;
                    if (audio != null) {
                        open(PlayerPage.newInstance());
                    } else {
                        Toast.makeText(getContext(), "Что бы открыть плеер, нужно воспроизвести аудиозапись", Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable ignored) {
                    Toast.makeText(getContext(), "Что бы открыть плеер, нужно воспроизвести аудиозапись", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onItemLongClick(int itemIndex, String itemName) {

            }
        });

        bar.setTitle("Моя музыка");

        // First load: offset 0 without update, so tab 0 shows the stored list when there is one.
        getList(0, false);
    }

    /**
     * Shows pause only while playing; paused and every other status show play.
     */
    private void checkCenterButton() {
        if (VKPlayer.getInstance().status == VKPlayer.STATUS_PLAY) {
            navigationView.changeCenterButtonIcon(R.mipmap.ic_pause);
        } else if (VKPlayer.getInstance().status == VKPlayer.STATUS_PAUSE) {
            navigationView.changeCenterButtonIcon(R.mipmap.ic_play);
        } else {
            navigationView.changeCenterButtonIcon(R.mipmap.ic_play);
        }
    }

    /**
     * Loads one page for the active tab on an AsyncTask and applies it in onPostExecute. An offset
     * of 0 installs a fresh MainAdapter at once, so old rows vanish before the new ones arrive.
     * update set skips the stored list for tabs 0 and 2. The previous task is cancelled with
     * interruption, and its onPostExecute then skips its work because isCancelled is true.
     */
    private void getList(final int offset, final boolean update) {
        if (task != null) {
            task.cancel(true);
        }
        if (offset == 0) {
            isAllList = false;
            list.setAdapter(new MainAdapter());
        }
        task = new AsyncTask<Void, Void, ArrayList>() {
            @Override
            protected void onPostExecute(ArrayList items) {
                super.onPostExecute(items);

                // A cancelled task leaves the list, the spinner and isAllList untouched, so only
                // the newest load changes them.
                if (!isCancelled()) {
                    // One empty page marks the list as complete, which stops scroll paging until
                    // the next first-page load clears the flag again.
                    if (items.size() == 0) {
                        isAllList = true;
                    }
                    refresh.post(new Runnable() {
                        @Override
                        public void run() {
                            refresh.setRefreshing(false);
                        }
                    });
                    // An empty first page swaps in EmptyAdapter; an empty later page keeps the
                    // rows and only sets the completion flag.
                    if (items.size() == 0 && offset == 0) {
                        list.setAdapter(new EmptyAdapter());
                    } else {
                        // Later pages are appended to the adapter already in place, which an
                        // offset-0 call installed.
                        MainAdapter adapter = (MainAdapter) list.getAdapter();
                        adapter.addItems(items);
                    }
                }
            }

            @Override
            protected ArrayList doInBackground(Void[] objects) {
                ArrayList items = new ArrayList();
                // The menu tab is built from eight fixed albums without storage or network; its
                // ids select what each album page shows.
                if (active == 3) {
                    items.add(new VKAlbum("Популярные", -1001));
                    items.add(new VKAlbum("Рекомендации", -1002));
                    items.add(new VKAlbum("Общие чаты", -2000));
                    items.add(new VKAlbum("Друзья", -3001));
                    items.add(new VKAlbum("Группы", -3002));
                    items.add(new VKAlbum("Поиск", 7000));
                    items.add(new VKAlbum("С телефона", 6000));
                    items.add(new VKAlbum("Настройки", 5000));
                } else {
                    JSONArray posts = new JSONArray();
                    switch (active) {
                        case 0:
                            // The stored list is used only on a plain first load; paging and
                            // updates leave posts empty, which sends them to the network below.
                            if (offset == 0 && !update) {
                                posts = VKStorage.getInstance().getList(VKStorage.listName(VKApi.instance().userId));
                            }
                            break;
                        case 1:
                            // Downloaded files are read with getFiles(-1) and unreadable entries
                            // are skipped. Each queued download is then put at the front, which
                            // reverses the queue: queue [a, b] over files [f] gives [b, a, f], and
                            // the active download goes before all of them.
                            posts = VKStorage.getInstance().getFiles(-1);
                            for (int i = 0; i < posts.length(); i++) {
                                try {
                                    items.add(VKAudio.newInstance(posts.getJSONObject(i)));
                                } catch (Throwable ignored) {
                                }
                            }
                            for (VKAudio audio : VKDownloader.audios) {
                                items.add(0, audio);
                            }
                            if (VKDownloader.activeAudio != null) {
                                items.add(0, VKDownloader.activeAudio);
                            }

                            // Returning here skips the network and the ad marker, so this tab
                            // shows exactly what is stored plus the downloads.
                            return items;
                        case 2:
                            if (offset == 0 && !update) {
                                // The spinner is switched on from the UI thread, since this code
                                // runs in the background.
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
                                // Feed posts read from storage under the fixed key "feed".
                                posts = VKStorage.getInstance().getList("feed");
                            }
                            break;
                    }
                    // For tabs 0 and 2, an empty result so far, whether from an empty store,
                    // paging or an update, triggers a network fetch with the spinner on.
                    if (active != 1 && posts.length() == 0) {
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
                        switch (active) {
                            case 0:
                                // First pages are written back to storage, so the next plain first
                                // load can show them without the network.
                                posts = VKApi.instance().getOwnerAudio(VKApi.instance().userId, offset);
                                if (offset == 0) {
                                    VKStorage.getInstance().setList(VKStorage.listName(VKApi.instance().userId), posts);
                                }
                                break;
                            case 2:
                                // The feed is always fetched with 0 as its first argument and only
                                // the offset changes between pages.
                                posts = VKApi.instance().getFeed(0, offset);
                                if (offset == 0) {
                                    VKStorage.getInstance().setList("feed", posts);
                                }
                                break;
                        }
                    }
                    // Each feed post is parsed on its own, unparseable ones are dropped, and
                    // Helper.audiosPosts turns the rest into the rows that are added.
                    if (active == 2) {
                        ArrayList<VKPost> feedPosts = new ArrayList<>();
                        for (int i = 0; i < posts.length(); i++) {
                            try {
                                feedPosts.add(VKPost.parse(posts.getJSONObject(i)));
                            } catch (Throwable ignored) {
                            }
                        }
                        items.addAll(Helper.audiosPosts(feedPosts));
                    } else {
                        // Other tabs sort each object by its keys: one with "artist" becomes an
                        // audio, one with "post_type" a post, and anything else an album; objects
                        // that fail to parse are skipped.
                        for (int i = 0; i < posts.length(); i++) {
                            try {
                                JSONObject obj = posts.getJSONObject(i);
                                if (obj.has("artist")) {
                                    items.add(VKAudio.newInstance(obj));
                                } else if (obj.has("post_type")) {
                                    items.add(VKPost.parse(obj));
                                } else {
                                    items.add(new VKAlbum(obj));
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    // ad slot marker for the adapter
                    if (offset == 0 && items.size() > 8) {
                        items.add(6, "ADS");
                    }
                }
                return items;
            }
        }.execute();
    }

    /**
     * Subscribes to three events while connected; onDisconnectApp removes the same three, so the
     * two calls are meant to be paired.
     */
    @Override
    public void onConnectApp() {
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_AUDIO);
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_COUNT);
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_API);
    }

    @Override
    public void onDisconnectApp() {
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_AUDIO);
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_COUNT);
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_API);
    }

    /**
     * Pages are created through this factory, which takes no arguments.
     */
    public static MainPage newInstance() {
        return new MainPage();
    }

    @Override
    public void onEvent(int id, final Object... args) {
        if (id == AppCenter.UPDATE_AUDIO) {
            UI.post(new Runnable() {
                @Override
                public void run() {
                    // Both player controls, the centre button and the bar item, follow the same
                    // status, with pause shown only while playing.
                    checkCenterButton();
                    if (playerItem != null) {
                        switch (VKPlayer.getInstance().status) {
                            case VKPlayer.STATUS_PLAY:
                                playerItem.setIcon(pauseBarIcon);
                                break;
                            default:
                                playerItem.setIcon(playBarIcon);
                                break;
                        }
                    }
                }
            });
        } else if (id == AppCenter.UPDATE_COUNT) {
            UI.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // args[0] must be an Integer download count; a missing or wrong argument
                        // is swallowed and the badge is left as it was.
                        int count = (Integer) args[0];
                        if (count == 0) {
                            // The badge sits on tab index 1, the downloads tab: a count of 0 hides
                            // it, and any other count shows it with a fixed colour.
                            navigationView.hideBudgeAtIndex(1);
                        } else {
                            navigationView.showBadgeAtIndex(1, count, Color.parseColor("#F44336"));
                        }
                    } catch (Throwable ignored) {

                    }
                }
            });
        } else if (id == AppCenter.UPDATE_API) {
            // Reloads the current tab from offset 0 with update set, bypassing the stored list and
            // replacing the rows with a fresh adapter.
            getList(0, true);
        }
    }
}
