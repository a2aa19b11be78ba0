package kidl.player.is.api.models;

import org.json.JSONObject;

/**
 * A photo attachment. It keeps the JSON it was parsed from, and toString gives that back.
 */
public class VKPhoto{
	
	private JSONObject json;
	
	public static VKPhoto parse(JSONObject item){
		VKPhoto e = new VKPhoto();
		e.json = item;
		return e;
	}
	
	@Override
	public String toString() {
		return json.toString();
	}
}
