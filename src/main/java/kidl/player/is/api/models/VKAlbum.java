/*
 * Represents a photo album read from JSON, or a synthetic list entry built from a title and one of
 * the LIST_ constants used as its id. Its item id uses the same "album" format that VKModel.getId
 * produces for JSON holding owner_id, id and title.
 */
package kidl.player.is.api.models;

import org.json.JSONException;
import org.json.JSONObject;

public class VKAlbum extends VKModel{
	
	public static final int LIST_FRIENDS = -3001;
	public static final int LIST_GROUPS = -3002;
	public static final int LIST_POPULAR = -1001;
	public static final int LIST_RECOMMENDATION = -1002;
	public static final int LIST_FROM_PHONE  =6000;
	public static final int LIST_GLOBAL_CHATS  =-2000;
	public static final int LIST_SETTINGS = 5000;
	public static final int LIST_SEARCH = 7000;
	
	public int id;
	public int owner_id;
	public String title;
	
	public VKAlbum(JSONObject item) throws JSONException{
		super();
		id = item.getInt("id");
		owner_id = item.getInt("owner_id");
		title = item.getString("title");
	}
	
	/**
	 * Synthetic entries get owner 0, so ("x", LIST_FRIENDS) yields the item id "album0_-3001".
	 */
	public VKAlbum(String _title, int _id) {
		id = _id;
		title = _title;
		owner_id = 0;
	}

	@Override
	public String getItemId() {
		return "album" + owner_id + "_" + id;
	}
}
