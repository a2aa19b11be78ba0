package kidl.player.is.api.models;

import org.json.JSONObject;

/**
 * A video attachment. It keeps the JSON it was parsed from, and toString gives that back.
 */
public class VKVideo{
	
	private JSONObject json;
	
	public static VKVideo parse(JSONObject item){
		VKVideo e = new VKVideo();
		e.json = item;
		return e;
	}
	
	@Override
	public String toString() {
		return json.toString();
	}
}
