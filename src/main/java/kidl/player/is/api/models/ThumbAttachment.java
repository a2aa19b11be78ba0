package kidl.player.is.api.models;

import android.net.Uri;

/**
 * Attachment with a thumbnail URL whose display size, line break and floating are set by layout.
 */
public interface ThumbAttachment{

	public Object getThis();
	public Uri getThumbURL();
	/**
	 * 
	 * @param width float
	 * @param height float
	 * @param breakAfter boolean
	 * @param floating boolean
	 */
	public void setViewSize(float width, float height, boolean breakAfter, boolean floating);
	
	public int getWidth();
	
	public int getWidth(char set);
	
	public int getHeight();
	
	public float getRatio();
	
	public boolean breakAfter();
	
	public boolean floating();
	
	
}
