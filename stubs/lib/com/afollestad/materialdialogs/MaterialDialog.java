// A small stand-in for MaterialDialog of the material-dialogs library (com.afollestad), which is
// not served here: a framework AlertDialog made by its Builder, with the Builder's members that
// the app calls.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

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
        setView(builder.mCustomView);
        setButton(BUTTON_POSITIVE, builder.mContext.getText(builder.mPositiveText), (OnClickListener) null);
        setButton(BUTTON_NEGATIVE, builder.mContext.getText(builder.mNegativeText), (OnClickListener) null);
    }

    /**
     * Creates the dialog's views at once, so getButton answers, and gives the buttons listeners
     * that call the callback and close the dialog only with autoDismiss.
     */
    private void setupButtons() {
        create();
        final Button positiveButton = getButton(BUTTON_POSITIVE);
        Button negativeButton = getButton(BUTTON_NEGATIVE);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == positiveButton) {
                    mBuilder.mCallback.onPositive(MaterialDialog.this);
                } else {
                    mBuilder.mCallback.onNegative(MaterialDialog.this);
                }
                if (mBuilder.mAutoDismiss) {
                    dismiss();
                }
            }
        };
        for (Button button : new Button[] {positiveButton, negativeButton}) {
            button.setTextColor(mBuilder.mContext.getColor(mBuilder.mAccentColor));
            button.setOnClickListener(listener);
        }
    }

    public static class Builder {
        private final Context mContext;
        private int mAccentColor;
        private int mTitle;
        private View mCustomView;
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
