/*
 * Represents a user, group, chat or link shown as an owner, built from an id alone, from one of
 * several JSON shapes, or from its own saved form. parse picks the shape by key, toJSON writes the
 * saved form marked with "sql" that parse reads back, and the object field carries type-specific
 * data between them.
 */
package kidl.player.is.api.models;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKOwner extends VKModel{
	
	public String name;
	public String photo = null;
	public String photoBig = null;
	public String other = null;
	public int id = 0;
	public int type;
	/**
	 * For USER an int[]{time, type} of last activity, for CHAT an Integer member count; GROUP and
	 * LINK leave it null.
	 */
	public Object object;
	public boolean verified;
	public int sex = 0;
	public static final int USER = 1;
	public static final int GROUP = 2;
	public static final int CHAT = 3;
	public static final int LINK = 4;
	public boolean isPhoto = false;
	public boolean writeMessage = true;
	
	public VKOwner(){}
	
	public VKOwner(int ownerId){
		id = ownerId;
		object = null;
		name = "...";
		photo = null;
		photoBig = null;
		// Groups are stored negated, as parse does, e.g. -42.
		if (ownerId >= 1000000000 || (ownerId <= 0 && -2000000000 <= ownerId)) {
			if (ownerId < 0 || (ownerId > 1000000000  && ownerId < 2000000000)) type = GROUP;
			else if (ownerId == 0) type = LINK;
			else{
				object = 0;
				type = CHAT;
			}
		}
		else type = USER;
		verified = false;
	}
	
	/**
	 * True for id 0 or for the "..." name that the id-only constructor assigns.
	 */
	public boolean isEmpty(){
		return id == 0 || name.equals("...");
	}
	
	public boolean isPhoto(){
		return photo != null && photoBig != null;
	}
	
	@Override
	public String getItemId() {
		return "owner" + id;
	}
	
	/**
	 * The first matching shape wins: saved form ("sql"), user with first and last name, link with
	 * url, chat with title, then group with name; when none matches, fields keep their defaults.
	 */
	public static VKOwner parse(JSONObject o) throws JSONException{
		VKOwner prof = new VKOwner();
		prof.object = null;
		// In the saved form writeMessage depends only on the key being present, matching toJSON,
		// which writes it only when true.
		if (o.has("sql")){
			prof.writeMessage = o.has("can_write_private_message");
			prof.id = o.getInt("id");
			prof.name = o.getString("name");
			if (o.has("photo") && o.has("photoBig")){
				prof.photo = o.getString("photo");
				prof.photoBig = o.getString("photoBig");
				prof.isPhoto = true;
			}
			prof.type = o.getInt("type");
			prof.verified = o.getInt("verified") == 1;
			if (o.has("sex")) prof.sex = o.getInt("sex");
			if (o.has("other")) prof.other = o.getString("other");
			switch (prof.type) {
				case USER:
					if (o.has("last_time")) prof.object = new int[]{o.getInt("last_time"), o.getInt("last_type")};
					else prof.object = new int[]{0, 0};
					break;
				case CHAT:
					prof.object = o.has("members_count") ? o.getInt("members_count") : 0;
					break;
			}
		} else if (o.has("first_name") && o.has("last_name")) {
			prof.id = o.getInt("id");
			prof.name = o.getString("first_name") + " " + o.getString("last_name");
			if (o.has("has_photo") && o.getInt("has_photo") == 1){
				prof.isPhoto = true;
				prof.photo = o.getString("photo_50");
				prof.photoBig = o.getString("photo_100");
			} else if (o.has("photo_100") && o.has("photo_50")){
				if(!o.getString("photo_50").startsWith("http://vk") && !o.getString("photo_50").startsWith("https://vk")){
					prof.isPhoto = true;
					prof.photo = o.getString("photo_50");
					prof.photoBig = o.getString("photo_100");
				} else {
					prof.photo = null;
					prof.photoBig = null;
				}
			} else {
				prof.photo = null;
				prof.photoBig = null;
			}
			prof.writeMessage = o.has("can_write_private_message") && o.getInt("can_write_private_message") == 1;
			if (o.has("sex")) prof.sex = o.getInt("sex");
			if (o.has("verified")) prof.verified = o.getInt("verified") == 1;
			else prof.verified = false;
			prof.type = USER;
			if (o.has("last_seen")){
				JSONObject last = o.getJSONObject("last_seen");
				int [] lastSeen = new int[2];
				lastSeen[0] = last.getInt("time");
				// Platforms 1, 2, 4, 5 and 6 are stored as last type 1 and every other value as 2,
				// e.g. platform 7 becomes 2.
				switch (last.getInt("platform")) {
					case 1:
					case 2:
					case 4:	
					case 5:
					case 6:
						lastSeen[1] = 1;
						break;
					default: lastSeen[1] = 2;
						break;
				}
				prof.object = lastSeen;
			}
		} else if (o.has("url")){
			prof.id = 0;
			prof.verified = false;
			prof.name = o.getString("title");
			prof.type = LINK;
			if (o.has("photo_100") && o.has("photo_50")) {
				prof.photo = o.getString("photo_50");
				prof.photoBig = o.getString("photo_100");
				prof.isPhoto = true;
			}
			prof.other = o.getString("url");
		}else if (o.has("title")){
			prof.id = o.getInt("id") + 2000000000;
			prof.name = o.getString("title");
			prof.type = CHAT;
			prof.verified = false;
			if (o.has("photo_100") && o.has("photo_50")) {
				prof.photo = o.getString("photo_50");
				prof.photoBig = o.getString("photo_100");
				prof.isPhoto = true;
			}
			if (o.has("users") && o.get("users") instanceof JSONArray)  prof.object = o.getJSONArray("users").length();
			else prof.object = 0;
			
		}else if (o.has("name")){
			// Group ids are negated, so group 42 becomes -42, which the id constructor also maps
			// to GROUP.
			prof.id = -o.getInt("id");
			prof.type = GROUP;
			prof.name = o.getString("name");
			if (o.has("has_photo") && o.getInt("has_photo") == 1 && o.has("photo_100") && o.has("photo_50")){
				prof.photo = o.getString("photo_50");
				prof.photoBig = o.getString("photo_100");
				prof.isPhoto = true;
			}
			if (o.has("verified")) prof.verified = o.getInt("verified") == 1;
			else prof.verified = false;
		}
		return prof;
	}

	public Uri getUri(){
		if (!isPhoto()) return null;
		return Uri.parse(photoBig);
	}
	
	/**
	 * A null object is written as zero values; a non-null object must have its type's shape or the
	 * cast throws ClassCastException.
	 */
	public JSONObject toJSON() throws JSONException{
		JSONObject ret = new JSONObject();
		ret.put("id", id);
		ret.put("name", name);
		if (isPhoto) {
			ret.put("photo", photo);
			ret.put("photoBig", photoBig);
		}
		if (writeMessage) ret.put("can_write_private_message", 1);
		ret.put("type", type);
		ret.put("verified", verified ? 1 : 0);
		ret.put("sql", 1);
		if (sex != 0) ret.put("sex", sex);
		if (other != null) ret.put("other", other);
	    switch (type) {
			case USER:
				if (object == null){
					ret.put("last_time", 0);
					ret.put("last_type", 0);
				} else {
					int[] user = (int[])object;
					ret.put("last_time", user[0]);
					ret.put("last_type", user[1]);
				}
				break;
			case CHAT:
				ret.put("members_count", object == null ? 0 : (Integer)object);
				break;
		}
		return ret;
	}
	
	@Override
	public String toString() {
		try {
			return toJSON().toString();
		} catch (JSONException e) {}
		// Returns null rather than "{}" when serialisation fails.
		return null;
	}
}
