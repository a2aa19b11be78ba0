/*
 * Runs an audio search screen: an action bar holding a search view sits above a pull-to-refresh
 * list. Submitting a query stores it in q and calls getList(0), which cancels any running request,
 * starts a fresh adapter and fetches a page of up to 100 "audio.search" results in an AsyncTask;
 * results are appended on the main thread. Scrolling near the end calls getList with the current
 * item count as offset, until an empty page sets isAllList. Tapping a row plays it or opens its
 * menu. AppCenter events reload the search (UPDATE_API) or redraw rows (UPDATE_AUDIO).
 */
package kidl.player.is.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import kidl.player.is.AppCenter;
import kidl.player.is.Helper;
import kidl.player.is.R;
import kidl.player.is.UI;
import kidl.player.is.adapters.EmptyAdapter;
import kidl.player.is.adapters.MainAdapter;
import kidl.player.is.api.VKApi;
import kidl.player.is.api.VKApiParams;
import kidl.player.is.api.VKPlayer;
import kidl.player.is.api.models.VKAudio;
import kidl.player.is.views.ActionBar;
import kidl.player.is.views.AudioItemView;
import kidl.player.is.views.RecyclerListView;

import org.json.JSONArray;

public class SearchPage extends Page implements AppCenter.AppListener {

