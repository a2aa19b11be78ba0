/*
 * Turns a JSON chat message into public fields, requiring id, chat_id, from_id, message and out
 * while filling optional keys with defaults. A missing or non-object "from" yields the placeholder
 * ChatUser, and the photo fields are set only when "photo_url" is present.
 */
package kidl.player.is.api.chat_model;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage{
	
	public int id;
	public int chat_id;
	public int from_id;
	public String message;
	public int snap;
	public boolean out;
	public int text_size;
	public ChatUser from;
	public String photoBig = null;
	public String photoThumb = null;
	public boolean isPhoto = false;
	public int views;
	public int photo_width = 200;
	public int photo_height = 200;
	
	public ChatMessage(JSONObject item) throws JSONException{
		id = item.getInt("id");
		chat_id = item.getInt("chat_id");
		from_id = item.getInt("from_id");
		message = item.getString("message");
		snap = 0;
		out = item.getInt("out") == 1;
		text_size = 0;
		// Negative sizes are folded to positive, so -14 is stored as 14; when the key is absent
		// the size stays 0.
		if (item.has("text_size")) text_size = Math.abs(item.getInt("text_size")); 
		if (item.has("from") && item.get("from") instanceof JSONObject && !item.isNull("from")){
			from = new ChatUser(item.getJSONObject("from"));
		}else from = new ChatUser();
		if (item.has("snap")) snap = item.getInt("snap");
		if (item.has("views")) views = item.getInt("views"); else views = 0;
		isPhoto = item.has("photo_url");
		if (isPhoto){
			photoBig = item.getString("photo_url");
			// Without a string thumbnail, the full-size photo URL doubles as the thumbnail.
			if (item.has("photo_thumb") && item.get("photo_thumb") instanceof String) photoThumb = item.getString("photo_thumb");
			else photoThumb = photoBig;
		}
		// Dimensions are taken only when photo_width is an Integer and photo_height exists; a
		// reported 0 in either falls back to the 200 default, e.g. width 0 and height 150 give 200
		// by 150.
		if (isPhoto && item.has("photo_width") && item.get("photo_width") instanceof Integer && item.has("photo_height")){
			photo_width = item.getInt("photo_width");
			if (photo_width == 0) photo_width = 200;
			photo_height= item.getInt("photo_height");
			if (photo_height == 0) photo_height = 200;
		}
	}
	
}
