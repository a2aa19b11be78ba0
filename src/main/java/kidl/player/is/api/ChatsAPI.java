/*
 * Client for the chat service: a lazily created singleton that holds the access token and base URL
 * read from the "chats_api" preferences. Callers build a VKApiParams, and send adds the token,
 * posts the request through sendRequest to baseUrl?method=name, parses the JSON reply, reacts to
 * error codes and retries failed attempts. sendMessage, list and setMeInfo are thin wrappers over
 * send. setLogin stores or clears the token, and error code 2 clears it and opens BaseActivity.
 */
package kidl.player.is.api;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import kidl.player.is.Application;
import kidl.player.is.BaseActivity;
import kidl.player.is.UI;
import kidl.player.is.api.chat_model.ChatMessage;
import kidl.player.is.api.models.VKOwner;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatsAPI {
    /**
     * volatile so that the double-checked locking in instance() publishes a fully built object.
     */
    private static volatile ChatsAPI Instance = null;
    public String accessToken;
    public String baseUrl;

    public ChatsAPI() {
        // The token is read only once, here; after that it changes only through setLogin.
        accessToken = Application.context.getSharedPreferences("chats_api", Context.MODE_PRIVATE).getString("token", null);
        baseUrl = Application.context.getSharedPreferences("chats_api", Context.MODE_PRIVATE).getString("base_url", "https://chat-service.example/v1/");
        // A stored empty string counts as logged out.
        if (TextUtils.isEmpty(accessToken)) accessToken = null;
    }

    public ChatMessage sendMessage(String text, int id, boolean anon, int textSize, int delete) {
        ChatMessage result = null;
        try {
            // The same rules as the photo upload apply: a zero size or delete, or a false anon, is
            // left out. Any failure, including a reply with no "item", returns null.
            VKApiParams params = new VKApiParams("sendMessage");
            params.put("id", id);
            params.put("text", text);
            if (textSize != 0)
                params.put("size", textSize);
            if (anon)
                params.put("anon", 1);
            if (delete != 0)
                params.put("delete", delete);
            result = new ChatMessage(send(params).getJSONObject("item"));
        } catch (Throwable e) {
            Log.e("ErrorParse", String.valueOf(e));
        }
        return result;
    }

    public boolean isLogin() {
        return accessToken != null;
    }

    public void setLogin(String value) {
        // apply() writes the preference in the background, while the field below is updated at
        // once.
        Application.context.getSharedPreferences("chats_api", Context.MODE_PRIVATE).edit().putString("token", value).apply();
        // An empty value logs out, as a stored empty string does in the constructor.
        accessToken = TextUtils.isEmpty(value) ? null : value;
    }

    public JSONObject send(VKApiParams params) {
        return send(params, 0);
    }

    public boolean setMeInfo() {
        boolean isSet = true;
        try {
            VKOwner me = null;
            // A cached owner record is used when one exists; otherwise users.get is fetched
            // through VKApi, and a failed fetch leaves me null.
            if (VKApi.instance().isOwner(VKApi.instance().userId))
                me = VKApi.instance().getOwner(VKApi.instance().userId);
            else {
                VKApiParams params = new VKApiParams("users.get");
                params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message");
                try {
                    me = VKOwner.parse(VKApi.instance().list(params).getJSONObject(0));
                } catch (Throwable ignored) {
                }
            }

            VKApiParams params = new VKApiParams("setLogin");
            // Without a profile, a placeholder photo is sent along with a name built from the user
            // id.
            if (me == null) {
                params.put("photo", "http://vk.com/images/camera_b.png");
                params.put("name", "vk.com/" + VKApi.instance().userId);
            } else {
                if (TextUtils.isEmpty(me.photoBig))
                    params.put("photo", "http://vk.com/images/camera_b.png");
                else
                    params.put("photo", me.photoBig);
                params.put("name", me.name);
            }
            JSONObject jo = ChatsAPI.instance().send(params);
            // Success requires saved == 1; a missing key throws and also yields false.
            if (jo.getInt("saved") != 1)
                isSet = false;
        } catch (Throwable ignored) {
            isSet = false;
        }
        return isSet;
    }

    public JSONObject send(VKApiParams args, int attempt) {
        JSONObject jo = new JSONObject();
        // With no token, an empty object is returned and no request is made, so list gives an
        // empty array and sendMessage gives null.
        if (TextUtils.isEmpty(accessToken)) return jo;
        args.put("access_token", accessToken);
        try {
            // A null reply from sendRequest, or one that is not JSON, throws here and goes to the
            // retry catch.
            jo = new JSONObject(sendRequest(args.method_name, args.toString()));
            if (jo.has("error_code"))
                switch (jo.getInt("error_code")) {
                    // Code 1 waits 10 s; the done check below then decides whether this attempt
                    // counts as failed.
                    case 1:
                        try {
                            Thread.sleep(10000);
                        } catch (Throwable ignored) {
                        }
                        break;
                    case 2:
                        // After the token is cleared, any retry stops at the token check and
                        // returns an empty object. FLAG_ACTIVITY_NEW_TASK lets startActivity run
                        // from the application context.
                        setLogin("");
                        UI.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Application.context.startActivity(new Intent(Application.context, BaseActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                } catch (Throwable ignored) {
                                }
                            }
                        });
                        break;
                }
            // Only done == true counts as success. Because attempt starts at 0, one call makes up
            // to six requests with a 1 s pause after each failure, and returns the last reply or
            // an empty object.
            if (!jo.has("done") || !jo.getBoolean("done")) throw new Exception("");
        } catch (Throwable t) {
            try {
                Thread.sleep(1000);
            } catch (Throwable ignored) {
            }
            // retry, at most five more times
            if (attempt + 1 <= 5) jo = send(args, attempt + 1);
        }
        return jo;
    }

    public JSONArray list(VKApiParams params) {
        JSONObject jo = send(params);
        try {
            // Never returns null: a missing or non-array "items" gives an empty array.
            if (jo.has("items") && jo.get("items") instanceof JSONArray)
                return jo.getJSONArray("items");
        } catch (Throwable ignored) {
        }
        return new JSONArray();
    }

    private String sendRequest(String method, String request) {
        // Only the method name is in the URL; the token and other parameters travel in the POST
        // body.
        Log.e("SendChatAPI", baseUrl + "?method=" + method);
        HttpURLConnection conn = null;
        String result;
        try {
            URL url = new URL(baseUrl + "?method=" + method);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(25000);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");

            OutputStream os = conn.getOutputStream();
            // The body is the text form of VKApiParams, encoded as UTF-8.
            os.write(request.getBytes("UTF-8"));
            os.close();
            conn.connect();

            InputStream is = new BufferedInputStream(conn.getInputStream(), 8192);
            // The reply is unzipped only when the server marks it as gzip.
            String contentEncoding = conn.getHeaderField("Content-Encoding");
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }
            result = VKApi.streamToString(is);
            Log.e("SendChatAPI", String.valueOf(result));
            return result;
        } catch (Throwable t) {
            Log.e("SendChatAPI", String.valueOf(t));
            if (conn != null)
                conn.disconnect();
        }
        return null;
    }

    public static ChatsAPI instance() {
        // The fast path reads the volatile field once; the synchronized re-check makes sure that
        // only one instance is created.
        ChatsAPI localInstance = Instance;
        if (localInstance == null) {
            synchronized (ChatsAPI.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new ChatsAPI();
                }
            }
        }
        return localInstance;
    }
}
