/*
 * Hosts every page of the player as a fragment in one container that sits above an ad banner, and
 * handles app-wide events that arrive through AppCenter. onCreate builds the layout, loads the
 * ads, calls init to install the main page or the login page as the root, and registers for nine
 * event types that onDestroy removes again. onShowPage adds later pages on top of the root with
 * back stack entries, and when a pop leaves the stack empty the activity finishes. Adding or
 * deleting audio, wall posts, messages and loading share targets run as AsyncTasks that share the
 * single task field, so starting one cancels the one before. A request that gets a captcha reply
 * loops through onCaptchaDialog and is sent again with the answer.
 */
package kidl.player.is;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import kidl.player.is.adapters.FriendsAdapter;
import kidl.player.is.api.VKApi;
import kidl.player.is.api.VKApiParams;
import kidl.player.is.api.VKDownloader;
import kidl.player.is.api.VKStorage;
import kidl.player.is.api.models.VKAudio;
import kidl.player.is.api.models.VKOwner;
import kidl.player.is.fragments.AudioTextPage;
import kidl.player.is.fragments.ListPage;
import kidl.player.is.fragments.LoginPage;
import kidl.player.is.fragments.MainPage;
import kidl.player.is.fragments.NewAppPage;
import kidl.player.is.fragments.Page;
import kidl.player.is.fragments.PageListeners;
import kidl.player.is.fragments.PlayerPage;
import kidl.player.is.fragments.SearchPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PageListeners so pages can ask it to show or finish pages, open the audio menu or
 * show a captcha. Implements AppCenter.AppListener so posted events reach onEvent.
 */
public class BaseActivity extends Activity implements PageListeners, AppCenter.AppListener {

    /**
     * The one background request in flight. audioFun, shareAudio, sendPost and the peer form of
     * sendMsg each cancel it before replacing it, so only the latest of them delivers a result.
     */
    private AsyncTask task;
    public static final boolean showADS = true;

    /**
     * RESULT_CALLBACK tags activities started for an ActivityHelper callback, and it is the only
     * request code onActivityResult acts on.
     */
    public static final int RESULT_LOGIN = 1, RESULT_CALLBACK = 2;

    /**
     * Full-screen ad that showAds displays once it has loaded. Its listener requests a fresh ad
     * each time one is closed, so another can be ready for the next SHOW_ADS event.
     */
    InterstitialAd mInterstitialAd;
    /**
     * Single pending permission callback. A REQUEST_PERMISSION event sets it and
     * onRequestPermissionsResult clears it after one delivery, so a newer request replaces an
     * older unanswered one.
     */
    private PermissionHelper.PermissionListener permissionListener;
    /**
     * Single pending activity-result callback. A START_ACTIVITY event sets it and onActivityResult
     * clears it after one delivery.
     */
    private ActivityHelper.OnResultActivity activityHelper;
    /**
     * The audio menu or re-download dialog currently shown. It is kept so the next one can dismiss
     * it first and so the button handlers can close it.
     */
    private AlertDialog alertDialog;

    static final String SKU_ADS_DISABLE = "4636149231166940130";
    private static final String TAG = "AppPayLog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // Starts with no background task and no pending callbacks.
        task = null;
        permissionListener = null;
        activityHelper = null;

