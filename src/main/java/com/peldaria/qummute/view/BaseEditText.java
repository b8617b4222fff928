/*
 * Text field that drops emoji-like input, shows a clear icon at its right edge while it is focused
 * and non-empty, and empties itself when that icon area is tapped. It posts KeyboardShowing on
 * gaining focus and KeyboardDismissed on the back key, so other screens can react without a
 * reference to the field. updateClearDrawable is the one place the icon is shown or hidden, called
 * on focus changes and, for inflated views, after each text change.
 */
package com.peldaria.qummute.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.peldaria.qummute.R;

import org.greenrobot.eventbus.EventBus;

public class BaseEditText extends AppCompatEditText {

    private Drawable    mClearDrawable;
    private boolean     mShowClearButton;


    public BaseEditText(Context context) {
        super(context);
        mShowClearButton = true;
        init(context);
    }


    public BaseEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShowClearButton = true;
        init(context);
    }


    public BaseEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mShowClearButton = true;
        init(context);
    }


    private class EmojiExcludeFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // If any character in the inserted range is of either type, the whole insertion is
            // dropped, not just that character; returning null accepts the input as typed.
            for (int index = start; index < end; index++) {
                int type = Character.getType(source.charAt(index));

                //Type 19 (surrogate) covers most emojis. Type 28 (other symbol) covers some additional emojis.

                if (type == 19 || type == 28) {
                    return "";
                }
            }

            return null;
        }
    }


    public static class KeyboardShowing {

    }


    public static class KeyboardDismissed {

    }


    private void init(Context context) {
        setFilters(new InputFilter[] {new EmojiExcludeFilter()});

        mClearDrawable = getResources().getDrawable(R.drawable.ic_clear_text);
        // Bounds must be set because setCompoundDrawables uses them as given; they also give the
        // tap zone its width in onTouchEvent.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        setHintTextColor(context.getResources().getColor(R.color.colorGrayLight));
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The key action is not checked, so a press and its release can each post a message.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            EventBus.getDefault().post(new KeyboardDismissed());
        }

        return super.onKeyPreIme(keyCode, event);
    }


    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previous){
        super.onFocusChanged(focused, direction, previous);

        if(focused) {
            EventBus.getDefault().post(new KeyboardShowing());
        }

        updateClearDrawable();
    }


    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        performClick();

        if(mShowClearButton && isFocused()) {
            // The tap zone is the drawable's width measured from the right edge, e.g. a 400 px
            // wide field with a 48 px icon clears on any x of 352 or more.
            if (getText().length() > 0 && (int) motionEvent.getX() >= (getWidth() - mClearDrawable.getBounds().width())) {
                setText("");
                // Turning the event into a cancel stops the base class from handling the tap as a
                // normal press on the text.
                motionEvent.setAction(MotionEvent.ACTION_CANCEL);
            }
        }

        return super.onTouchEvent(motionEvent);
    }


    @Override
    public boolean performClick() {
        return super.performClick();
    }


    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();

        // Registered only when the view is inflated from a layout, so fields built in code refresh
        // the icon only on focus changes.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {
                updateClearDrawable();
            }


            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }
        });

    }


    public void setMaxLength(int maxLength) {
        // setFilters replaces the whole array, so the emoji filter is added again alongside the
        // length limit.
        setFilters(new InputFilter[] {new EmojiExcludeFilter(), new InputFilter.LengthFilter(maxLength)});
    }


    public void disableClearButton() {
        mShowClearButton = false;
    }


    private void updateClearDrawable() {
        if (isFocused() && getText().length() > 0 && mShowClearButton) {
            setCompoundDrawables(null, null, mClearDrawable, null);
        } else {
            setCompoundDrawables(null, null, null, null);
        }
    }
}
