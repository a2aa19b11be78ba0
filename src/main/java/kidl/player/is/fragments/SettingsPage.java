/*
 * Shows a settings list under an action bar. Each row click is handled by its position: row 0
 * picks a download folder (asking for storage permission first if needed), row 1 clears the login
 * and sends INIT_ALL, row 2 opens the app's store page, and rows 3 and 4 flip the show-size and
 * swipe-back settings. An UPDATE_LIST event redraws every row.
 */
package kidl.player.is.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import kidl.player.is.ActivityHelper;
import kidl.player.is.AppCenter;
import kidl.player.is.AppSettings;
import kidl.player.is.Application;
import kidl.player.is.DirActivity;
import kidl.player.is.PermissionHelper;
import kidl.player.is.R;
import kidl.player.is.adapters.SettingsAdapter;
import kidl.player.is.api.VKApi;
import kidl.player.is.views.ActionBar;
import kidl.player.is.views.RecyclerListView;

public class SettingsPage extends Page implements AppCenter.AppListener {

    private ActionBar bar;
    private RecyclerListView list;

    /**
     * Builds the bar and list; onCreatePage uses both, so it must run after this method.
     */
    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {
        FrameLayout layout = new FrameLayout(getContext());
        bar = new ActionBar(getContext());
        layout.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));

        list = new RecyclerListView(getContext());
        list.setItemAnimator(null);
        list.setInstantClick(true);
        list.setLayoutAnimation(null);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(linearLayoutManager);
        list.setAdapter(new SettingsAdapter());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, bar.marginTop, 0, 0);
        layout.addView(list, params);

        return layout;
    }

    @Override
    public void onCreatePage(Bundle bundle) {
        bar.setNavigationIcon(R.mipmap.ic_back);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bar.setTitle("Настройки");

        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // These position numbers must match the row order in SettingsAdapter; reordering
                // rows there means changing these cases.
                switch (position) {
                    case 0:
                        selectFolder();
                        break;
                    case 1:
                        // Setting an empty login followed by INIT_ALL asks the rest of the app to
                        // reinitialise without a signed-in user.
                        VKApi.instance().setLogin("", 0);
                        AppCenter.getInstance().sendEvent(AppCenter.INIT_ALL);
                        break;
                    case 2:
                        String appPackageName = Application.context.getPackageName();
                        try {
                            // If no app handles the market link, startActivity throws, and the web
                            // store address is opened instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (Throwable e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        Toast.makeText(getContext(), "Спасибо золодце! :))", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        // Each toggle flips the stored value and redraws only the clicked row.
                        AppSettings.instance().setShowSize(!AppSettings.instance().showSize);
                        list.getAdapter().notifyItemChanged(position);
                        break;
                    case 4:
                        AppSettings.instance().setSwipeBack(!AppSettings.instance().swipeBack);
                        list.getAdapter().notifyItemChanged(position);
                }
            }
        });
    }

    /**
     * If write permission is already granted, opens DirActivity and redraws all rows when it
     * returns. Otherwise it asks for permission; once granted, it calls itself again, this time
     * taking the granted branch.
     */
    private void selectFolder() {
        if (ContextCompat.checkSelfPermission(Application.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            ActivityHelper.startActivityForResult(new Intent(getContext(), DirActivity.class), new ActivityHelper.OnResultActivity() {
                @Override
                public void onActivityResult(Intent data) {
                    list.getAdapter().notifyDataSetChanged();
                }
            });
        } else {
            PermissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionHelper.PermissionListener() {
                @Override
                public void onPermissionResult(boolean granted) {
                    if (granted) {
                        selectFolder();
                        // Redraws immediately after the permission grant, in addition to the
                        // redraw that comes when the folder activity returns.
                        list.getAdapter().notifyDataSetChanged();
                    } else {
                        Toast.makeText(getContext(), "Разрешите доступ", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public void onConnectApp() {
        // Registered here and removed in onDisconnectApp; the two calls must stay paired.
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_LIST);
    }

    @Override
    public void onDisconnectApp() {
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_LIST);
    }


    public static SettingsPage newInstance() {
        return new SettingsPage();
    }

    @Override
    public void onEvent(int id, Object... arg) {
        if (id == AppCenter.UPDATE_LIST) {
            // If the list or its adapter is not set yet, the exception is swallowed and the event
            // is dropped.
            try {
                list.getAdapter().notifyDataSetChanged();
            } catch (Throwable ignore) {

            }
        }
    }
}
