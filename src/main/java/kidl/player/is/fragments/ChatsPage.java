/*
 * Shows a list of chat dialogs fetched through ChatsAPI, or a login button when ChatsAPI reports
 * no session. onViewPage builds the views and stores them in fields, and onCreatePage then uses
 * those fields to choose which view is visible and to wire the click handlers, so it needs
 * onViewPage to have run first. Loading always goes through getDialogs, which keeps at most one
 * running request in the task field. Logging in goes through LoginChats, then setLogin, which ends
 * by loading the first page of dialogs.
 */
package kidl.player.is.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;

import kidl.player.is.ActivityHelper;
import kidl.player.is.Log;
import kidl.player.is.LoginChats;
import kidl.player.is.R;
import kidl.player.is.adapters.DialogsAdapter;
import kidl.player.is.api.ChatsAPI;
import kidl.player.is.api.VKApiParams;
import kidl.player.is.api.chat_model.ChatDialog;
import kidl.player.is.views.ActionBar;
import kidl.player.is.views.RecyclerListView;

import org.json.JSONArray;

public class ChatsPage extends Page {
    private LinearLayoutManager layoutManager;
    private DialogsAdapter adapter;
    private SwipeRefreshLayout refresh;
    private RecyclerListView list;
    private AsyncTask task;
    private ActionBar bar;
    private Button login_chats;

    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {

    }

    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {
        adapter = new DialogsAdapter();
        View view = inflater.inflate(R.layout.chats_page, container, false);
        list = (RecyclerListView) view.findViewById(R.id.list);
        // Item animations, predictive animations and layout animations are all turned off, so a
        // refill of the adapter redraws the rows at once instead of animating each change.
        list.setItemAnimator(null);
        list.setInstantClick(true);
        list.setLayoutAnimation(null);
        list.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refresh.setColorSchemeResources(R.color.colorPrimary);
        // A swipe always reloads from offset 0 with update set to true, while the first load and
        // the load after login pass false.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDialogs(0,true);
            }
        });
        bar = (ActionBar) view.findViewById(R.id.bar);
        login_chats = (Button) view.findViewById(R.id.login_chats);

        bar.setTitle("Общие чаты");
        bar.setNavigationIcon(R.mipmap.ic_back);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The top margin equals the action bar's marginTop, so the refresh layout starts below the
        // bar rather than under it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0,bar.marginTop,0,0);
        refresh.setLayoutParams(params);
        return view;
    }

    @Override
    public void onCreatePage(Bundle args) {
        // Only one of the login button and the refresh layout is visible at a time, and dialogs
        // are requested only when a session already exists.
        if (ChatsAPI.instance().isLogin()) {
            login_chats.setVisibility(View.GONE);
            refresh.setVisibility(View.VISIBLE);
            getDialogs(0, false);
        } else {
            login_chats.setVisibility(View.VISIBLE);
            refresh.setVisibility(View.GONE);
        }

        login_chats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), LoginChats.class);
                ActivityHelper.startActivityForResult(intent , new ActivityHelper.OnResultActivity() {
                    @Override
                    public void onActivityResult(Intent data) {
                        // A result with no data, or with no access_token extra, leaves the page in
                        // its logged-out state.
                        if (data != null && data.hasExtra("access_token")) {
                            ChatsAPI.instance().setLogin(data.getStringExtra("access_token"));
                            setLogin();
                        }
                    }
                });
            }
        });

        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // The position indexes straight into the adapter's items, so the clicked row
                    // opens the ChatPage for the ChatDialog at that index.
                    ChatDialog chatDialog = adapter.items.get(position);
                    open(ChatPage.newInstance(chatDialog.id, chatDialog.title));
                } catch (Throwable e) { }
            }
        });
    }

    /**
     * Fetches one page of dialogs starting at offset, in the background, and hands them to the
     * adapter together with the update flag.
     */
    private void getDialogs(final int offset, final boolean update) {
        // Cancelling the previous task stops a slower, older request from delivering its list
        // after a newer one, because AsyncTask skips onPostExecute for a cancelled task.
        if (task != null) task.cancel(true);
        // Posting the call queues it on the view's message queue, so the spinner starts even if
        // the layout has not been measured yet.
        refresh.post(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(true);
            }
        });
        task = new AsyncTask<Void, Void, ArrayList<ChatDialog>>() {
            @Override
            public void onPostExecute(ArrayList<ChatDialog> items) {
                super.onPostExecute(items);
                adapter.addItems(items, update);
                refresh.post(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(false);
                    }
                });
            }

            @Override
            protected ArrayList<ChatDialog> doInBackground(Void... voids) {
                ArrayList<ChatDialog> items = new ArrayList<>();
                VKApiParams params = new VKApiParams("getDialogs");
                params.put("offset", offset);
                JSONArray array = ChatsAPI.instance().list(params);
                // A dialog that fails to parse is logged and skipped, so the returned list can
                // hold fewer items than the array; for example, three entries with one bad one
                // give two dialogs.
                for (int i = 0; i < array.length(); i++) {
                    try {
                        items.add(new ChatDialog(array.getJSONObject(i)));
                    } catch (Throwable e) {
                        Log.e("ErrorParse", String.valueOf(e));
                    }
                }
                return items;
            }
        }.execute();
    }

    /**
     * Changes the button text while ChatsAPI.setMeInfo runs off the main thread, then shows the
     * list and loads its first page once that call completes.
     */
    private void setLogin() {
        login_chats.setText("Загрузка...");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return ChatsAPI.instance().setMeInfo();
            }

            @Override
            public void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                login_chats.setVisibility(View.GONE);
                refresh.setVisibility(View.VISIBLE);
                getDialogs(0, false);
            }
        }.execute();
    }

    public static ChatsPage newInstance() {
        return new ChatsPage();
    }
}
