/*
 * Splits a JSON attachment array into three lists by the key each entry carries: photos and videos
 * into media, audio into music, wall posts and wall replies into other. toJSONArray writes them
 * back as typed entries list by list, so the original interleaving of kinds is not kept.
 */
package kidl.player.is.api.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKAttachments{
	
	public ArrayList<Object> media = new ArrayList<Object>();
	public ArrayList<Object> other = new ArrayList<Object>();
	public ArrayList<VKAudio> music = new ArrayList<VKAudio>();
	public boolean isAttach = false;
	public int type = -1;
	
	/**
	 * Key precedence is photo, video, audio, wall, then wall_reply; an entry with none of these is
	 * dropped. isAttach is set even for an empty array.
	 */
	public static final VKAttachments parse(JSONArray items) throws JSONException{
		VKAttachments e = new VKAttachments();
		JSONObject item;
		e.isAttach = true;
		for (int i = 0; i < items.length(); i++) {
		    item = items.getJSONObject(i);
		    if (item.has("photo")) e.media.add(VKPhoto.parse(item.getJSONObject("photo")));
			else if (item.has("video")) e.media.add(VKVideo.parse(item.getJSONObject("video")));
			else if (item.has("audio")) e.music.add(VKAudio.newInstance(item.getJSONObject("audio")));
			else if (item.has("wall")) {
				e.other.add(VKPost.parse(item.getJSONObject("wall")));
			} else if (item.has("wall_reply")) {
				// Marks the nested object before parsing so VKPost treats it as a comment, which
				// toJSONArray later reads through this_comment to choose the "wall_reply" type;
				// this writes into the caller's JSON.
				item.getJSONObject("wall_reply").put("this_comment", 1);
				e.other.add(VKPost.parse(item.getJSONObject("wall_reply")));
			}
		}
		return e;
	}
 
	public String getIds(){
		String ret = "";
		if (media != null && media.size() != 0){
			for (int i = 0; i < media.size(); i++) {
				
			}
		}
		return ret;
	}
	
	/**
	 * Each entry is rebuilt by parsing the item's toString, so media items and posts must render
	 * as JSON objects. Media items that are neither VKVideo nor VKPhoto, and other items that are
	 * not VKPost, are skipped.
	 */
	public JSONArray toJSONArray() throws JSONException{
		JSONArray ret = new JSONArray();
		JSONObject entry;
		Object item;
		if (media != null){
			for (int i = 0; i < media.size(); i++) {
				item = media.get(i);
				entry = new JSONObject();
				if (item instanceof VKVideo){
					entry.put("type", "video");
					entry.put("video", new JSONObject(item.toString()));
					ret.put(entry);
				}else if  (item instanceof VKPhoto){
					entry.put("type", "photo");
					entry.put("photo", new JSONObject(item.toString()));
					ret.put(entry);
				}
			}
		}
		if (music != null){
			for (int i = 0; i < music.size(); i++) {
				item = music.get(i);
				entry = new JSONObject();
				entry.put("type", "audio");
				entry.put("audio", ((VKAudio)item).toJSONObject());
				ret.put(entry);
			}
		}
		if (other != null){
			for (int i = 0; i < other.size(); i++) {
				item = other.get(i);
				entry = new JSONObject();
				if (item instanceof VKPost){
					VKPost v = (VKPost) item;
					if (v.this_comment){
						entry.put("type", "wall_reply");
						entry.put("wall_reply", new JSONObject(v.toString()));
					} else { 
						entry.put("type", "wall");
						entry.put("wall", new JSONObject(v.toString()));
					}
					ret.put(entry);
				}
			}
		}
		return ret;
	}
}