    private ActionBar bar;
    private SearchView searchView;
    private SwipeRefreshLayout refresh;
    /**
     * Current query; while it is empty, getList does nothing.
     */
    private String q;
    private MainAdapter mainAdapter;
    private LinearLayoutManager layoutManager;
    private RecyclerListView list;
    /**
     * Last request started; getList uses it to cancel the previous request, and the scroll
     * listener uses it to block paging while a request is still running.
     */
    private AsyncTask task;
    /**
     * Set when a page comes back empty, which stops scroll paging; only a new getList(0) clears
     * it.
     */
    private boolean isAllList;

    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {
        // Reset each time the view is built, so a rebuilt page starts with no query and paging
        // enabled.
        q = "";
        isAllList = false;
        searchView = null;

        FrameLayout layout = new FrameLayout(getContext());
        bar = new ActionBar(getContext());
        bar.setNavigationIcon(R.mipmap.ic_back);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Any failure while looking up the search view's internal parts silently skips the rest of
        // this setup, so searchView may stay null; later code checks for null before using it.
        try {
            bar.inflateMenu(R.menu.search);
            searchView = (SearchView) bar.getMenu().findItem(R.id.action_search).getActionView();
            ImageView closeButton = ((ImageView) searchView.findViewById(R.id.search_close_btn));
            closeButton.setImageResource(R.mipmap.ic_close);
            ImageView searchButton = ((ImageView) searchView.findViewById(R.id.search_button));
            searchButton.setImageResource(R.mipmap.ic_search);

            SearchView.SearchAutoComplete queryTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            queryTextView.setTextColor(Color.WHITE);
            queryTextView.setHintTextColor(0x80FFFFFF);
            queryTextView.setHint("Поиск");
            UI.setCursorDrawableColor(queryTextView, Color.WHITE);
            queryTextView.setPadding(UI.dp(12), 0, 0, 0);

            View searchPlate = searchView.findViewById(R.id.search_plate);
            searchPlate.setBackgroundColor(Color.TRANSPARENT);

            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchView.requestFocus();
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Closing the search field leaves the whole page, not just the field.
                    finish();
                    searchView.onActionViewCollapsed();
                    searchView.clearFocus();
                    return true;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Only submission starts a search; typing alone loads nothing.
                    q = query;
                    getList(0);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return true;
                }
            });
            searchView.onActionViewExpanded();
        } catch (Throwable ignore) {

        }

        // The bar sits on top, and the list below is pushed down by bar.marginTop.
        layout.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));

        refresh = new SwipeRefreshLayout(getContext());
        refresh.setColorSchemeResources(R.color.colorPrimary);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the current query from the first page.
                getList(0);
            }
        });
        list = new RecyclerListView(getContext());
        list.setItemAnimator(null);
        list.setInstantClick(true);
        list.setLayoutAnimation(null);
        list.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The keyboard is hidden as soon as the user starts dragging the list.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    try {
                        UI.hideKeyboard(getActivity().findViewById(R.id.main_fragments));
                    } catch (Throwable ignore) {

                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    // Example: first visible 5, last visible 14 gives 10 visible items.
                    int visibleItemCount = Math.abs(layoutManager.findLastVisibleItemPosition() - firstVisibleItemPosition) + 1;
                    int count = recyclerView.getAdapter().getItemCount();
                    // load the next page when within 10 items of the end and no request is running
                    if (!isAllList
                            && visibleItemCount > 0
                            && (task == null || task.getStatus() == AsyncTask.Status.FINISHED)
                            && layoutManager.findLastVisibleItemPosition() >= list.getAdapter().getItemCount() - 10) {
                        // The offset is the number of rows already shown. Example: after a first
                        // page of 100 rows, once row 90 is visible, the next request asks for
                        // offset 100.
                        getList(count);
                    }
                } catch (Throwable ignore) {

                }
            }
        });
        layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        mainAdapter = new MainAdapter();
        list.setAdapter(mainAdapter);
        refresh.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The bar's top margin pushes the list below the bar.
        params.setMargins(0, bar.marginTop, 0, 0);
        layout.addView(refresh, params);
        return layout;
    }

    /**
     * Loads one page of results for q at the given offset; offset 0 starts a new result list, any
     * other offset appends to the current one.
     */
    private void getList(final int offset) {
        if (!TextUtils.isEmpty(q)) {
            // Cancelling the previous request keeps late results from an old query or offset out
            // of the list, because onPostExecute drops cancelled results.
            if (task != null) task.cancel(true);
            if (offset == 0) {
                isAllList = false;
                mainAdapter = new MainAdapter();
                list.setAdapter(mainAdapter);
            }
            // The spinner is switched on through post, so it runs from the view's message queue
            // rather than in the middle of this call.
            refresh.post(new Runnable() {
                @Override
                public void run() {
                    refresh.setRefreshing(true);
                }
            });
            task = new AsyncTask<Void, Void, ArrayList>() {
                @Override
                public void onPostExecute(ArrayList items) {
                    super.onPostExecute(items);
                    if (!isCancelled()) {
                        // An empty page means there is nothing further to page through.
                        if (items.size() == 0) {
                            isAllList = true;
                        }
                        refresh.post(new Runnable() {
                            @Override
                            public void run() {
                                refresh.setRefreshing(false);
                                if (searchView != null) UI.hideKeyboard(searchView);
                            }
                        });
                        // An empty first page shows EmptyAdapter instead of an empty list. A null
                        // mainAdapter records that this adapter is not the one on screen.
                        if (offset == 0 && items.size() == 0) {
                            list.setAdapter(new EmptyAdapter());
                            mainAdapter = null;
                        } else {
                            if(mainAdapter == null) mainAdapter = new MainAdapter();
                            mainAdapter.addItems(items);
                        }
                    }
                }

                @Override
                protected ArrayList doInBackground(Void[] voids) {
                    ArrayList objects = new ArrayList();
                    VKApiParams params = new VKApiParams("audio.search");
                    params.put("q", q);
                    params.put("count", 100);
                    params.put("offset", offset);
                    JSONArray array = VKApi.instance().list(params);
                    // Entries that fail to parse are skipped, so a page can hold fewer than 100
                    // items; a page where every entry fails counts as empty and ends paging.
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            objects.add(VKAudio.newInstance(array.getJSONObject(i)));
                        } catch (Throwable ignore) {

                        }
                    }
                    return objects;
                }
            }.execute();
        }
    }

    @Override
    public void onCreatePage(Bundle bundle) {
        // The bundle is expected to be non-null; newInstance always supplies one.
        if (bundle.containsKey("q")) {
            q = bundle.getString("q");
            try {
                // Submitting through setQuery can already start a load through the submit
                // listener; the getList(0) below then cancels it and starts again.
                searchView.setQuery(q, true);
                // After a 270 ms delay, the keyboard is hidden, but only if a search view exists
                // and a query is set.
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        if (searchView != null && !TextUtils.isEmpty(q)) {
                            UI.hideKeyboard(searchView);
                        }
                    }
                }, 270);
            } catch (Throwable ignore) {

            }
            getList(0);
        }

        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Ads are shown on every tap, before the tap is handled.
                Helper.showAds();
                try {
                    // When EmptyAdapter is on screen, this cast throws and the tap is ignored by
                    // the catch.
                    ArrayList items = ((MainAdapter) list.getAdapter()).items;
                    Object item = items.get(position);
                    if (item instanceof VKAudio) {
                        VKAudio itemAudio = (VKAudio) item;
                        // A track is playable if it comes from the phone or has a non-empty URL;
                        // any other track opens its menu instead.
                        if (itemAudio.fromPhone|| !TextUtils.isEmpty(itemAudio.url)) {
                            // The loading indicator is shown only when the player reports the
                            // default status for this item.
                            if(VKPlayer.getInstance().getStatus(itemAudio.getItemId()) == VKPlayer.STATUS_DEFAULT && v instanceof AudioItemView){
                                ((AudioItemView)v).showLoading();
                            }
                            // The player gets the whole result list, with the tapped track as its
                            // starting point.
                            VKPlayer.getInstance().setAudios(items, itemAudio);
                        } else {
                            menuAudio(itemAudio);
                        }
                    }
                } catch (Throwable ignore) {

                }
            }
        });
        list.setOnItemLongClickListener(new RecyclerListView.OnItemLongClickListener() {
            @Override
            public boolean onItemClick(View v, int position) {
                try {
                    ArrayList items = ((MainAdapter) list.getAdapter()).items;
                    Object item = items.get(position);
                    if (item instanceof VKAudio) {
                        menuAudio((VKAudio) item);
                    }
                } catch (Throwable ignore) {

                }
                // A long press is always reported as handled, even when the row is not an audio
                // item.
                return true;
            }
        });
    }

    @Override
    public void onConnectApp() {
        // Observers are registered here and removed in onDisconnectApp; the two calls must stay
        // paired.
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_AUDIO);
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_API);
    }

    @Override
    public void onDisconnectApp() {
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_AUDIO);
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_API);
    }

    public static SearchPage newInstance(String q) {
        Bundle bundle = new Bundle();
        bundle.putString("q", q);
        SearchPage searchPage = new SearchPage();
        searchPage.setArguments(bundle);
        return searchPage;
    }

    @Override
    public void onEvent(int id, Object... arg) {
        if (id == AppCenter.UPDATE_API) {
            // An API update reruns the current query from the first page; with an empty q, nothing
            // happens.
            getList(0);
        } else if (id == AppCenter.UPDATE_AUDIO) {
            // Rows are redrawn on the UI thread, because the event may arrive from another thread.
            UI.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        list.getAdapter().notifyDataSetChanged();
                    } catch (Throwable ignore) {

                    }
                }
            });
        }
    }
}
