/*
 * Base for models that expose a string item id, plus a helper that derives the same kind of id
 * straight from JSON without building the model.
 */
package kidl.player.is.api.models;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VKModel {
	
	/**
	 * Builds an id string for the given item
	 * @param o
	 * @return {@link String} 
	 * @throws JSONException
	 */
	
	public static String getId(JSONObject o) throws JSONException{
		// Keys are tested in order, so an object with "artist" is treated as audio even if it has
		// a title; {"owner_id":5,"id":7,"title":"x"} gives "album5_7". Objects without owner_id
		// are parsed as owners, and any failure there returns "item".
		if (o.has("artist")) return "audio" + o.getInt("owner_id") + "_" + o.getInt("id");
		else if (o.has("from_id")) return "wall" + o.getInt("owner_id") + "_" + o.getInt("id");
		else if (o.has("owner_id") && o.has("id") && o.has("title")) return "album" + o.getInt("owner_id") + "_" + o.getInt("id");
		else if (o.has("owner_id")) return "item" + o.getInt("owner_id") + "_" + o.getInt("id");
		else {
			try{
				VKOwner own = VKOwner.parse(o);
				return own.getItemId();
			}catch(Throwable e){}
		}
		return "item";
	}
	
	public abstract String getItemId();
	  
	
}
