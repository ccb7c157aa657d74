/*
 * An auto-complete field that filters at any text length, filters again whenever it gains focus,
 * and can colour its error text.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

/**
 * Filters from the first character and shows its list as soon as it gets the focus.
 */
public class InstantAutoComplete extends ClearableAutoCompleteTextView {

    /**
     * Null until setErrorColor is called; while null, errors keep the default style.
     */
    private Integer mErrorColor;

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean enoughToFilter() {
        // Returns true at any length, so even empty text is filtered and can show suggestions.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && getAdapter() != null) {
            // Filters with the current text as focus arrives, so suggestions come without typing;
            // needs an adapter, else it is skipped.
            performFiltering(getText(), 0);
        }
    }

    public void showClearButton() {
        // Public entry to the inherited protected updateClearButton.
        updateClearButton();
    }

    /**
     * Colour of the text of later setError calls.
     */
    public void setErrorColor(int color) {
        mErrorColor = color;
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        if (error != null && mErrorColor != null) {
            SpannableString coloredError = new SpannableString(error);
            // The span runs from 0 to the message length, so every character takes the colour.
            coloredError.setSpan(new ForegroundColorSpan(mErrorColor), 0, coloredError.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            error = coloredError;
        }
        super.setError(error, icon);
    }
}
