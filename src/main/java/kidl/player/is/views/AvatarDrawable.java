package kidl.player.is.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import kidl.player.is.api.models.VKOwner;

/**
 * Placeholder avatar: a circle in a colour picked by id, with up to two initials in white.
 */
public class AvatarDrawable extends Drawable {
    private static final int[] COLORS = {0xFFE56555, 0xFFF28C48, 0xFF8E85EE, 0xFF76C84D, 0xFF5FBED5, 0xFF549CDD, 0xFFF2749A};

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String initials = "";

    public AvatarDrawable() {
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setInfo(0, "", "", false);
    }

    /**
     * A user's name is "First Last" and gives two initials; other owners give the first letter of
     * their name.
     */
    public AvatarDrawable(VKOwner owner) {
        this();
        String name = owner.name;
        int space = name.indexOf(' ');
        if (owner.type == VKOwner.USER && space > 0) setInfo(owner.id, name.substring(0, space), name.substring(space + 1), false);
        else setInfo(owner.id, name, "", false);
    }

    /**
     * The last argument is not used.
     */
    public void setInfo(int id, String firstName, String lastName, boolean flag) {
        circlePaint.setColor(getColorForId(id));
        circlePaint.setAlpha(textPaint.getAlpha());
        initials = "";
        if (firstName != null && firstName.length() > 0) initials += firstName.substring(0, 1);
        if (lastName != null && lastName.length() > 0) initials += lastName.substring(0, 1);
        initials = initials.toUpperCase();
        invalidateSelf();
    }

    /**
     * The same id always gives the same colour; negative ids work too.
     */
    public static int getColorForId(int id) {
        return COLORS[Math.abs(id % COLORS.length)];
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float size = Math.min(b.width(), b.height());
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), size / 2f, circlePaint);
        textPaint.setTextSize(size * 0.4f);
        float y = b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(initials, b.exactCenterX(), y, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        circlePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
