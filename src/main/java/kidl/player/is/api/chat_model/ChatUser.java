/*
 * Holds a chat participant's id, name and photo, either read from JSON (all three keys required)
 * or filled with fixed placeholder values.
 */
package kidl.player.is.api.chat_model;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatUser{
	
	public int id;
	public String name;
	public String photo;
	
	public ChatUser(JSONObject item) throws JSONException{
		id = item.getInt("id");
		name = item.getString("name");
		photo = item.getString("photo");
	}

	/**
	 * Placeholder that ChatMessage uses when a message carries no usable "from" object.
	 */
	public ChatUser() {
		id = 3;
		name = "DELETED";
		photo = "http://vk.com/images/camera_100.png";
	}
	
}
