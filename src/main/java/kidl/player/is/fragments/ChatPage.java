/*
 * Shows one chat's messages and sends text or photos to it, optionally with an anonymous flag, a
 * text size and a delete time chosen in a settings dialog. onCreatePage reads the chat id and
 * title that newInstance stored, binds a MessagesAdapter and starts a full load. Each completed
 * load calls goUpdate, which schedules a load of messages after the last one, so polling keeps
 * going until stopAutoUpdate is set or the page is not visible. Sends and uploads append the
 * message the server returns and scroll to the end. A next_update field in a reply schedules an
 * extra full reload.
 */
package kidl.player.is.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import kidl.player.is.ActivityHelper;
import kidl.player.is.Application;
import kidl.player.is.Helper;
import kidl.player.is.Log;
import kidl.player.is.PermissionHelper;
import kidl.player.is.R;
import kidl.player.is.RealPathUtil;
import kidl.player.is.UI;
import kidl.player.is.adapters.MessagesAdapter;
import kidl.player.is.api.ChatUploadPhoto;
import kidl.player.is.api.ChatsAPI;
import kidl.player.is.api.VKApiParams;
import kidl.player.is.api.chat_model.ChatMessage;
import kidl.player.is.views.ActionBar;
import kidl.player.is.views.InputView;
import kidl.player.is.views.RecyclerListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatPage extends Page {


    private MessagesAdapter adapter;
    private ActionBar bar;
    private RecyclerListView list;
    private LinearLayoutManager layoutManager;
    /**
     * Chat id from the arguments; sent with every load, message and photo upload and given to the
     * adapter.
     */
    private int id;
    private InputView input;
    /**
     * Only ever set to true, by onDisconnectApp, so once set no later goUpdate schedules another
     * poll.
     */
    private boolean stopAutoUpdate = false;
    /**
     * getMessages' slot: a new load cancels the one still running, and a cancelled AsyncTask skips
     * onPostExecute. Sends keep a slot of their own, so a send and a poll never cancel each other.
     */
    private AsyncTask task;
    private AsyncTask sendTask;

    @Override
    public View onViewPage(LayoutInflater layoutInflater, ViewGroup viewGroup) {

        // Inflated without a parent, so the XML root's layout params are dropped; that is why
        // MATCH_PARENT params are set on the view below.
        View view = layoutInflater.inflate(R.layout.chat_page, null, false);
        bar = (ActionBar) view.findViewById(R.id.toolbar);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        bar.setNavigationIcon(R.mipmap.ic_back);
        // Placeholder until onCreatePage sets the title from the arguments.
        bar.setTitle("Загрузка...");
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list = (RecyclerListView) view.findViewById(R.id.list);
        list.setVerticalScrollBarEnabled(true);
        // No animator, so new and replaced messages appear at once.
        list.setItemAnimator(null);
        list.setInstantClick(true);
        list.setLayoutAnimation(null);
        list.setFocusable(false);
        list.setFocusableInTouchMode(false);
        layoutManager = new LinearLayoutManager(view.getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };


        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Items are stacked from the bottom, so a short conversation sits just above the input and
        // the newest message is last.
        layoutManager.setStackFromEnd(true);
        list.setLayoutManager(layoutManager);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The top margin keeps the list below the bar; the bottom margin is added by the input's
        // layout listener when its height changes.
        params.setMargins(0, bar.marginTop, 0, 0);
        list.setLayoutParams(params);
        list.setBackgroundColor(Color.parseColor("#EBF0F4"));
        input = (InputView) view.findViewById(R.id.input);
        return view;
    }

    @Override
    public void onCreatePage(Bundle bundle) {
        // getInt gives 0 if no id was stored.
        id = bundle.getInt("id");
        bar.setTitle(bundle.getString("title"));
        adapter = new MessagesAdapter(id);
        list.setAdapter(adapter);
        input.isDialog = true;
        input.init();

        // Outside the settings dialog, messages go with defaults: not anonymous, text size 0 and
        // delete time 0, which the dialog labels as no deletion.
        input.setOnTextSend(new InputView.OnTextSend() {
            @Override
            public void onSend(String text, boolean isSetting) {
                if (isSetting) {
                    showSetting(text, false);
                } else {
                    send(text, false, 0, 0);
                }
            }

            @Override
            public void onSelectPhoto(String text, boolean isSetting) {
                if (isSetting) {
                    showSetting(text, true);
                } else {
                    selectPhoto(text, false, 0, 0);
                }
            }
        });

        input.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a new height moves the list: new params on every layout would lay the
                // page out again on every frame.
                if (bottom - top == oldBottom - oldTop) return;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The list ends 3 dp inside the input's top edge: an input 150 px high, with
                // UI.dp(3) at say 9 px, gives a 141 px bottom margin.
                params.setMargins(0, bar.marginTop, 0, input.getHeight() - UI.dp(3));
                list.setLayoutParams(params);
            }
        });

        // Offset 0 and lastId 0 request a full load, whose result replaces the adapter's items and
        // starts the poll chain.
        getMessages(0, 0);
    }

    /**
     * Asks a camera app to write a photo to a freshly generated path, then uploads that file. If
     * no app handles image capture, nothing happens and nothing is shown.
     */
    private void cameraPhoto(final String text, final boolean anon, final int textSize, final int timeDelete) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final File picturePath = RealPathUtil.generatePicturePath();
        if (takePictureIntent.resolveActivity(Application.context.getPackageManager()) != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picturePath));
            // The upload reads picturePath rather than the returned intent, because with
            // EXTRA_OUTPUT the camera stores the image at that path.
            ActivityHelper.startActivityForResult(takePictureIntent, new ActivityHelper.OnResultActivity() {
                @Override
                public void onActivityResult(Intent intent) {
                    if (picturePath != null) {
                        uploadPhoto(picturePath.getAbsolutePath(), text, anon, textSize, timeDelete);
                    }
                }
            });

        }
    }

    /**
     * The non-cancelable dialog runs from 0 to 100 on values from onProgress and is dismissed in
     * onFinish, where a null message means the upload failed.
     */
    private void uploadPhoto(final String photo, final String text, final boolean anon, final int textSize, final int timeDelete) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Загрузка...");
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
        ChatUploadPhoto.send(photo, String.valueOf(text), id, anon, textSize, timeDelete, new ChatUploadPhoto.OnSendPhoto() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(ChatMessage message) {
                // Dismissed before the result is checked, so the dialog closes on success and
                // failure alike.
                progressDialog.dismiss();
                if (message == null) {
                    Toast.makeText(getContext(), "Ошибка загрузки", Toast.LENGTH_SHORT).show();
                } else {
                    ArrayList<ChatMessage> messages = new ArrayList<>();
                    messages.add(message);
                    adapter.addItems(messages);
                    // Scrolls to the last index so the message just added is in view.
                    layoutManager.scrollToPosition(adapter.getItemCount() - 1);
                }
            }

            @Override
            public void onProgress(int progress) {
                progressDialog.setProgress(progress);
            }
        });
    }

    /**
     * Without storage write permission it requests it and, if granted, calls itself again with the
     * same arguments to reach the chooser; a refusal only shows a toast.
     */
    private void selectPhoto(final String text, final boolean anon, final int textSize, final int timeDelete) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionHelper.PermissionListener() {
                @Override
                public void onPermissionResult(boolean state) {
                    if (state) {
                        selectPhoto(text, anon, textSize, timeDelete);
                    } else {
                        Toast.makeText(getContext(), "Разрешите доступ к фото", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle("Прикрепить фото");
            alert.setItems(new String[]
                    {
                            "Камера",
                            "Галерея"
                    }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // Item 0 is the camera and item 1 the gallery, in the order of the array
                    // above.
                    switch (i) {
                        case 0:
                            cameraPhoto(text, anon, textSize, timeDelete);
                            break;
                        case 1:
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            ActivityHelper.startActivityForResult(intent, new ActivityHelper.OnResultActivity() {
                                @Override
                                public void onActivityResult(Intent intent) {
                                    // A cancelled pick returns no intent or no data, so a toast is
                                    // shown and nothing is uploaded.
                                    if (intent != null && intent.getData() != null) {
                                        String photo = RealPathUtil.getRealPath(intent.getData());
                                        uploadPhoto(photo, text, anon, textSize, timeDelete);
                                    } else {
                                        Toast.makeText(getContext(), "Фото не выбрано", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            break;
                    }
                }
            }).show();
        }
    }

    // Polls for messages newer than the last loaded one after a random delay
    private void goUpdate() {
        // Visibility is checked only when scheduling, not again when the delayed Runnable runs.
        if (isVisible() && !stopAutoUpdate) {
            UI.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because onDisconnectApp may set the flag during the delay.
                    if (!stopAutoUpdate) {
                        try {
                            // Math.abs maps the index -1 of an empty adapter to 1, and get(1) on
                            // an empty list throws, so the catch falls back to a full load; with 3
                            // items it reads index 2.
                            int last_id = adapter.items.get(Math.abs(adapter.getItemCount() - 1)).id;
                            getMessages(0, last_id);
                        } catch (Throwable e) {
                            getMessages(0, 0);
                        }
                    }
                }
            }, Helper.rand(2700, 5700));
        }
    }

    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {
        // A load already running still completes and calls goUpdate, which then schedules nothing.
        stopAutoUpdate = true;
    }

    private void send(final String text, final boolean anon, final int textSize, final int timeDelete) {
        // Cancels an earlier send only; see the note on task.
        if (sendTask != null) {
            sendTask.cancel(true);
        }
        // The spinner is non-cancelable and is dismissed only in onPostExecute.
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Отправка");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        sendTask = new AsyncTask<Void, Void, ChatMessage>() {
            @Override
            protected ChatMessage doInBackground(Void... voids) {
                // Runs on a worker thread; onPostExecute runs on the main thread, where the
                // adapter and dialog are touched, and a null message means the send failed.
                return ChatsAPI.instance().sendMessage(text, id, anon, textSize, timeDelete);
            }

            @Override
            public void onPostExecute(ChatMessage message) {
                super.onPostExecute(message);
                progressDialog.dismiss();
                if (message == null) {
                    Toast.makeText(getContext(), "Ошибка отправки", Toast.LENGTH_SHORT).show();
                } else {
                    ArrayList<ChatMessage> messages = new ArrayList<>();
                    messages.add(message);
                    adapter.addItems(messages);
                    layoutManager.scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        }.execute();
    }

    /**
     * Collects an anonymous switch, a text size from 0 to 20 and a delete time from 0 to 60, with
     * 0 shown as no deletion, and hands the chosen values to send or selectPhoto.
     */
    private void showSetting(final String text, final boolean showPhoto) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.msg_setting, null, false);
        final SwitchCompat isAnon = (SwitchCompat) rootView.findViewById(R.id.is_anon);
        final NumberPicker text_size = (NumberPicker) rootView.findViewById(R.id.text_size);
        text_size.setMinValue(0);
        text_size.setMaxValue(20);
        final NumberPicker time_delete = (NumberPicker) rootView.findViewById(R.id.time_delete);
        time_delete.setMinValue(0);
        time_delete.setMaxValue(60);
        time_delete.setValue(0);
        final TextView delete_status = (TextView) rootView.findViewById(R.id.delete_status);
        // The change listener fires only on changes, so the label for the starting value 0 is set
        // here by hand.
        delete_status.setText(Html.fromHtml("<b>Не удалять</b>"));

        time_delete.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                if (newVal == 0) {
                    delete_status.setText(Html.fromHtml("<b>Не удалять</b>"));
                } else {
                    // Helper.declOfNum gets the three word forms for "second", and the label is
                    // chosen by the count newVal.
                    delete_status.setText(Helper.declOfNum(newVal, new String[]{"секунду", "секунды", "секунд"}));
                }
            }
        });
        builder.setView(rootView);
        builder.setMessage(Html.fromHtml("<b>Текст сообщения:</b> " + text));
        builder.setTitle("Дополнительно");
        // The positive button reads the switch and both pickers at click time.
        builder.setPositiveButton(showPhoto ? "Выбрать фото" : "Отправить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (showPhoto) {
                    selectPhoto(text, isAnon.isChecked(), text_size.getValue(), time_delete.getValue());
                } else {
                    send(text, isAnon.isChecked(), text_size.getValue(), time_delete.getValue());
                }
            }
        }).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog; nothing is sent.
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).show();
    }

    /**
     * lastId 0 asks for a full list that replaces the adapter's items; a nonzero lastId asks for
     * newer messages, which are appended. Every caller passes offset 0.
     */
    private void getMessages(final int offset, final int lastId) {
        if (task != null) {
            task.cancel(true);
        }
        task = new AsyncTask<Void, Void, ArrayList<ChatMessage>>() {
            @Override
            public void onPostExecute(ArrayList<ChatMessage> items) {
                super.onPostExecute(items);
                // A full load restarts polling whether or not it succeeded.
                if (lastId == 0) {
                    if (items != null) adapter.setItems(items);
                    goUpdate();
                } else {
                    // An empty or failed poll waits one Helper.rand(2700, 5700) delay here before
                    // goUpdate adds its own, so an idle chat waits two such delays between polls.
                    if (items == null || items.size() == 0) {
                        UI.post(new Runnable() {
                            @Override
                            public void run() {
                                goUpdate();
                            }
                        }, Helper.rand(2700, 5700));
                    } else {
                        adapter.addItems(items);
                        layoutManager.scrollToPosition(adapter.getItemCount() - 1);
                        goUpdate();
                    }
                }
            }

            @Override
            protected ArrayList<ChatMessage> doInBackground(Void... voids) {
                ArrayList<ChatMessage> items = new ArrayList<>();
                try {
                    VKApiParams params = new VKApiParams("getMessages");
                    params.put("id", id);
                    params.put("offset", offset);
                    params.put("last_id", lastId);
                    // Any exception from the request, or from reading the items below, lands in
                    // the outer catch.
                    JSONObject object = ChatsAPI.instance().send(params);

                    if (object.has("next_update")) {
                        // The value is multiplied by 1000 for the UI.post delay: 30 becomes 30000.
                        // When it fires, getMessages cancels any load then running and reloads the
                        // full list.
                        int next_update = object.getInt("next_update") * 1000;
                        UI.post(new Runnable() {
                            @Override
                            public void run() {
                                getMessages(0, 0);
                            }
                        }, next_update);
                    }
                    // An item that fails to parse is logged and skipped. A failed request returns
                    // null, so a full load keeps the messages shown.
                    JSONArray array = object.getJSONArray("items");
                    Log.e("ErrorParse", "count:" + array.length());
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            items.add(new ChatMessage(array.getJSONObject(i)));
                        } catch (Throwable e) {
                            Log.e("ErrorParse", String.valueOf(e));
                        }
                    }
                } catch (Throwable e) {
                    Log.e("ErrorParse", String.valueOf(e));
                    items = null;
                }
                return items;
            }
        }.execute();
    }


    /**
     * Stores id and title under the keys onCreatePage reads.
     */
    public static ChatPage newInstance(int id, String title) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("title", title);
        ChatPage chatPage = new ChatPage();
        chatPage.setArguments(bundle);
        return chatPage;
    }

}
