/*
 * Lets the user pick a music folder by browsing a chain of these activities, each showing one
 * level. Without a START_DIR extra it lists known storage locations and, on Lollipop and later, a
 * row that opens the system folder-tree picker; with one, it lists the readable subfolders of that
 * path under an "up" row. Tapping a row starts another instance for result, and a chosen path is
 * passed back through each level's onActivityResult, where returnDir stores it in AppSettings,
 * sends UPDATE_LIST and finishes. Rows are built on a worker thread and handed to the RecyclerView
 * on the UI thread.
 */
package kidl.player.is;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import kidl.player.is.adapters.DirsAdapter;
import kidl.player.is.views.ActionBar;
import kidl.player.is.views.RecyclerListView;

public class DirActivity extends Activity {
    private ActionBar bar;
    private RecyclerListView list;
    /**
     * Path this screen lists, read from the START_DIR extra; null or empty selects the root list.
     * It is also the value the choose button returns and the base that getTop trims.
     */
    private String dir;
    /**
     * Extra key under which the picked path or tree URI string is returned to the caller.
     */
    public static final String CHOSEN_DIRECTORY = "dir";
    /**
     * Extra key naming the folder a new instance should list.
     */
    public static final String START_DIR = "startDir";
    /**
     * Request code for a nested DirActivity; the system tree picker uses 5885 instead.
     */
    public static final int PICK_DIRECTORY = 777;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = new FrameLayout(this);
        setContentView(frameLayout);
        LayoutInflater li = LayoutInflater.from(this);
        View v = li.inflate(R.layout.list_activity, null, false);
        v.setId(R.id.page_view);


