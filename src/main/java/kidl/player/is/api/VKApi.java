/*
 * Wraps an HTTP JSON API as a process-wide singleton. Requests are built as VKApiParams, posted by
 * sendRequest, and turned into a JSONObject by send; list and the callback form of send are built
 * on top of send. Owner lists that come back with a result (profiles, groups, chats) are taken out
 * by send and passed to addOwners, which keeps the in-memory owners map and the "owners" database
 * table in step. The token, user id and base URL come from the "vk_2" shared preferences when the
 * object is constructed, and setLogin writes the token and user id back. Asynchronous calls run on
 * the "vk" QueueThread and deliver their results on the UI thread.
 */
package kidl.player.is.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import kidl.player.is.Application;
import kidl.player.is.LoginActivity;
import kidl.player.is.QueueThread;
import kidl.player.is.SQLiteDatabaseFixed;
import kidl.player.is.UI;
import kidl.player.is.api.models.VKAudio;
import kidl.player.is.api.models.VKOwner;

import org.json.JSONArray;
import org.json.JSONObject;

public class VKApi {

    /**
     * Set by the instance initializer below from Build fields and the user.language property, so
     * it stays null until the first VKApi is constructed.
     */
    public static String USER_AGENT;


    /**
     * Targets LoginActivity using the application context, not an activity context.
     */
    public Intent createVKIntent() {
        return new Intent(Application.context, LoginActivity.class);
    }
    /**
     * Callback for the asynchronous send; the argument may be a JSONArray, a JSONObject or null.
     */
    public interface OnVKApiResult {
        void onResult(Object result);
    }
    {
        // Instance initializer that runs on every construction before the constructor body, so the
        // static USER_AGENT is reassigned each time a VKApi is built.
        USER_AGENT = String.format(Locale.US, "VKAndroidApp/4.4.1-834 (Android %s; SDK %d; %s; %s %s; %s)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.CPU_ABI, Build.MANUFACTURER, Build.MODEL, System.getProperty("user.language"));
    }

    /**
     * Id of the logged-in account, 0 when logged out; pushOwner compares incoming owners against
     * it to refresh user.
     */
    public int userId;
    public VKOwner user;
    private QueueThread vkThreads;
    private String BASE_URL;
    private String accessToken;
    /**
     * Declared volatile so the double-checked locking in instance() cannot publish a partly
     * constructed object.
     */
    private volatile static VKApi Instance = null;
    /**
     * Owner cache keyed by owner id, written by addOwners and pushOwner and read by getOwner and
     * isOwner; a ConcurrentHashMap lets these run on different threads without extra locking.
     */
    private ConcurrentHashMap<Integer, VKOwner> owners = new ConcurrentHashMap<Integer, VKOwner>();
    /**
     * Sent with friend, feed and dialog requests so the returned owner objects carry photos and
     * presence data.
     */
    public static final String ownerFields = "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message";


    /**
     * Reads the login state once; later changes go through setLogin, which updates both the fields
     * and the preferences.
     */
    public VKApi() {
        owners = new ConcurrentHashMap<Integer, VKOwner>();
        vkThreads = new QueueThread("vk");
        SharedPreferences preferences = Application.context.getSharedPreferences("vk_2", Context.MODE_PRIVATE);
        BASE_URL = preferences.getString("base_url", "https://api.vk.com/method/");
        accessToken = preferences.getString("access_token", null);
        // setLogin stores "" on logout, so an empty token is turned back into null here.
        if (TextUtils.isEmpty(accessToken)) {
            accessToken = null;
        }

        Log.e("VKAccessToken", String.valueOf(accessToken != null));



        // A missing user_id gives 0, the same value setLogin writes on logout.
        userId = preferences.getInt("user_id", 0);
        user = new VKOwner(userId);
        owners = new ConcurrentHashMap<Integer, VKOwner>();
        // Loading the stored owners is posted to the queue thread, so the storage call does not
        // run on the thread that constructs the object.
        vkThreads.postRunnable(new Runnable() {
            @Override
            public void run() {
                VKStorage.getInstance().getOwners();
            }
        });
    }

    /**
     * Fetches one audio through audio.getById, using the key "owner_id_id"; for example, owner 5
     * and id 7 give "5_7". It returns null for owner 0, for an empty result list (getJSONObject(0)
     * throws), for any other failure, and for an audio whose url is empty.
     */
    public VKAudio getAudio(int owner_id, int id) {
        VKAudio result = null;
        if (owner_id == 0) {
            return result;
        }
        VKApiParams params = new VKApiParams("audio.getById");
        params.put("audios", owner_id + "_" + id);
        try {
            result = VKAudio.newInstance(list(params).getJSONObject(0));
            if (TextUtils.isEmpty(result.url)) {
                result = null;
            }
        } catch (Throwable th) {
            kidl.player.is.Log.throwable(th);
            result = null;
        }

        return result;
    }

    /**
     * Pins v to 5.12 so send does not apply its 5.53 default. Results come 40 at a time starting
     * at offset startFrom, and owner_id 0 means no source_ids filter.
     */
    public JSONArray getFeed(int owner_id, int startFrom){
        VKApiParams params = new VKApiParams("newsfeed.get");
        params.put("filters","audio");
        params.put("count", 40);
        params.put("offset", startFrom);
        params.put("fields",ownerFields);
        params.put("v","5.12");
        if (owner_id != 0) {
            params.put("source_ids", owner_id);
        }

        return instance().list(params);
    }

    /**
     * Runs the VKExecutes.start script and flattens its reply into one array: a pseudo-album with
     * id -1, then the albums, then possibly a pseudo-album with id -2, then the audios. A null
     * reply (API error) makes reply.has throw inside the try, and a {} reply (no token) has no
     * keys, so both give an empty array.
     */
    public JSONArray getOwnerAudio(int owner_id, int startFrom) {
        JSONArray result = new JSONArray();
        VKApiParams params = new VKApiParams("execute");
        params.put("code", VKExecutes.start(owner_id));

        JSONObject reply = instance().send(params);
        try {
            if (reply.has("albums") && (reply.get("albums") instanceof JSONArray) && reply.getJSONArray("albums").length() != 0) {
                result.put(new JSONObject("{\"title\":\"Стена\",\"id\":-1,\"owner_id\":" + owner_id + "}"));
                JSONArray albums = reply.getJSONArray("albums");
                for (int i = 0; i < albums.length(); i++) {
                    result.put(albums.getJSONObject(i));
                }

                // The script asks for at most 2 albums. More than 2 entries therefore means the -1
                // entry plus two albums (1 + 2 = 3), which adds the -2 entry; with one album the
                // length is 2 and the -2 entry is not added.
                if (result.length() > 2) {
                    result.put(new JSONObject("{\"title\":\"Все альбомы\",\"id\":-2,\"owner_id\":" + owner_id + "}"));
                }
            }
            if (reply.has("audios") && (reply.get("audios") instanceof JSONArray) && reply.getJSONArray("audios").length() != 0) {
                // Adds the -1 entry only when the album block did not already add it, so it
                // appears at most once.
                if (result.length() == 0) {
                    result.put(new JSONObject("{\"title\":\"Стена\",\"id\":-1,\"owner_id\":" + owner_id + "}"));
                }

                JSONArray items = reply.getJSONArray("audios");
                for (int i = 0; i < items.length(); i++) {
                    result.put(items.getJSONObject(i));
                }
            }
        } catch (Throwable th) {

        }

        return result;
    }

    public boolean isLogin() {
        return !TextUtils.isEmpty(accessToken);
    }

    /**
     * An empty token logs out: the fields are cleared and "" and 0 are stored, which the
     * constructor reads back as logged out. apply() writes in the background, but the fields
     * change at once.
     */
    public void setLogin(String access_token, int user_id) {
        if (TextUtils.isEmpty(access_token)) {
            accessToken = null;
            userId = 0;
            Application.context.getSharedPreferences("vk_2", Context.MODE_PRIVATE).edit().putString("access_token", "").putInt("user_id", 0).apply();
        } else {
            accessToken = access_token;
            userId = user_id;
            Application.context.getSharedPreferences("vk_2", Context.MODE_PRIVATE).edit().putString("access_token", access_token).putInt("user_id", user_id).apply();
        }
    }

    /**
     * Also replaces user when the owner is the logged-in account, so user follows the latest data.
     */
    public void pushOwner(VKOwner owner) {
        if (owner.id == userId) {
            user = owner;
        }

        owners.put(owner.id, owner);
    }

    /**
     * An unknown id gets a new VKOwner(id) that is not added to the cache, so repeated calls
     * return different objects until the owner is pushed or loaded.
     */
    public VKOwner getOwner(int id) {
        if (owners.containsKey(id)) {
            return owners.get(id);
        } else {
            return new VKOwner(id);
        }
    }

    public boolean isOwner(int id) {
        return owners.containsKey(id);
    }

    /**
     * Returns the unwrapped "response" object on success. It returns {} when the request or
     * parsing throws, the error object for captcha errors, and null for other API errors.
     */
    public JSONObject send(VKApiParams request) {
        // A version set by the caller wins, for example getFeed's 5.12; otherwise 5.53 is used.
        if (!request.contains("v")) {
            request.put("v", "5.53");
        }

        if (!TextUtils.isEmpty(accessToken)) {
            request.put("access_token", accessToken);
        } else if (request.method_name.equals("execute")) {
            return new JSONObject();
        }

        JSONObject data = new JSONObject();
        try {
            // sendRequest returns null on any network failure; the JSONObject constructor then
            // throws, so data stays the initial empty object.
            data = new JSONObject(sendRequest(request.method_name, request.toString()));
            if (data.has("response")) {
                Object response = data.get("response");
                if (response instanceof JSONObject) {
                    data = ((JSONObject) response);
                } else if (response instanceof Integer) {
                    data = new JSONObject();
                    data.put("id", response);
                } else if (response instanceof JSONArray) {
                    data = new JSONObject();
                    data.put("items", response);
                }

                // Owner lists are moved into the cache and removed from the reply, so callers find
                // owners through getOwner rather than in the result.
                if (!data.isNull("profiles") && (data.get("profiles") instanceof JSONArray)) {
                    addOwners(data.getJSONArray("profiles"));
                    data.remove("profiles");
                }
                if (!data.isNull("groups") && (data.get("groups") instanceof JSONArray)) {
                    addOwners(data.getJSONArray("groups"));
                    data.remove("groups");
                }
                if (!data.isNull("chats") && (data.get("chats") instanceof JSONArray)) {
                    addOwners(data.getJSONArray("chats"));
                    data.remove("chats");
                }
            } else {
                if (data.has("error") && (data.get("error") instanceof JSONObject) && ((JSONObject) data.get("error")).has("captcha_sid")) {
                    // captcha errors hand the error object (captcha_sid, captcha_img) to the caller
                    data = data.getJSONObject("error");
                } else {
                    data = null;
                }
            }
        } catch (Throwable e) {
        }

        return data;
    }


    public ArrayList<VKOwner> getFriends(){
        ArrayList<VKOwner> items = new ArrayList<>();
        // The friend list is cached under the "album-3001" list name for the current user. Only an
        // empty cache triggers friends.get, and the fetched array is stored back even when it is
        // empty; entries that fail to parse are skipped.
        JSONArray cache = VKStorage.getInstance().getList(VKStorage.listName("album-3001", userId));
        if (cache.length() == 0) {
            VKApiParams params = new VKApiParams("friends.get");
            params.put("order","hints");
            params.put("fields", ownerFields);
            cache = instance().list(params);
            VKStorage.getInstance().setList(VKStorage.listName("album-3001", userId), cache);
        }
        for (int i = 0; i < cache.length(); i++) {
            try {
                items.add(VKOwner.parse(cache.getJSONObject(i)));
            } catch (Throwable th) { }
        }
        return items;
    }

    /**
     * The getDialogs script returns only ids in items. The matching profiles, groups and chats
     * come back beside them and are cached by send, so getOwner usually finds them; ids that are
     * not cached still give a bare VKOwner.
     */
    public ArrayList<VKOwner> getDialogs(){
        ArrayList<VKOwner> items = new ArrayList<>();
        VKApiParams params = new VKApiParams("execute");
        params.put("code", VKExecutes.getDialogs());
        params.put("count", 60);
        params.put("offset", 0);
        params.put("fields_user", ownerFields);
        params.put("fields_group", ownerFields);

        JSONArray dialogIds = instance().list(params);
        for (int i = 0; i < dialogIds.length(); i++) {
            try {
                items.add(getOwner(dialogIds.getInt(i)));
            } catch (Throwable th) { }
        }
        return items;
    }

    /**
     * Returns the items array, or an empty array when the reply lacks it, is {}, or is null
     * (reply.has then throws and the exception is caught).
     */
    public JSONArray list(VKApiParams params) {
        JSONObject reply = send(params);
        try {
            if (reply.has("items") && (reply.get("items") instanceof JSONArray)) {
                return reply.getJSONArray("items");
            }
        } catch (Throwable th) { }

        return new JSONArray();
    }

    /**
     * Runs the request on the "vk" queue thread. The callback runs on the UI thread and receives
     * the "items" array when present, otherwise the whole reply object, which is null after an
     * API error.
     */
    public void send(final VKApiParams params, final OnVKApiResult onVKApiResult) {
        vkThreads.postRunnable(new Runnable() {
            @Override
            public void run() {
                JSONObject reply = instance().send(params);
                Object result = reply;
                // Only a present items key changes the result; an items value that is not an array
                // gives an empty JSONArray.
                if (reply != null && reply.has("items")) {
                    try {
                        result = reply.getJSONArray("items");
                    } catch (Throwable ex) {
                        result = new JSONArray();
                    }
                }

                Log.e("APIResult", String.valueOf(result));

                // A final copy is needed so the inner UI runnable can capture it.
                final Object finalResult = result;
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        onVKApiResult.onResult(finalResult);
                    }
                });
            }
        });
    }

    /**
     * Caches each entry and writes its string form to the "owners" table, all in one transaction.
     * Entries with a users array first store every member, replacing any cached copy; the entry
     * itself is stored only if its id is not yet cached, so a known owner keeps its earlier object
     * and row. An exception stops the loop before endTransaction, and the database is closed
     * whenever it was obtained.
     */
    public void addOwners(JSONArray items) {
        if (items == null || items.length() == 0) {
            return;
        }

        SQLiteDatabaseFixed dataBase = null;
        try {
            dataBase = SQLiteDatabaseFixed.instance();
            dataBase.startTransaction();
            for (int i = 0; i < items.length(); i++) {
                JSONObject profile = items.getJSONObject(i);
                if (profile.has("users") && (profile.get("users") instanceof JSONArray)) {
                    JSONArray users = profile.getJSONArray("users");
                    for (int userIndex = 0; userIndex < users.length(); userIndex++) {
                        VKOwner owner = VKOwner.parse(users.getJSONObject(userIndex));
                        if (owner != null) {
                            if (owners.containsKey(owner.id)) {
                                owners.remove(owner.id);
                            }
                            owners.put(owner.id, owner);

                            ContentValues values = new ContentValues();
                            values.put("json", String.valueOf(owner));
                            values.put("owner_id", owner.id);
                            dataBase.replace("owners", values);
                        }
                    }
                }
                VKOwner owner = VKOwner.parse(profile);
                if (owner != null) {
                    if (!owners.containsKey(owner.id)) {
                        owners.put(owner.id, owner);

                        ContentValues values = new ContentValues();
                        values.put("json", String.valueOf(owner));
                        values.put("owner_id", owner.id);
                        dataBase.replace("owners", values);
                    }
                }
            }
            dataBase.endTransaction();
        } catch (Throwable th) { }
        if (dataBase != null) {
            dataBase.close();
        }
    }

    /**
     * POSTs the form body to BASE_URL + "/" + method and returns the response text, or null on any
     * failure. The read timeout is 20 s and the connect timeout 25 s; a gzip Content-Encoding
     * header wraps the stream in a GZIPInputStream.
     */
    private String sendRequest(String method, String post) {
        Log.e("VKSendRequest", BASE_URL + "/" + method);

        String response = null;
        HttpURLConnection urlConnection = null;
        try {

            urlConnection = (HttpURLConnection) new URL(BASE_URL + "/" + method).openConnection();
            urlConnection.setReadTimeout(20000);
            urlConnection.setConnectTimeout(25000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            OutputStream outputStream = urlConnection.getOutputStream();
            // Encoded as UTF-8 so non-ASCII parameter values are sent intact.
            outputStream.write(post.getBytes("UTF-8"));
            outputStream.close();
            urlConnection.connect();


            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream(), 8192);
            String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
            if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            response = streamToString(inputStream);
            Log.e("VKSendRequest", "result: " + response);
        } catch (Throwable th) {
            Log.e("VKSendRequest", "error: " + th);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            response = null;
        }

        return response;
    }

    /**
     * Reads the whole stream in 1024-char chunks using the platform default charset. The stream is
     * closed in finally even if a read throws, and that exception then propagates to the caller.
     */
    public static String streamToString(InputStream is) throws IOException {
        InputStreamReader isr = new InputStreamReader(is);
        StringWriter sw = new StringWriter();
        char[] buffer = new char[1024];
        try {
            for (int n = 0; (n = isr.read(buffer)) != -1; ) {
                sw.write(buffer, 0, n);
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sw.toString();
    }

    /**
     * Double-checked locking: the unsynchronized read covers the common case, and the second read
     * inside the lock stops two threads that both saw null from each building an instance.
     */
    public static VKApi instance() {
        VKApi localInstance = Instance;
        if (localInstance == null) {
            synchronized (VKApi.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new VKApi();
                }
            }
        }
        return localInstance;
    }
}
