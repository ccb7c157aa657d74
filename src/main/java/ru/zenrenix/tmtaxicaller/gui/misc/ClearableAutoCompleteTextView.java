/*
 * An auto-complete field whose right compound drawable is a clear icon while the text is not
 * empty. A text watcher runs updateClearButton after every change. Touches on the icon's strip
 * empty the field instead of reaching the text view.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.ResourceUtils;

/**
 * An AutoCompleteTextView with a clear button: while there is text, a right compound drawable
 * that empties the field when touched.
 */
public class ClearableAutoCompleteTextView extends AutoCompleteTextView {

    private final Drawable mClearButton;

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mClearButton = ResourceUtils.getDrawable(context, R.drawable.ic_clear);
        // Bounds must be set because setCompoundDrawables draws with the drawable's own bounds;
        // without them the icon would not show.
        mClearButton.setBounds(0, 0, mClearButton.getIntrinsicWidth(), mClearButton.getIntrinsicHeight());
        addTextChangedListener(new CustomTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton();
            }
        });
        updateClearButton();
    }

    protected void updateClearButton() {
        Drawable[] drawables = getCompoundDrawables();
        // Keeps the left, top and bottom drawables and swaps only the right one, by text length.
        setCompoundDrawables(drawables[0], drawables[1], length() > 0 ? mClearButton : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit strip spans the icon width plus the right padding from the view's right edge:
        // width 500, padding 20 and icon 48 give x at or above 432.
        if (getCompoundDrawables()[2] == mClearButton
                && event.getX() >= getWidth() - getPaddingRight() - mClearButton.getBounds().width()) {
            // Down and move events in the strip are also consumed without reaching the text view;
            // only the release clears the text.
            if (event.getAction() == MotionEvent.ACTION_UP)
                setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
