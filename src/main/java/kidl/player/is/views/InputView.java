/*
 * Builds the message bar at the bottom of a chat and reports user actions through an OnTextSend
 * listener. The constructors build nothing: setOnlyPhoto must be called before init, which clears
 * children and lays out either a single tappable photo strip or a row with a camera button, a
 * multi-line text field and a send button. Only the second layout creates messageInput, so getText
 * returns "" until that mode is built, and setText and addText depend on it. In both callbacks a
 * tap maps to needCompress false and a long press to true.
 */
package kidl.player.is.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kidl.player.is.R;
import kidl.player.is.UI;

public class InputView extends LinearLayout {
    private EditText messageInput = null;
    /**
     * Listener for send and photo actions; it may stay null, in which case clicks do nothing
     * except the send button still clearing the text.
     */
    OnTextSend onTextSend = null;
    /**
     * Read only by init, so changing it afterwards has no effect until init runs again.
     */
    private boolean onlyPhoto = false;
    public boolean isDialog = false;

    public InputView(Context context) {
        super(context);
    }

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnlyPhoto(boolean onlyPhoto) {
        this.onlyPhoto = onlyPhoto;
    }

    public void setOnTextSend(OnTextSend onTextSend){
        this.onTextSend = onTextSend;
    }

    public void setText(String s){
        messageInput.setText(s);
    }
    /**
     * Appends s after a space, moves the cursor to the end and focuses the field; "hi" plus
     * "there" gives "hi there" with the cursor at 8. Any failure, such as the field not existing
     * yet, is ignored.
     */
    public void addText(String s){
        try {
            String newText = messageInput.getText() + " " + s;
            messageInput.setText(newText);
            messageInput.setSelection(newText.length());
            messageInput.requestFocus();
        }catch (Throwable e){

        }
    }
    public String getText(){
        // Returns "" when the field does not exist, which is the case in photo-only mode or before
        // init.
        return messageInput == null ? "" : String.valueOf(messageInput.getText());
    }

    public void init(){
        // Clearing first lets init be called again after setOnlyPhoto changes without stacking a
        // second bar.
        removeAllViews();
        setOrientation(VERTICAL);

        // The shadow drawable at alpha 100 of 255 sits as a 3dp strip on top of the bar.
        View shadow = new View(getContext());
        shadow.setBackgroundResource(R.drawable.header_shadow_reverse);
        shadow.getBackground().setAlpha(100);
        addView(shadow, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(3)));
        if(onlyPhoto){
            RelativeLayout photoStrip = new RelativeLayout(getContext());
            photoStrip.setBackgroundColor(Color.WHITE);
            photoStrip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(onTextSend != null){
                        onTextSend.onSelectPhoto("", false);
                    }
                }
            });
            photoStrip.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Reports the long press as handled only when a listener received it;
                    // otherwise releasing the press also fires the normal click, which does
                    // nothing without a listener.
                    boolean handled = false;
                    if(onTextSend != null){
                        onTextSend.onSelectPhoto("", true);
                        handled = true;
                    }
                    return handled;
                }
            });

            TextView textView = new TextView(getContext());
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setPadding(UI.dp(10), 0, 0 ,0);
            textView.setGravity(Gravity.CENTER);
            // The id lets the camera icon below be placed left of this label.
            textView.setId(R.id.textView);
            textView.setText("Фотография");
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            photoStrip.addView(textView, layoutParams);

            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.mipmap.ic_camera);
            imageView.getDrawable().setColorFilter(Color.parseColor("#777777"), PorterDuff.Mode.MULTIPLY);
            layoutParams = new RelativeLayout.LayoutParams(UI.dp(50), UI.dp(50));
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.textView);
            // START_OF exists only from API 17; it keeps the icon before the label in
            // right-to-left layouts, while LEFT_OF covers older versions.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.START_OF, R.id.textView);
            }
            photoStrip.addView(imageView, layoutParams);
            addView(photoStrip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }else {
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setBackgroundColor(Color.WHITE);
            linearLayout.setOrientation(HORIZONTAL);

            messageInput = new EditText(getContext());

            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.mipmap.ic_camera);
            imageView.getDrawable().setColorFilter(Color.parseColor("#777777"), PorterDuff.Mode.MULTIPLY);
            linearLayout.addView(imageView, new LayoutParams(UI.dp(50), UI.dp(50)));
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(onTextSend != null){
                        // The current text is handed over with the photo request and cleared only
                        // when a listener took it.
                        onTextSend.onSelectPhoto(String.valueOf(messageInput.getText()), false);
                        messageInput.setText("");
                    }
                }
            });
            imageView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    boolean handled = false;
                    if(onTextSend != null){
                        onTextSend.onSelectPhoto(String.valueOf(messageInput.getText()), true);
                        messageInput.setText("");
                        handled = true;
                    }
                    return handled;
                }
            });

            // No full-screen extract editor in landscape; sentences start capitalised and Enter
            // inserts new lines.
            messageInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            messageInput.setInputType(messageInput.getInputType() | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);


            messageInput.setSingleLine(false);
            // The field grows up to four lines and then scrolls; bottom gravity keeps the text at
            // the bottom of the field.
            messageInput.setMaxLines(4);

            messageInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

            messageInput.setGravity(Gravity.BOTTOM);
            messageInput.setPadding(UI.dp(12), UI.dp(11), 0, UI.dp(12));
            // A null background removes the default EditText underline.
            messageInput.setBackgroundDrawable(null);
            messageInput.setTextColor(Color.BLACK);
            messageInput.setHintTextColor(0xffb2b2b2);
            messageInput.setHint("Сообщение");
            linearLayout.addView(messageInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

            ImageView sendButton = new ImageView(getContext());
            sendButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            sendButton.setImageResource(R.mipmap.ic_send);
            sendButton.getDrawable().setColorFilter(Color.parseColor("#4F81B6"), PorterDuff.Mode.MULTIPLY);
            sendButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    String text = String.valueOf(messageInput.getText());
                    // Empty text sends nothing; non-empty text is cleared even when no listener is
                    // set.
                    if (!TextUtils.isEmpty(text)) {
                        if(onTextSend != null){
                            onTextSend.onSend(text, false);
                        }
                        messageInput.setText("");
                    }
                }
            });
            sendButton.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    boolean handled = false;
                    String text = String.valueOf(messageInput.getText());
                    // Same as a tap but reports needCompress true, and reports the press as
                    // handled only when there was text to send.
                    if (!TextUtils.isEmpty(text)) {
                        if(onTextSend != null){
                            onTextSend.onSend(text, true);
                        }
                        messageInput.setText("");
                        handled = true;
                    }
                    return handled;
                }
            });
            linearLayout.addView(sendButton, new LayoutParams(UI.dp(50), UI.dp(50)));
            addView(linearLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Callbacks fired by the bar; needCompress is false for a tap and true for a long press on the
     * same button.
     */
    public interface OnTextSend {
        public void onSend(String text, boolean needCompress);
        public void onSelectPhoto(String text, boolean needCompress);
    }
}
