/*
 * Maps VK wall posts and newsfeed audio items to one model and back to JSON. parse picks the shape
 * by whether source_id is present and toJSONObject picks it by audioSize, so the two stay paired.
 * Reposts nest through copy_history and are parsed and written recursively with the same rules.
 * getItemId gives a key built from owner and id.
 */
package kidl.player.is.api.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wall post or a newsfeed audio item. Both shapes give ownerId, id and date; a feed item's audios
 * go to attachments.music and its count to audioSize.
 */
public class VKPost extends VKModel{
	
	/**
	 * Null for a wall post without attachments; a feed item always gets one holding only its
	 * audios.
	 */
	public VKAttachments attachments;
	public ArrayList<VKPost> copy_history;
	/**
	 * Non-zero only for feed items; toJSONObject uses it to choose the feed shape.
	 */
	public int audioSize = 0;
	public int ownerId;
	public int id;
	public int like_count = 0;
	public int repost_count = 0;
	public boolean user_likes = false;
	public boolean user_reposted = false;
	public boolean this_broadcast = false;
	public long date;
	public boolean this_comment = false;
	
	/**
	 * date is required in both shapes. A feed item (source_id) needs audio.count and audio.items;
	 * a wall post needs id and owner_id or from_id. Anything else throws.
	 */
	public static VKPost parse(JSONObject item) throws JSONException{
		VKPost e = new VKPost();
		// getLong throws JSONException when date is missing, before either shape is read.
		e.date = item.getLong("date");
		// optInt gives 0 for a missing key, so these flags are true only for the value 1.
		e.this_comment = item.optInt("this_comment") == 1;
		e.this_broadcast = item.optInt("this_broadcast") == 1;
		if (item.has("source_id")){
			// post_id is optional and falls back to 0, while audio, count and items are all
			// required.
			e.ownerId = item.getInt("source_id");
			e.id = item.optInt("post_id");
			JSONObject audio = item.getJSONObject("audio");
			e.audioSize = audio.getInt("count");
			JSONArray items = audio.getJSONArray("items");
			e.attachments = new VKAttachments();
			for (int i = 0; i < items.length(); i++) {
				e.attachments.music.add(VKAudio.newInstance(items.getJSONObject(i)));
			}
		} else {
			e.id = item.getInt("id");
			// owner_id wins when both keys are present.
			e.ownerId = item.has("owner_id") ? item.getInt("owner_id") : item.getInt("from_id");
			if (item.has("attachments")) e.attachments = VKAttachments.parse(item.getJSONArray("attachments"));
			if (item.has("copy_history")){
				JSONArray history = item.getJSONArray("copy_history");
				e.copy_history = new ArrayList<VKPost>();
				for (int i = 0; i < history.length(); i++) {
					// Each repost in the chain follows the same rules, so one bad entry makes the
					// whole post throw.
					e.copy_history.add(parse(history.getJSONObject(i)));
				}
			}
			if (item.has("likes")){
				JSONObject likes = item.getJSONObject("likes");
				// A missing count gives 0 and a missing flag gives false, the same as the field
				// defaults.
				e.like_count = likes.optInt("count");
				e.user_likes = likes.optInt("user_likes") == 1;
			}
			if (item.has("reposts")){
				JSONObject reposts = item.getJSONObject("reposts");
				e.repost_count = reposts.optInt("count");
				e.user_reposted = reposts.optInt("user_reposted") == 1;
			}
		}
		return e;
	}
	
	/**
	 * Writes the feed shape when audioSize is non-zero and the wall shape otherwise; both parse
	 * back.
	 */
	public JSONObject toJSONObject() throws JSONException{
		JSONObject ret = new JSONObject();
		ret.put("date", date);
		if (this_comment) ret.put("this_comment", 1);
		if (this_broadcast) ret.put("this_broadcast", 1);
		// With audioSize 0 the wall shape is written even when attachments.music has items.
		if (audioSize != 0){
			JSONArray items = new JSONArray();
			if (attachments != null && attachments.music != null){
				for (int i = 0; i < attachments.music.size(); i++) {
					items.put(attachments.music.get(i).toJSONObject());
				}
			}
			JSONObject audio = new JSONObject();
			audio.put("count", audioSize);
			audio.put("items", items);
			ret.put("type", "audio");
			// type is written but parse does not read it; source_id is what selects the feed shape
			// on the way back.
			ret.put("source_id", ownerId);
			ret.put("post_id", id);
			ret.put("audio", audio);
		} else {
			ret.put("id", id);
			// owner_id is always written, so a post parsed from from_id comes back with owner_id.
			ret.put("owner_id", ownerId);
			if (attachments != null) ret.put("attachments", attachments.toJSONArray());
			if (copy_history != null){
				JSONArray history = new JSONArray();
				for (int i = 0; i < copy_history.size(); i++) {
					history.put(copy_history.get(i).toJSONObject());
				}
				ret.put("copy_history", history);
			}
			// likes and reposts are written even at zero, so parsing back restores the same counts
			// and flags.
			JSONObject likes = new JSONObject();
			likes.put("count", like_count);
			likes.put("user_likes", user_likes ? 1 : 0);
			ret.put("likes", likes);
			JSONObject reposts = new JSONObject();
			reposts.put("count", repost_count);
			reposts.put("user_reposted", user_reposted ? 1 : 0);
			ret.put("reposts", reposts);
		}
		return ret;
	}
	
	/**
	 * Returns "{}" if serialisation fails.
	 */
	@Override
	public String toString() {
		try {
			return toJSONObject().toString();
		} catch (JSONException e) {}
		return "{}";
	}
	
	@Override
	public String getItemId() {
		// Owner -1 and id 5 give "wall-1_5".
		return "wall" + ownerId + "_" + id;
	}
}
