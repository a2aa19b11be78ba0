/*
 * Builds one chat list entry from a JSON object, reading id, type, title and photo and handing the
 * nested "message" object to ChatMessage; any missing key throws JSONException.
 */
package kidl.player.is.api.chat_model;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatDialog{
	
	public int id;
	public int type;
	public String title;
	public String photo;
	public ChatMessage message;
	
	public ChatDialog(JSONObject item) throws JSONException{
		id = item.getInt("id");
		type = item.getInt("type");
		title = item.getString("title"); 
		photo = item.getString("photo"); 
		message = new ChatMessage(item.getJSONObject("message"));
	}
	
}