        // Views are looked up only after the inflated layout is attached, since findViewById
        // searches the activity's content tree.
        frameLayout.addView(v);
        bar = (ActionBar) findViewById(R.id.toolbarList);
        bar.setNavigationIcon(R.mipmap.ic_back);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Swipe-to-refresh only clears the spinner at once; the list is not rebuilt.
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) findViewById(R.id.refreshList);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh.setRefreshing(false);
            }
        });

        FrameLayout.LayoutParams paramsRefresh = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The top margin keeps the list below the action bar by its marginTop, and 50 dp are left
        // free at the bottom.
        paramsRefresh.setMargins(0, bar.marginTop, 0, UI.dp(50));

        refresh.setLayoutParams(paramsRefresh);
        list = (RecyclerListView) findViewById(R.id.listList);
        list.setClipToPadding(false);
        // Item and layout animations are off, and the layout manager below reports no predictive
        // animations, so a new adapter simply replaces the rows.
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(this) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        ((LinearLayoutManager) manager).setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(manager);

        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Any failure while handling a tap is swallowed, leaving the screen unchanged.
                try {
                    // Before setList posts an adapter, getAdapter returns null and getItem throws,
                    // which the catch below absorbs.
                    DirObject item = ((DirsAdapter) list.getAdapter()).getItem(position);
                    Log.e("ClickItem", String.valueOf(item));
                    Log.e("ClickItem", String.valueOf(item.dir));
                    // Only the sentinel row has dir "Android": listed subfolders carry absolute
                    // paths, so a real folder named Android never matches.
                    if (item.dir.equals("Android") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        // The result arrives in onActivityResult under request code 5885.
                        startActivityForResult(intent, 5885);
                    } else {
                        Intent i = new Intent(DirActivity.this, DirActivity.class);
                        // The up row is recognised by its title because its dir field holds a
                        // label, not a path; getTop supplies the parent path instead.
                        if (item.title.equals(".../")) {
                            i.putExtra(START_DIR, getTop());
                        } else {
                            i.putExtra(START_DIR, item.dir);
                        }
                        Log.e("ClickItem", "intent: " + i);
                        // Every row, including up, opens a new instance on top, so the back stack
                        // grows as the user moves; backing out returns a non-OK result, which
                        // onActivityResult ignores.
                        startActivityForResult(i, PICK_DIRECTORY);
                        Log.e("ClickItem", "startActivityForResult");
                    }
                } catch (Throwable ignored) {
                }
            }

        });

        Bundle bundle = getIntent().getExtras();
        // Without extras dir stays null, which selects the root list.
        if (bundle != null) dir = bundle.getString(START_DIR, null);

        setList(dir);

        // The choose button and its shadow appear only when a concrete folder is listed; the root
        // list has no current folder to return.
        if (TextUtils.isEmpty(dir)) {
            findViewById(R.id.button).setVisibility(View.GONE);
            findViewById(R.id.shadow).setVisibility(View.GONE);
        } else {
            Button button = (Button) findViewById(R.id.button);
            button.setBackgroundColor(Color.WHITE);
            button.setTextColor(Color.BLACK);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Returns this screen's own folder, not a tapped row.
                    returnDir(dir);
                }
            });
        }
    }

    /**
     * Shows a loading title, then builds the rows for path on a new thread and posts the final
     * title and a fresh DirsAdapter to the UI thread. File access stays off the main thread; only
     * view updates happen in the posted Runnable.
     */
    private void setList(final String path) {
        bar.setTitle("Загрузка...");
        new Thread(new Runnable() {
            public void run() {
                final ArrayList<DirObject> items = new ArrayList<>();
                ArrayList<String> dirs = new ArrayList<>();

                DirObject obj = null;
                // dirPath is reassigned for each root row before use; its initial value is never
                // added.
                String title, dirPath = "-04";

                if (TextUtils.isEmpty(path)) {
                    title = "Выбор папки";
                    // Seven rows are considered on Lollipop and later, the seventh being the
                    // system picker, and six before.
                    for (int i = 0; i < ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? 7 : 6); i++) {
                        if (i == 0) {
                            dirPath = AppSettings.instance().folder();
                            // A missing source skips its row; obj still holds the previous row,
                            // but continue bypasses the add below, so nothing is duplicated.
                            if (dirPath == null) continue;
                            obj = new DirObject(dirPath, "Текущая папка");
                        } else if (i == 1) {
                            dirPath = Helper.getSDFolder();
                            if (dirPath == null) continue;
                            obj = new DirObject(dirPath, "Карта памяти");
                        } else if (i == 2) {
                            dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                            obj = new DirObject(dirPath, "Телефон");
                        } else if (i == 3) {
                            dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
                            obj = new DirObject(dirPath, "Папка музыки");
                        } else if (i == 4) {
                            dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                            obj = new DirObject(dirPath, "Папка загрузок");
                        } else if (i == 5) {
                            dirPath = Helper.getFilesDirFixed().getAbsolutePath();
                            obj = new DirObject(dirPath, "Папка приложения");
                        } else if (i == 6) {
                            dirPath = "Android";
                            obj = new DirObject(dirPath, "Системный выборщик");
                        }
                        if (obj != null) {
                            // The sentinel row skips both checks; other rows need a readable path
                            // not already listed, so if the current folder equals the phone root,
                            // only the earlier label is kept.
                            if (dirPath.equals("Android") || (dirs.indexOf(obj.dir) == -1 && (new File(obj.dir)).canRead())) {
                                dirs.add(obj.dir);
                                items.add(obj);
                            }
                        }
                    }
                } else {
                    // The title shows the last two path segments. Example:
                    // "/storage/emulated/0/Music" splits to ["", "storage", "emulated", "0",
                    // "Music"], giving ".../0/Music". For "/storage" the raw "...//storage" has a
                    // doubled slash that replaceAll folds to ".../storage".
                    String[] names = path.split("/");
                    title = path;
                    try {
                        // Math.abs turns index -1 into 1, so a one-segment path makes the next
                        // line throw and keeps ".../name", while an empty split (path "/") keeps
                        // the raw path as title.
                        title = (".../" + names[Math.abs(names.length - 1)]).replaceAll("//", "/").replaceAll("//", "/");
                        title = (".../" + names[Math.abs(names.length - 2)] + "/" + names[Math.abs(names.length - 1)]).replaceAll("//", "/").replaceAll("//", "/");
                    } catch (Throwable ignored) {
                    }

                    File d = new File(path);
                    try {
                        // listFiles returns null for an unreadable or non-directory path; filter
                        // then throws and the catch leaves only the up row.
                        ArrayList<File> files = filter(d.listFiles());
                        for (File file : files) {
                            obj = new DirObject(file.getAbsolutePath(), null);
                            if (dirs.indexOf(obj.dir) == -1 && (new File(obj.dir)).canRead()) {
                                dirs.add(obj.dir);
                                items.add(obj);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    // The up row always comes first; its dir is a label and its title ".../" is
                    // what the click handler tests for.
                    obj = new DirObject("Вверх", ".../");
                    items.add(0, obj);
                }

                // Copied to a final local so the posted Runnable can capture it.
                final String finalTitle = title;
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        bar.setTitle(finalTitle);
                        list.setAdapter(new DirsAdapter(items));
                    }
                });
            }
        }).start();
    }

    /**
     * Keeps only directories and sorts them by File's natural path order. A null array throws
     * here, which setList's catch handles.
     */
    public ArrayList<File> filter(File[] f) {
        ArrayList<File> filter = new ArrayList<>();
        for (File file : f) {
            if (file.isDirectory()) {
                filter.add(file);
            }
        }
        Collections.sort(filter);
        return filter;
    }

    /**
     * Left empty without calling super, so no state, including view hierarchy state, is saved; a
     * recreated instance rebuilds from its launching intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Parent of dir, made by rejoining every segment but the last. Example:
     * "/storage/emulated/0/Music" yields "/storage/emulated/0"; "/storage" yields "", which the
     * new instance treats as the root list.
     */
    private String getTop() {
        File d = new File(dir);
        String[] names = d.getAbsolutePath().split("/");
        String prevFolder = "";
        for (int i = 0; i < Math.abs(names.length - 1); i++) {
            if (i == 0) {
                prevFolder += names[i];
            } else {
                prevFolder += ("/" + names[i]);
            }
        }
        return prevFolder;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("ClickItem", "onActivityResult: " + data + ", requestCode: " + requestCode + ", resultCode: " + resultCode);
        // A nested picker that returned OK hands its path up; returnDir saves it and finishes this
        // level too, so the chain unwinds to the first caller.
        if (requestCode == PICK_DIRECTORY && resultCode == Activity.RESULT_OK) {
            String dir = (String) data.getExtras().get(CHOSEN_DIRECTORY);
            returnDir(dir);
        } else if (requestCode == 5885) {
            // No data means the tree picker was dismissed; the list event is still sent and this
            // screen finishes without setting a result.
            if (data == null) {
                AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
                Log.e("ClickItem", "finish 1");
                finish();
            } else {
                Uri treeUri = data.getData();
                // The tree URI's string form, not a file path, is stored as the folder and
                // returned.
                String dir = String.valueOf(treeUri);
                AppSettings.instance().setFolder(dir);
                try {
                    // Persistable read/write permission keeps access to the tree across restarts;
                    // any failure here is ignored and the URI is still saved.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                } catch (Throwable ignored) {}
                AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
                setResult(RESULT_OK, new Intent().putExtra(CHOSEN_DIRECTORY, dir));
                Log.e("ClickItem", "finish 2");
                finish();
            }
        }
    }

    /**
     * Shared exit for a chosen folder: persist it, send UPDATE_LIST, return it under
     * CHOSEN_DIRECTORY with RESULT_OK and finish.
     */
    private void returnDir(String dir) {
        AppSettings.instance().setFolder(dir);
        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);

        Intent intent = new Intent();
        intent.putExtra(CHOSEN_DIRECTORY, dir);
        setResult(RESULT_OK, intent);
        Log.e("ClickItem", "finish 3");
        finish();
    }
}
