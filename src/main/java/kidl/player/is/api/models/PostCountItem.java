/*
 * Tracks like and repost counters for one wall post keyed by owner and post id. newInstance reads
 * the JSON that toString writes, with 0/1 integers for the two flags, so a stored item
 * round-trips.
 */
package kidl.player.is.api.models;

import org.json.JSONObject;

public class PostCountItem {
	
	public int ownerId;
	public int postId;
	public int likeCount;
	public int repostCount;
	public boolean isLike;
	public boolean isRepost;
	
	public String getId(){
		return "postCount" + ownerId + "_" + postId;
	}
	
	/**
	 * Any missing key or non-numeric value makes this return null instead of throwing, so callers
	 * must check the result.
	 */
	public static PostCountItem newInstance(JSONObject item){
		PostCountItem it = null;
		try{
			it = new PostCountItem();
			it.ownerId = item.getInt("owner_id");
			it.postId = item.getInt("post_id");
			it.likeCount = item.getInt("like_count");
			it.repostCount = item.getInt("repost_count");
			it.isLike = item.getInt("is_like") == 1;
			it.isRepost = item.getInt("is_repost") == 1;
		}catch(Throwable e){
			it = null;
		}
		return it;
	}
	
	public PostCountItem(){
		ownerId = 0;
		likeCount = 0;
		repostCount=0;
		postId = 0;
		isLike = false;
		isRepost = false;
	}
	
	/**
	 * Unlike getId this has no prefix: owner -3 and post 9 give "-3_9" here and "postCount-3_9"
	 * from getId.
	 */
	public String getItemId() {
		return ownerId + "_" + postId;
	}
	
	@Override
	public String toString(){
		JSONObject item = new JSONObject();
		try{
			item.put("owner_id", ownerId);
			item.put("post_id", postId);
			item.put("like_count", likeCount);
			item.put("repost_count", repostCount);
			item.put("is_like", isLike ? 1 : 0);
			item.put("is_repost", isRepost ? 1 : 0);
		}catch(Throwable e){}
		return item.toString(); 
	}
}
