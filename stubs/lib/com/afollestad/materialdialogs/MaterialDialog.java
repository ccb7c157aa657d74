// A small stand-in for MaterialDialog of the material-dialogs library (com.afollestad), which is
// not served here: a framework AlertDialog made by its Builder, with the Builder's members that
// the app calls.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

public class MaterialDialog extends AlertDialog {

    public abstract static class ButtonCallback {
        public void onPositive(MaterialDialog dialog) {
        }

        public void onNegative(MaterialDialog dialog) {
        }
    }

    private final Builder mBuilder;

    private MaterialDialog(Builder builder) {
        super(builder.mContext);
        mBuilder = builder;
        setTitle(builder.mTitle);
        if (builder.mWrapInScrollView) {
            ScrollView scrollView = new ScrollView(builder.mContext);
            scrollView.addView(builder.mCustomView);
            setView(scrollView);
        } else {
            setView(builder.mCustomView);
        }
        setButton(BUTTON_POSITIVE, builder.mContext.getText(builder.mPositiveText), (OnClickListener) null);
        setButton(BUTTON_NEGATIVE, builder.mContext.getText(builder.mNegativeText), (OnClickListener) null);
    }

    /**
     * Creates the dialog's views at once, so getButton answers, and gives the buttons listeners
     * that call the callback and close the dialog only with autoDismiss.
     */
    private void setupButtons() {
        create();
        Button positiveButton = getButton(BUTTON_POSITIVE);
        Button negativeButton = getButton(BUTTON_NEGATIVE);
        positiveButton.setTextColor(mBuilder.mContext.getColor(mBuilder.mAccentColor));
        negativeButton.setTextColor(mBuilder.mContext.getColor(mBuilder.mAccentColor));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBuilder.mCallback.onPositive(MaterialDialog.this);
                if (mBuilder.mAutoDismiss) {
                    dismiss();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBuilder.mCallback.onNegative(MaterialDialog.this);
                if (mBuilder.mAutoDismiss) {
                    dismiss();
                }
            }
        });
    }

    public static class Builder {
        private final Context mContext;
        private int mAccentColor;
        private int mTitle;
        private View mCustomView;
        private boolean mWrapInScrollView;
        private int mPositiveText;
        private int mNegativeText;
        private boolean mAutoDismiss = true;
        private ButtonCallback mCallback;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder accentColorRes(int colorRes) {
            mAccentColor = colorRes;
            return this;
        }

        public Builder title(int titleRes) {
            mTitle = titleRes;
            return this;
        }

        public Builder customView(View view, boolean wrapInScrollView) {
            mCustomView = view;
            mWrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder positiveText(int textRes) {
            mPositiveText = textRes;
            return this;
        }

        public Builder negativeText(int textRes) {
            mNegativeText = textRes;
            return this;
        }

        public Builder autoDismiss(boolean autoDismiss) {
            mAutoDismiss = autoDismiss;
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            mCallback = callback;
            return this;
        }

        public MaterialDialog build() {
            MaterialDialog dialog = new MaterialDialog(this);
            dialog.setupButtons();
            return dialog;
        }
    }
}
