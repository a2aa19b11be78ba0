/*
 * Robolectric tests for the app's data rules. They cover how VKApi.send unwraps each kind of
 * reply, and how posts, audios and owners parse and survive a toString round trip. They cover how
 * VKStorage keeps named lists and one file row per track, how the download folder is resolved and
 * chosen through DirActivity, and how Helper formats counts, dates, sizes and durations. The API
 * tests share state through VKApi.instance(), so a login set with setLogin applies to every call
 * made after it in the same test.
 */
package kidl.player.is;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import kidl.player.is.adapters.DirsAdapter;
import kidl.player.is.api.VKApi;
import kidl.player.is.api.VKApiParams;
import kidl.player.is.api.VKStorage;
import kidl.player.is.api.models.PostCountItem;
import kidl.player.is.api.models.VKAudio;
import kidl.player.is.api.models.VKOwner;
import kidl.player.is.api.models.VKPost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static kidl.player.is.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds request parameters from alternating key and value arguments, so pairs must have an
     * even length; an odd count makes pairs[i + 1] throw ArrayIndexOutOfBoundsException. A
     * repeated key is simply put twice, and the first test expects the later value to be the one
     * sent.
     */
    private static VKApiParams params(String method, String... pairs) {
        VKApiParams p = new VKApiParams(method);
        for (int i = 0; i < pairs.length; i += 2) p.put(pairs[i], pairs[i + 1]);
        return p;
    }

    @Test
    public void sendUnwrapsEachReplyShape() throws Exception {
        VKApi api = VKApi.instance();
        // Logs in as user 1001 so the requests below carry a token.
        api.setLogin("vktoken1001", 1001);
        // An object comes back as it is, the VKScript intact in the form body; a re-put key is replaced.
        String code = "var s = \"Ёж & ё=1+2%\";\nreturn Args;";
        VKApiParams script = params("execute", "code", code, "q", "старое", "q", "новое");
        JSONObject args = api.send(script);
        assertEquals(code, args.getString("code"));
        assertEquals("новое", args.getString("q"));
        // The reply echoes v as 5.53 when the caller sets none; the wall.post case below shows
        // that a caller's own v is kept instead.
        assertEquals("5.53", args.getString("v"));
        // The replaced value 'старое' starts with a letter encoded as %D1%81, while 'новое' starts
        // with %D0%BD, so this match being absent means the old value is gone from the encoded
        // form.
        assertFalse(script.toString().contains("q=%D1%81"));

        // A list reply comes back wrapped under items: two ids are asked for, so there are two
        // entries.
        assertEquals(2, api.send(params("users.get", "user_ids", "1002,1003")).getJSONArray("items").length());
        assertEquals(7, api.send(params("audio.add", "owner_id", "1002", "audio_id", "1", "captcha_sid", "5551", "captcha_key", "ab12")).getInt("id"));

        // The feed is asked for audio posts only, through the logged-in user.
        JSONObject feed = api.send(params("newsfeed.get", "filters", "audio"));
        // Profiles and groups are taken out of the feed reply, yet getOwner then finds both a user
        // by positive id and a group by negative id, so the owners from that reply are kept where
        // getOwner looks.
        assertFalse(feed.has("profiles") || feed.has("groups"));
        assertEquals("Мария Смирнова", api.getOwner(1002).name);
        assertEquals("Рок каждый день", api.getOwner(-2001).name);

        // A captcha error comes back as the error object itself, carrying the sid, the image and
        // the request parameters as they were sent.
        JSONObject captcha = api.send(params("wall.post", "message", "Привет", "v", "5.12"));
        assertEquals("5551", captcha.getString("captcha_sid"));
        assertTrue(captcha.has("captcha_img"));
        JSONArray sent = captcha.getJSONArray("request_params");
        String v = null;
        // request_params is an array of key/value objects, and the loop picks out the value for v.
        for (int i = 0; i < sent.length(); i++) if ("v".equals(sent.getJSONObject(i).getString("key"))) v = sent.getJSONObject(i).getString("value");
        assertEquals("5.12", v);

        // For this request send yields null, the same result an error reply gives.
        assertNull(api.send(params("audio.getLyrics", "lyrics_id", "999")));
        api.setLogin("", 0);
        // Sent without a token, this would come back as an error (null).
        assertEquals(0, api.send(params("execute", "code", "return 1;")).length());
    }

    @Test
    public void postsParseInFeedAndWallShapesAndFlatten() throws Exception {
        // getFeed goes through the logged-in user, so the login comes first.
        VKApi.instance().setLogin("vktoken1001", 1001);
        VKPost feed = VKPost.parse(VKApi.instance().getFeed(0, 0).getJSONObject(0));
        // Parsing the toString output again checks the round trip, so every field asserted below
        // must survive serialisation.
        feed = VKPost.parse(new JSONObject(feed.toString()));
        assertEquals(1002, feed.ownerId);
        assertEquals(1718180000L, feed.date);
        assertEquals(2, feed.audioSize);
        assertEquals("Белые ночи", feed.attachments.music.get(0).title);

        String audio = "{'id':3,'owner_id':1003,'artist':'A','title':'T','duration':40,'date':1,'url':'http://h/3.mp3'}";
        // The wall shape names the author with from_id, and ownerId below must come from it; the
        // post mixes photo, audio and wall_reply attachments and carries one repost in
        // copy_history.
        JSONObject wall = new JSONObject("{'id':5,'from_id':1003,'date':100,'attachments':[{'type':'photo','photo':{'id':9}},"
                + "{'type':'audio','audio':" + audio + "},{'type':'wall_reply','wall_reply':{'id':6,'owner_id':1003,'date':101}}],"
                + "'copy_history':[{'id':7,'owner_id':-2001,'date':99,'attachments':[{'type':'audio','audio':" + audio + "}]}],"
                + "'likes':{'count':3,'user_likes':1},'reposts':{'count':2,'user_reposted':0}}");
        // The wall post is also round-tripped through toString before the checks.
        VKPost post = VKPost.parse(new JSONObject(VKPost.parse(wall).toString()));
        assertEquals(1003, post.ownerId);
        // The wall_reply attachment is the first entry of other, parsed as a VKPost with
        // this_comment set.
        assertTrue(((VKPost) post.attachments.other.get(0)).this_comment);
        assertEquals(-2001, post.copy_history.get(0).ownerId);
        // The reposted post first, each post followed by its audios and its likes row.
        ArrayList items = Helper.audiosPosts(new ArrayList<>(Arrays.asList(post)));
        // Each of the two posts has one audio, so the rows are 2 × (post + audio + counts row) =
        // 6.
        assertEquals(6, items.size());
        assertSame(post.copy_history.get(0), items.get(0));
        assertTrue(items.get(1) instanceof VKAudio && items.get(2) instanceof PostCountItem);
        assertSame(post, items.get(3));
        // The last row is the outer post's counts: likes count 3 with user_likes 1 sets isLike,
        // while user_reposted 0 leaves isRepost false.
        PostCountItem counts = (PostCountItem) items.get(5);
        assertEquals(3, counts.likeCount);
        assertTrue(counts.isLike && !counts.isRepost);

        // What the owner-audio fallback hands over: the wall entry throws, an audio yields no music.
        try {
            // This entry has an id, owner_id and title but no date, and VKPost.parse throws
            // JSONException on it, so a caller handing it over must catch that.
            VKPost.parse(new JSONObject("{'title':'Стена','id':-1,'owner_id':1001}"));
            fail();
        } catch (JSONException expected) { }
        // An audio object parsed as a post carries no music, and audiosPosts adds nothing for it,
        // neither the post nor a counts row.
        assertTrue(Helper.audiosPosts(new ArrayList<>(Arrays.asList(VKPost.parse(new JSONObject(audio))))).isEmpty());
    }

    @Test
    public void audiosAndOwnersParseRequiredAndOptionalFields() throws Exception {
        // The audio is round-tripped through toString, and the optional lyrics_id is kept when
        // present.
        VKAudio audio = VKAudio.parse(VKAudio.parse("{'id':1,'owner_id':1001,'artist':'Северный ветер','title':'Дорога',"
                + "'duration':42,'date':5,'url':'http://h/1.mp3','lyrics_id':501}").toString());
        assertEquals(501, audio.lyrics_id);
        assertFalse(audio.block);
        // Without a url the audio comes back with block set.
        assertTrue(VKAudio.parse("{'id':1,'owner_id':1,'artist':'a','title':'t','duration':1,'date':1}").block);
        // For this artist the parsed url is empty even though one is given.
        assertEquals("", VKAudio.parse("{'id':1,'owner_id':1,'artist':'Selena Gomez','title':'t','duration':1,'date':1,'url':'http://h'}").url);
        // Without date, VKAudio.parse returns null rather than throwing, unlike VKPost.parse.
        assertNull(VKAudio.parse("{'id':1,'owner_id':1,'artist':'a','title':'t','duration':1,'url':'http://h'}"));

        VKOwner user = VKOwner.parse(new JSONObject(VKOwner.parse(new JSONObject("{'id':1002,'first_name':'Мария','last_name':'Смирнова',"
                + "'verified':1,'has_photo':1,'photo_50':'p50','photo_100':'p100','can_write_private_message':0,"
                + "'last_seen':{'time':50,'platform':7}}")).toString()));
        assertEquals("Мария Смирнова", user.name);
        // has_photo 1 makes isPhoto true, verified 1 becomes true, and can_write_private_message 0
        // becomes false.
        assertTrue(user.isPhoto() && user.verified && !user.writeMessage);
        // For a user, object holds an int pair built from last_seen: time 50 is kept, and platform
        // 7 comes back as 2 in the second slot.
        assertArrayEquals(new int[]{50, 2}, (int[]) user.object);
        // An entry with a name but no first_name parses as a group, whose id is stored negated:
        // 2001 becomes -2001.
        assertEquals(-2001, VKOwner.parse(new JSONObject("{'id':2001,'name':'Рок'}")).id);
        VKOwner chat = VKOwner.parse(new JSONObject(VKOwner.parse(new JSONObject("{'id':1,'title':'Клуб','users':[1,2,3]}")).toString()));
        // An entry with a title and users parses as a chat: id 1 becomes 2000000000 + 1 =
        // 2000000001, and object holds the member count, 3.
        assertEquals(2000000001, chat.id);
        assertEquals(3, chat.object);
    }

    @Test
    public void storageKeepsListsByNameAndOneFileRowPerTrack() throws Exception {
        VKStorage storage = VKStorage.getInstance();
        storage.setList("a", new JSONArray("[{'id':1,'owner_id':1,'title':'x'}]"));
        storage.setList("b", new JSONArray("[{'id':3,'owner_id':1,'title':'z'}]"));
        // A second setList under the same name replaces the whole list rather than appending, so a
        // ends up as y then w, while b is untouched.
        storage.setList("a", new JSONArray("[{'id':2,'owner_id':1,'title':'y'},{'id':4,'owner_id':1,'title':'w'}]"));
        JSONArray a = storage.getList("a");
        assertEquals(2, a.length());
        assertEquals("y", a.getJSONObject(0).getString("title"));
        assertEquals("z", storage.getList("b").getJSONObject(0).getString("title"));
        // An unknown name gives an empty array, not null.
        assertEquals(0, storage.getList("c").length());

        // A real file is needed because deleteFile removes it from disk, which the checks below
        // look for.
        File mp3 = new File(Application.context.getCacheDir(), "t.mp3");
        assertTrue(mp3.createNewFile());
        String track = "{'id':1,'owner_id':1001,'artist':'a','title':'t','duration':1,'date':1,'url':'http://h'";
        VKAudio audio = VKAudio.parse(track + ",'file':'" + mp3.getPath() + "'}");
        storage.addFile(audio);
        // Adding the same track a second time still leaves a single stored row.
        storage.addFile(audio);
        assertEquals(1, storage.getFiles(-1).length());
        // The same track met again in a list finds its stored file.
        assertEquals(mp3.getPath(), VKAudio.parse(track + "}").file);
        // The toast is awaited before the checks because the removal shows up only once it is
        // reported. Then the disk file, the stored row and Application's lookup by item id must
        // all be gone.
        storage.deleteFile(audio);
        waitFor(() -> "Файл удален".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(mp3.exists());
        assertEquals(0, storage.getFiles(-1).length());
        assertNull(Application.getFile(audio.getItemId()));
    }

    /**
     * Scrolls the row into view and drains the main looper so the RecyclerView lays it out, since
     * findViewByPosition returns null for a row that is not laid out. It then taps the row and
     * returns the intent the activity started for a result.
     */
    private static Intent pick(DirActivity activity, RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        tap(list.getLayoutManager().findViewByPosition(position));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void folderIsMusicByDefaultOrPickedInDirPicker() throws Exception {
        // Before storage permission is granted, folder() is null.
        assertNull(AppSettings.instance().folder());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With permission, the default is a Music directory that exists after the call, and a
        // second call gives the same path.
        String music = AppSettings.instance().folder();
        assertTrue(music.endsWith("/Music") && new File(music).isDirectory());
        assertEquals(music, AppSettings.instance().folder());
        // A saved folder that does not exist makes folder() fall back to the app cache directory.
        AppSettings.instance().setFolder(music + "/gone");
        assertEquals(Helper.getCacheDir().getAbsolutePath(), AppSettings.instance().folder());
        File root = new File(Application.context.getCacheDir(), "pick/songs");
        // Folder b is made before a, and a plain file sits beside them, so the listing below shows
        // both sorting and the dropping of files.
        assertTrue(new File(root, "b").mkdirs() && new File(root, "a").mkdirs() && new File(root, "note.txt").createNewFile());
        DirActivity picker = Robolectric.buildActivity(DirActivity.class,
                new Intent().putExtra(DirActivity.START_DIR, root.getPath())).setup().get();
        RecyclerView list = picker.findViewById(R.id.listList);
        waitFor(() -> list.getChildCount() == 3);
        // Each row gives its title and then its path; the up row shows '.../' and 'Вверх', and a
        // comes before b even though b was made first.
        assertEquals(Arrays.asList(".../", "Вверх", "a", root + "/a", "b", root + "/b"), texts(list));
        // Tapping the up row opens a new picker on the parent folder instead of going back.
        assertEquals(root.getParent(), pick(picker, list, 0).getStringExtra(DirActivity.START_DIR));
        Intent toA = pick(picker, list, 1);
        assertEquals(root + "/a", toA.getStringExtra(DirActivity.START_DIR));
        DirActivity child = Robolectric.buildActivity(DirActivity.class, toA).setup().get();
        click(child, "Выбрать");
        // The child picker's result is handed to the parent as Android would deliver it; the
        // parent then finishes with CHOSEN_DIRECTORY set and stores that path as the folder.
        shadowOf(picker).receiveResult(toA, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        assertTrue(picker.isFinishing());
        assertEquals(root + "/a", shadowOf(picker).getResultIntent().getStringExtra(DirActivity.CHOSEN_DIRECTORY));
        assertEquals(root + "/a", AppSettings.instance().folder());

        // Without START_DIR the picker lists roots: the choose button is hidden, the first row is
        // the current folder, and the last row opens the system tree picker.
        DirActivity roots = Robolectric.buildActivity(DirActivity.class).setup().get();
        RecyclerView rootList = roots.findViewById(R.id.listList);
        waitFor(() -> rootList.getAdapter() != null);
        assertEquals(View.GONE, roots.findViewById(R.id.button).getVisibility());
        DirsAdapter rows = (DirsAdapter) rootList.getAdapter();
        assertEquals("Текущая папка", rows.getItem(0).title);
        Intent tree = pick(roots, rootList, rows.getItemCount() - 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        String uri = "content://com.android.externalstorage.documents/tree/primary%3AMusic";
        // A granted tree uri is stored as the folder string itself, and a read permission is
        // persisted on it.
        shadowOf(roots).receiveResult(tree, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        assertTrue(roots.isFinishing());
        assertEquals(uri, AppSettings.instance().folder());
        assertTrue(roots.getContentResolver().getPersistedUriPermissions().get(0).isReadPermission());
    }

    @Test
    public void helperTextRules() {
        // The three forms are for one, a few and many.
        String[] forms = {"аудиозапись", "аудиозаписи", "аудиозаписей"};
        assertEquals("1 аудиозапись", Helper.declOfNum(1, forms));
        // 11 takes the many form even though it ends in 1, as Russian plural rules treat 11 to 14
        // apart.
        assertEquals("11 аудиозаписей", Helper.declOfNum(11, forms));

        long now = Helper.getUnix();
        assertEquals("только что", Helper.dateForFeed(now));
        // 3 minutes takes the few form, while 21 below takes the one form.
        assertEquals("3 минуты назад", Helper.dateForFeed(now - 3 * 60));
        assertEquals("21 минуту назад", Helper.dateForFeed(now - 21 * 60));
        assertEquals("1 час назад", Helper.dateForFeed(now - 3600));
        assertEquals("11 часов назад", Helper.dateForFeed(now - 11 * 3600));
        // A time older than these ranges is shown as a full date with the year, then 'в' before
        // the time.
        assertTrue(Helper.dateForFeed(1718100000L).contains("2024 в "));

        // A unit steps up only once the value exceeds 1024: 1024 still prints as bytes, 2047 /
        // 1024 prints as a whole 1 kb, and mb and gb keep one decimal in the locale's number
        // format.
        assertEquals("1024 byte", Helper.size(1024));
        assertEquals("1 kb", Helper.size(2047));
        assertEquals(String.format("%.1f", 1.5) + " mb", Helper.size(1536 * 1024));
        assertEquals(String.format("%.1f", 3.0) + " gb", Helper.size(3L * 1024 * 1024 * 1024));
        assertEquals(192, Helper.bitrate(200, 5000000L));
        // 125 seconds is 2 minutes and 5 seconds, with the seconds padded to two digits.
        assertEquals("2:05", Helper.duration(125));
        // The result stays within 8 characters: 5 letters of text, then '...'.
        assertEquals("hello...", Helper.truncate("hello big world", 8));
    }
}
