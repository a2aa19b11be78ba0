/*
 * Shows a center-cropped chat image, with a light gray placeholder until loading finishes;
 * setImage starts the load and returns Helper.resize(w, h, 200) for the caller to size the view
 * with.
 */
package kidl.player.is.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import kidl.player.is.Helper;

public class ChatPhoto extends SimpleDraweeView {
    public ChatPhoto(Context context) {
        super(context);
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        getHierarchy().setPlaceholderImage(new ColorDrawable(Color.parseColor("#E0E0E0")));

    }
    public int setImage(String uri, int w, int h){
        int optimal = Helper.resize(w, h, 200);
        setImageURI(Uri.parse(uri));
        return optimal;
    }

}
