/*
 * Sends an image file, together with optional message options, to the chat service as a multipart
 * POST on a background thread. send calls onStart on the caller's thread. The worker thread then
 * checks the path with checkFile, builds a query URL that carries the token and options, and
 * passes it to upload, which streams the entity and reads back the reply. The reply is parsed into
 * a ChatMessage. Every outcome on the worker ends by posting onFinish through UI.post, with null
 * for a missing file, a network failure or a reply that cannot be parsed.
 */
package kidl.player.is.api;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import kidl.player.is.Log;
import kidl.player.is.UI;
import kidl.player.is.api.chat_model.ChatMessage;

import org.json.JSONObject;

public class ChatUploadPhoto {
    public static void send(final String path, final String text, final int chatId, final boolean anon, final int textSize, final int timeDelete,
                            final OnSendPhoto onSendPhoto) {
        // onStart runs synchronously on the calling thread, before the worker thread is created.
        onSendPhoto.onStart();
        Thread uploadThread = new Thread(new Runnable() {
            public void run() {
                try {
                    String file = checkFile(path);
                    if (file == null) {
                        UI.post(new Runnable() {
                            public void run() {
                                onSendPhoto.onFinish(null);
                            }
                        });
                        return;
                    }
                    // All options go in the URL query, not in the multipart body. Only the text is
                    // URL-encoded as UTF-8, and numbers are appended as they are. A zero textSize
                    // or timeDelete, or a false anon, leaves that parameter out; for example,
                    // chatId 7, text "hi" and anon true give "...&id=7&text=hi&anon=1".
                    String uploadLink = ChatsAPI.instance().baseUrl + "?method=sendMessage&access_token=" + ChatsAPI.instance().accessToken + "&id=" + chatId;
                    if (!TextUtils.isEmpty(text))
                        uploadLink += "&text=" + URLEncoder.encode(text, "UTF-8");
                    if (textSize != 0)
                        uploadLink += "&size=" + textSize;
                    if (anon)
                        uploadLink += "&anon=1";
                    if (timeDelete != 0)
                        uploadLink += "&delete=" + timeDelete;
                    // The token is masked before the URL is logged.
                    Log.e("UploadResult", "server: " + uploadLink.replace("access_token=" + ChatsAPI.instance().accessToken, "access_token=***"));
                    String result = upload(uploadLink, new ChatMultipartEntity(new File(file), true), onSendPhoto);
                    Log.e("UploadResult", String.valueOf(result));
                    if (result == null)
                        UI.post(new Runnable() {
                            public void run() {
                                onSendPhoto.onFinish(null);
                            }
                        });
                    else try {
                        // The reply must be a JSON object with an "item" object; bad JSON or a
                        // missing key lands in the catch below and ends with onFinish(null).
                        final ChatMessage message = new ChatMessage(new JSONObject(result).getJSONObject("item"));
                        UI.post(new Runnable() {
                            public void run() {
                                onSendPhoto.onFinish(message);
                            }
                        });
                    } catch (Throwable e) {
                        Log.e("UploadResult", String.valueOf(e));
                        UI.post(new Runnable() {
                            public void run() {
                                onSendPhoto.onFinish(null);
                            }
                        });
                    }
                } catch (Throwable e) {
                    Log.e("UploadResult", String.valueOf(e));
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            onSendPhoto.onFinish(null);
                        }
                    });
                }
            }
        });
        uploadThread.start();
    }

    public static String upload(String server, ChatMultipartEntity entity, OnSendPhoto onSendPhoto) {
        HttpURLConnection conn = null;
        String response;
        try {
            URL url = new URL(server);
            conn = (HttpURLConnection) url.openConnection();
            // The server gets 25 s to accept the connection and 20 s between reads.
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(25000);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            // The body length and the content-type header, whose name and value come from the
            // entity's Pair, are declared before any bytes are written.
            conn.addRequestProperty("Content-length", entity.getContentLength() + "");
            Pair<String, String> head = entity.getContentType();
            conn.addRequestProperty(head.first, head.second);

            OutputStream os = conn.getOutputStream();
            // writeTo receives the callback so that it can report progress while it writes the
            // body.
            entity.writeTo(os, onSendPhoto);
            os.close();
            conn.connect();

            // The whole reply is buffered in 1024-byte chunks and then decoded as UTF-8.
            InputStream is = conn.getInputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            is.close();
            baos.flush();

            byte[] byteArray = baos.toByteArray();
            response = new String(byteArray, "UTF-8");
            baos.close();
            return response;
        } catch (Throwable e) {
            if (conn != null)
                conn.disconnect();
        }
        return null;
    }

    public static String checkFile(String filePath) {
        if (filePath.startsWith("file:")) {
            filePath = filePath.replace("file://", "");
            filePath = filePath.replace("file:/", "");
            File file = new File(filePath);
            if (!file.exists())
                filePath = null;
        } else {
            File file = new File(filePath);
            if (!file.exists())
                filePath = null;
        }
        return filePath;
    }

    /**
     * Progress is not reported from this class; the callback is passed on to the entity's writeTo.
     */
    public interface OnSendPhoto {
        public void onProgress(int percent);

        public void onStart();

        public void onFinish(ChatMessage result);
    }
}
