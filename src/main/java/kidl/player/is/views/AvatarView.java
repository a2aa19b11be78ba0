/*
 * Shows a round avatar image, loaded by Fresco's SimpleDraweeView, over a drawn placeholder. Every
 * constructor runs init, which sets circle rounding and a default AvatarDrawable placeholder; set,
 * setPhoto and setAnon each replace the placeholder and then either load a photo URI or leave only
 * the placeholder visible.
 */
package kidl.player.is.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import kidl.player.is.api.models.VKOwner;

public class AvatarView extends SimpleDraweeView {
    public AvatarView(Context context) {
        super(context);
        init();
    }

    public AvatarView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init();
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void set(VKOwner owner){
        setImageURI("");
        // With a null owner the placeholder from the previous call stays in place.
        if(owner != null){
            getHierarchy().setPlaceholderImage(new AvatarDrawable(owner));
            // Only owners flagged with isPhoto get an image request; the rest show their
            // AvatarDrawable alone.
            if(owner.isPhoto){
                setImageURI(owner.getUri());
            }
        }
    }
    public void setPhoto(String name, String photo){
        setImageURI("");
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setInfo(1, name, "", false);
        getHierarchy().setPlaceholderImage(avatarDrawable);
        setImageURI(Uri.parse(photo));
    }
    /**
     * Shows only the placeholder with "?"; no image is requested.
     */
    public void setAnon(){
        setImageURI("");
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setInfo(2, "?", "", false);
        getHierarchy().setPlaceholderImage(avatarDrawable);
    }
    private void init(){
        // The corner radius has no effect once setRoundAsCircle(true) makes the image a circle.
        RoundingParams roundingParams = RoundingParams.fromCornersRadius(5f);
        roundingParams.setRoundAsCircle(true);
        getHierarchy().setRoundingParams(roundingParams);
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setInfo(0, "V", "K", false);
        getHierarchy().setPlaceholderImage(avatarDrawable);
    }
}