        // The layout is built in code: a vertical column with the fragment container on top and
        // the banner below it.
        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);

        FrameLayout root = new FrameLayout(this);
        root.setId(R.id.main_fragments);
        // Height MATCH_PARENT with weight 1 lets the fragment container take all the space the
        // banner, which wraps its height (WRAP_CONTENT), leaves over.
        main.addView(root, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // The banner loads at once with a default request, and its unit id comes from a string
        // resource.
        final AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getString(R.string.ads_banner));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setBackgroundColor(0xff888888);
        main.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(main);

        // Create an ad.
        mInterstitialAd = new InterstitialAd(BaseActivity.this);
        // The interstitial takes its unit id from a different string resource than the banner.
        mInterstitialAd.setAdUnitId(getString(R.string.ads_page));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(interstitialRequest);
        requestNewInterstitial();


        // From Lollipop on, reads the platform status bar height into UI.statusBarHeight.
        // getIdentifier returns 0 when the dimension is missing, and the shared value is then left
        // as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                UI.statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        // Runs on every back stack change. When the count reaches 0 the activity finishes, even
        // though the root page from init is still in the container, because init never puts that
        // page on the stack.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int size = getFragmentManager().getBackStackEntryCount();
                if (size == 0)
                    finish();
            }
        });

        // The root page is installed before the observers are registered. An INIT_ALL event later
        // runs the same setup again.
        init();
        // Each event type is registered on its own. onDestroy removes the same nine, so a new type
        // added here needs a matching removal there.
        AppCenter.getInstance().addObserver(this, AppCenter.REQUEST_PERMISSION);
        AppCenter.getInstance().addObserver(this, AppCenter.OPEN_PAGE);
        AppCenter.getInstance().addObserver(this, AppCenter.START_ACTIVITY);
        AppCenter.getInstance().addObserver(this, AppCenter.DOWNLOAD_NOW);
        AppCenter.getInstance().addObserver(this, AppCenter.INIT_ALL);
        AppCenter.getInstance().addObserver(this, AppCenter.SHARE_AUDIO);
        AppCenter.getInstance().addObserver(this, AppCenter.BUY_ADS);
        AppCenter.getInstance().addObserver(this, AppCenter.AUDIO_FUN);
        AppCenter.getInstance().addObserver(this, AppCenter.SHOW_ADS);

        // A launch intent with this action opens the player page above the root, but only for a
        // logged-in user. The action is checked for null first.
        if (VKApi.instance().isLogin() && getIntent() != null && getIntent().getAction() != null)
            if (String.valueOf(getIntent().getAction()).equals("kidl.player.is.player.open"))
                onShowPage(PlayerPage.newInstance());

        // Logs each signing certificate fingerprint of this package. When fps is null, nothing is
        // logged.
        String[] fps = Helper.getCertificateFingerprint(this, getPackageName());
        if (fps != null) for (String fp : fps)
            Log.e("Fingerprint", String.valueOf(fp));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes every type added in onCreate so AppCenter stops delivering events to a destroyed
        // activity.
        AppCenter.getInstance().removeObserver(this, AppCenter.REQUEST_PERMISSION);
        AppCenter.getInstance().removeObserver(this, AppCenter.OPEN_PAGE);
        AppCenter.getInstance().removeObserver(this, AppCenter.START_ACTIVITY);
        AppCenter.getInstance().removeObserver(this, AppCenter.DOWNLOAD_NOW);
        AppCenter.getInstance().removeObserver(this, AppCenter.INIT_ALL);
        AppCenter.getInstance().removeObserver(this, AppCenter.SHARE_AUDIO);
        AppCenter.getInstance().removeObserver(this, AppCenter.BUY_ADS);
        AppCenter.getInstance().removeObserver(this, AppCenter.AUDIO_FUN);
        AppCenter.getInstance().removeObserver(this, AppCenter.SHOW_ADS);
    }

    @Override
    public void init() {
        try {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.main_fragments);
            if (fragment != null)
                getFragmentManager().beginTransaction().remove(fragment).commit();

            // commitAllowingStateLoss lets the replace go through even after the activity state
            // has been saved. The change may then be lost on restore.
            getFragmentManager().beginTransaction().replace(R.id.main_fragments, VKApi.instance().isLogin() ? MainPage.newInstance() : LoginPage.newInstance()).commitAllowingStateLoss();

            // go_play defaults to true and is set to false before the dialog is built. The
            // non-cancelable prompt therefore shows once, whether or not the button is tapped,
            // unless the setting is reset.
            if (VKApi.instance().isLogin() && AppSettings.instance().getBoolean("go_play", true)) {
                AppSettings.instance().setBoolean("go_play", false);
                AlertDialog.Builder alert = new AlertDialog.Builder(BaseActivity.this);
                alert.setTitle("Привет");
                alert.setMessage("Зайди в Google Play и поставь пожалуйста оценку 5 приложению, ты так очень мне поможешь ;-)");
                alert.setCancelable(false);
                alert.setPositiveButton("Хорошо", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String packageName = getPackageName();
                        // The market: scheme needs a store app to handle it. If starting that
                        // intent throws, the same details page opens through the web URL instead.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + packageName)));
                        } catch (Throwable ignored) {
                            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                        }
                        Toast.makeText(BaseActivity.this, "Уии, спасибо, люблю тебя <3", Toast.LENGTH_LONG).show();
                    }
                }).show();
            }

            // Show the new app page if the server reports one
            if (VKApi.instance().isLogin())
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String new_app = VKApi.instance().send(new VKApiParams("execute.start")).getString("new_app");
                            if (!TextUtils.isEmpty(new_app))
                                UI.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        getFragmentManager().beginTransaction().replace(R.id.main_fragments, NewAppPage.newInstance(new_app)).commitAllowingStateLoss();
                                    }
                                });
                        } catch (Throwable ignored) {
                        }
                    }
                }).start();
        } catch (Throwable t) {
            // If any step of setup throws, a fresh BaseActivity is started from the application
            // context. FLAG_ACTIVITY_NEW_TASK is needed when starting from a context that is not
            // an activity.
            Application.context.startActivity(new Intent(Application.context, BaseActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for RESULT_CALLBACK reach the stored helper, and it is cleared after one
        // call so it cannot fire twice. data may be null when the launched activity returns no
        // intent.
        if (requestCode == RESULT_CALLBACK) {
            if (this.activityHelper != null) {
                this.activityHelper.onActivityResult(data);
                this.activityHelper = null;
            }
        }
    }

    @Override
    public void onShowPage(Page page) {
        // Each page shown first triggers Helper.showAds and hides the keyboard. The page is then
        // added on top of the current one rather than replacing it, and recorded on the back stack
        // under its class name.
        Helper.showAds();
        UI.hideKeyboard(findViewById(R.id.main_fragments));
        getFragmentManager().beginTransaction().add(R.id.main_fragments, page).addToBackStack(page.getClass().getName()).commitAllowingStateLoss();
    }

    @Override
    public void onFinishPage(Page page) {
        // Removes the page with a plain transaction, not a back stack pop. Any exception from
        // hiding the keyboard or removing the page is swallowed.
        Helper.showAds();
        try {
            UI.hideKeyboard(findViewById(R.id.main_fragments));
            getFragmentManager().beginTransaction().remove(page).commitAllowingStateLoss();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Adds another owner's audio to the user's list, or deletes it when the owner is the current
     * user. The same ownerId check picks audio.add or audio.delete in doInBackground.
     * Application.addIds keeps keys such as audio5_12 (owner 5, audio 12), so adding the same
     * track again in this process is refused without a request. A captcha answer calls this method
     * again with sid and key filled in.
     */
    private void audioFun(final int ownerId, final int id, final String sid, final String key) {
        if (Application.addIds.indexOf("audio" + ownerId + "_" + id) != -1) {
            Toast.makeText(this, "Эта песня уже добавлена", Toast.LENGTH_SHORT).show();
        } else {
            // The non-cancelable spinner blocks the screen until onPostExecute or onCancelled
            // dismisses it.
            final ProgressDialog progressDialog = new ProgressDialog(BaseActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Загрузка...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            // A cancelled task reports to onCancelled instead of onPostExecute, which only
            // dismisses that task's dialog.
            if (task != null)
                task.cancel(true);
            task = new AsyncTask<Void, Void, JSONObject>() {

                @Override
                public void onPostExecute(final JSONObject result) {
                    super.onPostExecute(result);
                    if (!isCancelled()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Throwable ignored) {
                        }
                        try {
                            if (result == null) {
                                Toast.makeText(BaseActivity.this, "Не удалось выполнить действие.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // A reply that carries both captcha fields means the API wants a
                            // captcha. The answer retries the whole call through audioFun.
                            if (result.has("captcha_sid") && result.has("captcha_img")) {
                                onCaptchaDialog(result.getString("captcha_sid"), result.getString("captcha_img"), new OnVKCaptchaListener() {
                                    @Override
                                    public void onVKCaptcha(String sid, String key) {
                                        audioFun(ownerId, id, sid, key);
                                    }
                                });
                            } else {
                                // Only adds are recorded in addIds. For the user's own audio the
                                // call was a delete, and the toast says which of the two happened.
                                if (ownerId != VKApi.instance().userId) Application.addIds.add("audio" + ownerId + "_" + id);
                                Toast.makeText(BaseActivity.this, ownerId == VKApi.instance().userId ? "Удалено" : "Добавлено", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Throwable t) {
                            Toast.makeText(BaseActivity.this, "Не удалось выполнить действие.", Toast.LENGTH_SHORT).show();
                        }
                        // Sent after every non-null result, including a captcha reply and a parse
                        // failure. A null result returns early and skips it.
                        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_API);
                    }
                }

                @Override
                protected void onCancelled() {
                    progressDialog.dismiss();
                }

                @Override
                protected JSONObject doInBackground(Void... voids) {
                    VKApiParams apiParams = new VKApiParams(ownerId == VKApi.instance().userId ? "audio.delete" : "audio.add");
                    apiParams.put("audio_id", id);
                    apiParams.put("owner_id", ownerId);
                    if (!TextUtils.isEmpty(sid) && !TextUtils.isEmpty(key)) {
                        apiParams.put("captcha_sid", sid);
                        apiParams.put("captcha_key", key);
                    }
                    JSONObject res = VKApi.instance().send(apiParams);
                    // After every request, successful or not, stores an empty array as the current
                    // user's cached list.
                    VKStorage.getInstance().setList(VKStorage.listName(VKApi.instance().userId), new JSONArray());
                    return res;
                }
            }.execute();
        }
    }

    /**
     * Shows a menu for one track. Tracks with neither a file nor a url get only an explanatory
     * dialog. The position of each label in the items array is its case number in the switch, so
     * reordering one means reordering the other.
     */
    @Override
    public void menuAudio(final VKAudio audio) {
        // Dismisses any dialog still open, so only one dialog tracked by alertDialog is on screen
        // at a time.
        if (alertDialog != null) {
            try {
                alertDialog.dismiss();
                alertDialog = null;
            } catch (Throwable ignored) {
            }
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(BaseActivity.this);
        if (TextUtils.isEmpty(audio.file) && TextUtils.isEmpty(audio.url)) {
            alert.setTitle("Аудио недоступно");
            alert.setMessage("Аудио изъято по требованию правообладателя. Прослушивание доступно только на сайте, или в официальном приложении ВК.");
            alert.setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    alertDialog.dismiss();
                }
            });
        } else {
            // Helper.truncate shortens the "artist - title" heading to 40 characters.
            alert.setTitle(Helper.truncate(audio.artist + " - " + audio.title, 40));
            // The first label depends on ownership. The fifth label offers a download only when
            // there is no stored local file and the audio has no file path; otherwise it offers to
            // delete the mp3.
            alert.setItems(new String[]{
                            audio.owner_id == VKApi.instance().userId ? "Удалить" : "Добавить себе",
                            "Искать: " + audio.artist,
                            "Поделиться",
                            "Найти похожие",
                            Application.getFile(audio.getItemId()) == null && TextUtils.isEmpty(audio.file) ? "Скачать" : "Удалить mp3 файл",
                            "Текст песни"
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case 0:
                                    // This case is reached only when file or url is non-empty.
                                    // With no url, only a local file exists, so the track is
                                    // reported as already added instead of calling audioFun.
                                    if (TextUtils.isEmpty(audio.url)) {
                                        Toast.makeText(BaseActivity.this, "Эта музыка уже добавлена", Toast.LENGTH_SHORT).show();
                                    } else {
                                        audioFun(audio.owner_id, audio.id, null, null);
                                    }
                                    break;
                                case 1:
                                    onShowPage(SearchPage.newInstance(audio.artist));
                                    break;
                                case 2:
                                    shareAudio(audio.owner_id, audio.id);
                                    break;
                                case 3:
                                    onShowPage(ListPage.similar(audio));
                                    break;
                                case 4:
                                    // Acts only when the downloader reports STATUS_DEFAULT for
                                    // this id: a stored file is deleted, otherwise the track is
                                    // queued. Any other status only shows a toast saying the track
                                    // is downloading.
                                    if (VKDownloader.getStatus(audio.getItemId()) == VKDownloader.STATUS_DEFAULT) {
                                        VKAudio file = Application.getFile(audio.getItemId());
                                        if (file != null) {
                                            VKStorage.getInstance().deleteFile(file);
                                        } else {
                                            VKDownloader.add(audio);
                                        }
                                    } else {
                                        Toast.makeText(BaseActivity.this, "Музыка скачивается", Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                case 5:
                                    onShowPage(AudioTextPage.newInstance(audio.lyrics_id));
                                    break;
                            }
                        }
                    });
        }
        alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Opens a bottom sheet grid of share targets. It starts with a single VKOwner(2) entry, and a
     * background task then swaps in the user's dialogs with that entry at index 0. Tapping an item
     * asks for text through Helper.getMsg. A row id of 2 sends a wall post through sendPost, and
     * any other row id is cast to int and used as peer_id in sendMsg.
     */
    private void shareAudio(final int owner, final int id) {
        final Dialog dialog = new Dialog(BaseActivity.this, R.style.AppTheme_MenuTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.share_layout, null, false);
        final GridView gridView = (GridView) view.findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long rowId) {
                Helper.getMsg(BaseActivity.this, new Helper.OnTextSend() {
                    @Override
                    public void onSendText(String text) {
                        if (rowId == 2) {
                            sendPost("audio" + owner + "_" + id, null, null, String.valueOf(text));
                        } else {
                            sendMsg("audio" + owner + "_" + id, (int) rowId, null, null, String.valueOf(text));
                        }
                    }
                });
                // The sheet closes as soon as the text prompt opens. The send happens later, from
                // the prompt callback.
                dialog.dismiss();
            }
        });

        ArrayList<VKOwner> items = new ArrayList<>();
        items.add(new VKOwner(2));
        gridView.setAdapter(new FriendsAdapter(items));

        // This shares the task slot with the send methods. Loading dialogs cancels any running
        // add, post or message, and a later send cancels this load.
        if (task != null)
            task.cancel(true);
        task = new AsyncTask<Void, Void, ArrayList<VKOwner>>() {

            @Override
            public void onPostExecute(ArrayList<VKOwner> items) {
                super.onPostExecute(items);

                // A cancelled load leaves the single-entry placeholder adapter in place.
                if (!isCancelled())
                    gridView.setAdapter(new FriendsAdapter(items));
            }

            @Override
            protected ArrayList<VKOwner> doInBackground(Void... voids) {
                ArrayList<VKOwner> items = VKApi.instance().getDialogs();
                // Putting the fixed entry at index 0 keeps it first after the real dialogs arrive.
                items.add(0, new VKOwner(2));
                return items;
            }
        }.execute();

        dialog.setContentView(view);
        // Full width, wrapped height and bottom gravity make the dialog sit along the bottom edge
        // of the screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked: every result goes to the one pending listener, which is
        // then cleared. Only the first grant result decides, and an empty grantResults array
        // counts as denied.
        if (permissionListener != null) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionListener.onPermissionResult(true);
            } else {
                permissionListener.onPermissionResult(false);
            }
            permissionListener = null;
        }
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack, or when the top fragment is the main or login root, the
        // default back handling runs. Otherwise the top page is asked to finish itself.
        if (getFragmentManager().getBackStackEntryCount() == 0)
            super.onBackPressed();
        else {
            Page page = (Page) getFragmentManager().findFragmentById(R.id.main_fragments);
            if (page instanceof MainPage || page instanceof LoginPage)
                super.onBackPressed();
            else
                page.finish();
        }
    }

    @Override
    public void onEvent(int state, Object... value) {
        try {
            if (state == AppCenter.DOWNLOAD_NOW) {
                // DOWNLOAD_NOW asks before downloading an already loaded audio again. Only the
                // positive button queues it, and both buttons close the dialog.
                final VKAudio audio = (VKAudio) value[0];
                if (alertDialog != null) {
                    try {
                        alertDialog.dismiss();
                        alertDialog = null;
                    } catch (Throwable ignored) {
                    }
                }
                final AlertDialog.Builder alert = new AlertDialog.Builder(BaseActivity.this);
                alert.setTitle("Скачать заново?");
                alert.setMessage("Аудиозапись " + audio.title + " уже загружена. Скачать её заново?");
                alert.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        alertDialog.dismiss();
                    }
                }).setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        VKDownloader.add(audio);
                        alertDialog.dismiss();
                    }
                });
                alertDialog = alert.create();
                alertDialog.show();
            } else if (state == AppCenter.OPEN_PAGE) {
                onShowPage((Page) value[0]);
            } else if (state == AppCenter.START_ACTIVITY) {
                // The helper is stored before launching. If startActivityForResult throws, for
                // example when no activity handles the intent, the helper is called at once with
                // null.
                this.activityHelper = (ActivityHelper.OnResultActivity) value[1];
                try {
                    startActivityForResult((Intent) value[0], RESULT_CALLBACK);
                } catch (Throwable t) {
                    this.activityHelper.onActivityResult(null);
                }
            } else if (state == AppCenter.REQUEST_PERMISSION) {
                String permission = String.valueOf(value[0]);
                // The listener is stored before the request, replacing any unanswered one, and
                // request code 1 is used for every permission.
                this.permissionListener = (PermissionHelper.PermissionListener) value[1];
                // From Jelly Bean on, a request for storage write also asks for
                // READ_EXTERNAL_STORAGE in the same system dialog.
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ActivityCompat.requestPermissions(this, new String[]{permission, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        ActivityCompat.requestPermissions(this, new String[]{permission, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MANAGE_DOCUMENTS}, 1);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
                    }

                } else {
                    ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
                }
            } else if (state == AppCenter.INIT_ALL) {
                init();
            } else if (state == AppCenter.SHARE_AUDIO) {
                final VKAudio audio = (VKAudio) value[0];
                shareAudio(audio.owner_id, audio.id);
            } else if (state == AppCenter.BUY_ADS) {

            } else if (state == AppCenter.AUDIO_FUN) {
                // The values arrive boxed and are unboxed by the int casts. A value that is not an
                // Integer throws, and the event is dropped.
                final int ownerId = (int) value[0], audioId = (int) value[1];
                audioFun(ownerId, audioId, null, null);
            }
            else if (state == AppCenter.SHOW_ADS) {
                showAds();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Receives the captcha sid and the user's typed answer so the caller can send its request
     * again.
     */
    public interface OnVKCaptchaListener {
        void onVKCaptcha(String sid, String key);
    }

    @Override
    public void onCaptchaDialog(final String captcha_sid, final String captcha_img, final OnVKCaptchaListener onVKCaptchaListener) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View root = inflater.inflate(R.layout.captcha_dialog, null, false);
        final SimpleDraweeView img = (SimpleDraweeView) root.findViewById(R.id.captcha_container);
        img.setImageURI(Uri.parse(captcha_img));
        final EditText captchaAnswer = (EditText) root.findViewById(R.id.captchaAnswer);

        final AlertDialog.Builder alert = new AlertDialog.Builder(BaseActivity.this);
        alert.setCancelable(false);
        alert.setView(root);
        alert.setTitle("Подтверждение");
        alert.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String key = String.valueOf(captchaAnswer.getText());
                if (TextUtils.isEmpty(key)) {
                    Toast.makeText(BaseActivity.this, "Нужно ввести код с картинки", Toast.LENGTH_SHORT).show();
                    onCaptchaDialog(captcha_sid, captcha_img, onVKCaptchaListener);
                } else {
                    onVKCaptchaListener.onVKCaptcha(captcha_sid, key);
                }
            }
        });

        final AlertDialog dialog = alert.create();

        captchaAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Once the answer field has focus, the dialog window is set to keep the soft
                // keyboard visible.
                if (hasFocus)
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        captchaAnswer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_SEND) {
                    // AlertDialog buttons close their dialog themselves, but an editor action does
                    // not, so the send action dismisses the dialog here.
                    dialog.dismiss();
                    String key = String.valueOf(captchaAnswer.getText());
                    if (TextUtils.isEmpty(key)) {
                        Toast.makeText(BaseActivity.this, "Нужно ввести код с картинки", Toast.LENGTH_SHORT).show();
                        onCaptchaDialog(captcha_sid, captcha_img, onVKCaptchaListener);
                    } else {
                        onVKCaptchaListener.onVKCaptcha(captcha_sid, key);
                    }
                    // Only the send action is consumed; other editor actions fall through to the
                    // default handling.
                    return true;
                }
                return false;
            }
        });

        dialog.show();
    }

    // Clears the fragment manager's saved-state flag so later commits don't throw
    private void invokeFragmentManagerNoteStateNotSaved() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        // Climbs the superclass chain to the class whose simple name is Activity. If the chain
        // never reaches one, getSuperclass returns null and the resulting exception is caught
        // below, like any reflection failure.
        try {
            Class cls = getClass();
            do {
                cls = cls.getSuperclass();
            } while (!"Activity".equals(cls.getSimpleName()));
            Field fragmentMgrField = cls.getDeclaredField("mFragments");
            fragmentMgrField.setAccessible(true);

            Object fragmentMgr = fragmentMgrField.get(this);
            cls = fragmentMgr.getClass();

            // getDeclaredMethod looks only at methods declared on the runtime class of the
            // manager, not inherited ones.
            Method noteStateNotSavedMethod = cls.getDeclaredMethod("noteStateNotSaved");
            noteStateNotSavedMethod.invoke(fragmentMgr);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Order matters: super saves the state and sets the flag, and the call after it clears
            // that flag. An exception from either step is swallowed.
            super.onSaveInstanceState(outState);
            invokeFragmentManagerNoteStateNotSaved();
        } catch (Throwable ignored) { }
    }

    private void showAds(){
        try {
            // The interstitial shows only if one has finished loading. Otherwise the request to
            // show is dropped, not queued.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        } catch (Throwable ignored) {}
    }

    private void requestNewInterstitial() {
        try {
            // Starts loading a fresh interstitial. It is called during creation and each time a
            // shown ad is closed.
            AdRequest adRequest = new AdRequest.Builder().build();

            mInterstitialAd.loadAd(adRequest);
        } catch (Throwable ignored) {}
    }

    /**
     * Posts a wall entry with the text and the audio attachment key. It cancels any running task,
     * shows a blocking spinner, and on a captcha reply calls itself again with the sid and answer
     * so the same post is retried.
     */
    private void sendPost(String object, String sid, String key, final String text) {
        if (task != null)
            task.cancel(true);

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Загрузка...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        task = new AsyncTask<Void, Void, JSONObject>() {

            @Override
            public void onPostExecute(final JSONObject result) {
                super.onPostExecute(result);
                // A cancelled task only has its progress dialog dismissed, in onCancelled. Only a
                // completed task reports.
                if (!isCancelled()) {
                    try {
                        if (result == null)
                            Toast.makeText(BaseActivity.this, "Не удалось выполнить действие.", Toast.LENGTH_SHORT).show();
                        else if (result.has("captcha_sid") && result.has("captcha_img")) {
                            onCaptchaDialog(result.getString("captcha_sid"), result.getString("captcha_img"), new OnVKCaptchaListener() {
                                @Override
                                public void onVKCaptcha(String sid, String key) {
                                    sendPost(object, sid, key, text);
                                }
                            });
                        } else {
                            // Any reply without the captcha fields counts as sent.
                            Toast.makeText(BaseActivity.this, "Отправлено", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Throwable t) {
                        Toast.makeText(BaseActivity.this, "Не удалось выполнить действие.", Toast.LENGTH_SHORT).show();

                    }
                    try {
                        progressDialog.dismiss();
                    } catch (Throwable ignored) {
                    }
                }
            }

            @Override
            protected void onCancelled() {
                progressDialog.dismiss();
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                // Captcha fields are added only when both sid and key are non-empty, so the first
                // attempt with nulls sends just the message and attachment.
                VKApiParams apiParams = new VKApiParams("wall.post");
                apiParams.put("message", text);
                apiParams.put("attachments", String.valueOf(object));
                if (!TextUtils.isEmpty(sid) && !TextUtils.isEmpty(key)) {
                    apiParams.put("captcha_sid", sid);
                    apiParams.put("captcha_key", key);
                }
                return VKApi.instance().send(apiParams);
            }
        }.execute();
    }

    /**
     * Works like sendPost but calls messages.send to peerId, with the audio key as the attachment.
     * A captcha retry keeps the same peer, object and text.
     */
    private void sendMsg(String object, int peerId, String sid, String key, final String text) {
        if (task != null)
            task.cancel(true);

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Загрузка...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        task = new AsyncTask<Void, Void, JSONObject>() {

            @Override
            public void onPostExecute(final JSONObject result) {
                super.onPostExecute(result);
                if (!isCancelled()) {
                    try {
                        if (result == null)
                            Toast.makeText(BaseActivity.this, "Не удалось выполнить действие.", Toast.LENGTH_SHORT).show();
                        else if (result.has("captcha_sid") && result.has("captcha_img")) {
                            onCaptchaDialog(result.getString("captcha_sid"), result.getString("captcha_img"), new OnVKCaptchaListener() {
                                @Override
                                public void onVKCaptcha(String sid, String key) {
                                    sendMsg(object, peerId, sid, key, text);
                                }
                            });
                        } else {
                            Toast.makeText(BaseActivity.this, "Отправлено", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Throwable t) {
                        Toast.makeText(BaseActivity.this, "Не удалось выполнить действие.", Toast.LENGTH_SHORT).show();

                    }
                    try {
                        progressDialog.dismiss();
                    } catch (Throwable ignored) {
                    }
                }
            }

            @Override
            protected void onCancelled() {
                progressDialog.dismiss();
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                VKApiParams apiParams = new VKApiParams("messages.send");
                apiParams.put("peer_id", peerId);
                apiParams.put("attachment", object);
                apiParams.put("message", text);
                if (!TextUtils.isEmpty(sid) && !TextUtils.isEmpty(key)) {
                    apiParams.put("captcha_sid", sid);
                    apiParams.put("captcha_key", key);
                }
                return VKApi.instance().send(apiParams);
            }
        }.execute();
    }

    /**
     * Sends text with no captcha values.
     */
    private void sendMsg(final String text) {
        sendMsg(text, null, null);
    }

    /**
     * Sends a text message to a fixed peer on a bare thread, outside the shared task slot. It
     * cancels nothing and shows no progress or success toast. Only a captcha reply gets a
     * response: the dialog is posted to the UI thread, and the answer calls this method again with
     * the same text.
     */
    private void sendMsg(final String text, final String sid, final String key) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                VKApiParams apiParams = new VKApiParams("messages.send");
                apiParams.put("peer_id", -129204488);
                apiParams.put("message", String.valueOf(text));

                if (!TextUtils.isEmpty(sid) && !TextUtils.isEmpty(key)) {
                    apiParams.put("captcha_sid", sid);
                    apiParams.put("captcha_key", key);
                }

                final JSONObject result = VKApi.instance().send(apiParams);

                if (result.has("captcha_sid") && result.has("captcha_img")) {
                    // onCaptchaDialog builds views and dialogs, so it has to run on the UI thread
                    // and not on this worker thread.
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                onCaptchaDialog(result.getString("captcha_sid"), result.getString("captcha_img"), new OnVKCaptchaListener() {
                                    @Override
                                    public void onVKCaptcha(String sid, String key) {
                                        sendMsg(text, sid, key);
                                    }
                                });
                            } catch (JSONException ignored) {
                            }
                        }
                    });
                }
            }
        });

        thread.start();
    }
}
