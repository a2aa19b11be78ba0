/*
 * Models one audio track parsed from JSON and resolves where it plays from. newInstance blanks the
 * stream URL for blocked artists or titles, marks the track blocked when no URL remains, and looks
 * up a stored local copy through Application by item id. getUri then prefers a content URI or an
 * existing local file and falls back to the URL, dropping the stored copy when its file is gone.
 * toJSONObject writes the form that newInstance reads.
 */
package kidl.player.is.api.models;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import kidl.player.is.Application;
import kidl.player.is.BlockArtists;
import kidl.player.is.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class VKAudio extends VKModel{
 
	public boolean fromPhone = false;
	
	public boolean block;
	public int id;
	public int owner_id;
	public String artist;
	public String title;
	public int duration;
	public int lyrics_id = -1;
	public int album_id = -1;
	public int genre_id = -1;
	public long date = 0;
	public String url;
	public long size = 0;//for files
	public boolean isFile = false;
	public String file = "";
	
	@Override
	public int hashCode() {
		// Built from the fields equals compares, so equal tracks hash alike.
		return title.toLowerCase().hashCode() * 31 + artist.toLowerCase().hashCode();
	}
	/**
	 * Identity ignores id and owner: two tracks match when title and artist agree
	 * case-insensitively, so "Song" by "ABC" equals "song" by "abc".
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof VKAudio){
			VKAudio t = (VKAudio)o;
			if (t.title.toLowerCase().equals(title.toLowerCase()) && t.artist.toLowerCase().equals(artist.toLowerCase())) return true; 
		}
		return false;
	}
	
	/**
	 * Checked live on each call, unlike the isFile field: true for any content: string, otherwise
	 * only when the path exists on disk; errors give false.
	 */
	public boolean isFile(){
		boolean ret = false;
		try{
			if (!TextUtils.isEmpty(file)){
				if (file.startsWith("content:")) ret = true;
				else{
					File f = new File(file);
					if (f.exists()) ret = true;
					else ret = false;
				}
			}
		}catch(Throwable e){}
		return ret;
	}
	 
	public static VKAudio parse(String response){
		JSONObject json;
		VKAudio e = null;
		try {
			json = new JSONObject(response);
			e = newInstance(json);
		} catch (Throwable ignored) {}
		return e;
	}
	 
	/**
	 * id, owner_id, title, artist, duration and date are required and throw when absent; the other
	 * keys keep their defaults.
	 */
	public static VKAudio newInstance(JSONObject item) throws JSONException {
		VKAudio e = new VKAudio();
		e.id = item.getInt("id");
		e.owner_id = item.getInt("owner_id");
		e.title = item.getString("title");
		e.artist = item.getString("artist");
		e.duration = item.getInt("duration");
		e.date = item.getLong("date");
		if (item.has("file")) e.file = item.getString("file");
		if (item.has("size")) e.size = item.getInt("size");
		if (item.has("url")) {
			e.url = item.getString("url");
			// A track counts as blocked when its URL is empty, whether the JSON gave none or it
			// was cleared here because BlockArtists matched.
			if(!TextUtils.isEmpty(e.url) && (BlockArtists.isBlock(e.artist) || BlockArtists.isBlock(e.title))) e.url = "";
		}
		else e.url = "";
		e.block = TextUtils.isEmpty(e.url);
		
		if (item.has("lyrics_id")) e.lyrics_id = item.getInt("lyrics_id");
		if (item.has("album_id")) e.album_id = item.getInt("album_id");
		if (item.has("genre_id")) e.genre_id = item.getInt("genre_id");
		// The stored copy is looked up only when the JSON gave no file path; a path from JSON is
		// kept and leaves the isFile field false.
		if (TextUtils.isEmpty(e.file)){
			VKAudio stored = Application.getFile(e.getItemId());
			if (stored != null){
				e.isFile = true;
				e.file = stored.file;
			}else{
				e.isFile = false;
				e.file = "";
			}
		}
		return e;
	}
	
	/**
	 * Defaults (-1 ids, empty file, size 0) are left out, so reading the result back through
	 * newInstance restores them.
	 */
	public JSONObject toJSONObject() throws JSONException{
		JSONObject ret = new JSONObject();
		ret.put("id", id);
		ret.put("owner_id", owner_id);
		ret.put("title", title);
		ret.put("artist", artist);
		ret.put("duration", duration);
		ret.put("date", date);
		ret.put("url", url);
		if (lyrics_id != -1) ret.put("lyrics_id", lyrics_id);
		if (album_id != -1) ret.put("album_id", album_id);
		if (genre_id != -1) ret.put("genre_id", genre_id);
		if (!TextUtils.isEmpty(file)) ret.put("file", file);
		if (size != 0) ret.put("size", size);
		return ret;
	}
	
	/**
	 * Order matters: content URIs go straight to Uri.parse because they are not filesystem paths.
	 */
	public Uri getUri(){
		Uri ret = null;
		if (TextUtils.isEmpty(file)){
			Log.e("MusicPlayerGO", "not file: " + this);
			ret = Uri.parse(url);
		}
		else if (file.startsWith("content:")){
			Log.e("MusicPlayerGO", "content: " + file);
			ret = Uri.parse(file);
		}else{
			File f = new File(file);
			if (f.exists()) ret = Uri.fromFile(f);
			else{
				// A vanished local file is forgotten both here and in Application's store, and
				// playback falls back to the URL.
				file = "";
				isFile = false;
				Application.deleteAudio(getItemId());
				ret = Uri.parse(url);
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		try {
			return toJSONObject().toString();
		} catch (JSONException e) {}
		return "{}";
	}

	@Override
	public String getItemId() {
		return "audio" + owner_id + "_" + id;
	}
}
