/*
 * Shows a dialog after a wrong confirmation code, with a countdown text from
 * ApiWrapper.getRequestSmsTimeString and a send button that asks for a new code only once it is
 * enabled. onCreateDialog builds the MaterialDialog and uses ApiWrapper.checkRequestSmsTime to
 * decide whether a countdown is needed, keeping the answer in mStartTimer. The show listener sets
 * the button state from that flag, and onActivityCreated starts a TimerWorker thread. The thread
 * refreshes the text once a second on the UI thread until the time string becomes null, then
 * enables the button. onDestroy clears the worker's volatile flag and waits for the thread to end.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;

public class InvalidCodeDialog extends DialogFragment {
    /**
     * Holds the built MaterialDialog, which is assigned to an AlertDialog field and returned from
     * onCreateDialog.
     */
    private AlertDialog mAlertDialog;
    /**
     * Given through the constructor; used for the ApiWrapper time calls and to request a new code
     * or close the dialog.
     */
    private ConfirmAuthActivity mActivity;
    private TextView mRequestSmsTimeString;
    private Button mPositiveButton;
    /**
     * Stays null unless startTimer ran, which is why onDestroy checks it before stopping the
     * thread.
     */
    private TimerWorker mTimerTask;
    /**
     * True when the resend wait had not expired when the dialog was built; read by the show
     * listener and by onActivityCreated.
     */
    private boolean mStartTimer;

    public InvalidCodeDialog(ConfirmAuthActivity activity) {
        super();
        mActivity = activity;
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        // This first text is replaced further down when the wait is already over.
        String requestSmsTimeString = ApiWrapper.getRequestSmsTimeString(mActivity);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the dialog takes the view through customView.
        View dialogView = inflater.inflate(R.layout.dialog_invalid_code, null);
        mRequestSmsTimeString = (TextView) dialogView.findViewById(R.id.time);
        mRequestSmsTimeString.setText(requestSmsTimeString);

        mAlertDialog = new MaterialDialog.Builder(getActivity())
                .accentColorRes(R.color.accent)
                .title(android.R.string.dialog_alert_title)
                .customView(dialogView, false)
                .positiveText(R.string.sendCodeButton)
                .negativeText(R.string.cancelButton)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The callback checks the button itself, so no request is sent while the
                        // countdown keeps the button disabled.
                        if (mPositiveButton.isEnabled()) {
                            mActivity.requestNewCode();
                            mActivity.dismissDialog();
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        mActivity.dismissDialog();
                    }
                })
                .build();

        // Fetched right after build; setPositiveButtonEnabled uses this reference from the show
        // listener and from the worker's final UI post.
        mPositiveButton = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // checkRequestSmsTime returning true here means the wait is over, so no countdown is
        // started and the send button is enabled right away.
        mStartTimer = !ApiWrapper.checkRequestSmsTime(mActivity, false);
        if (!mStartTimer) {
            mRequestSmsTimeString.setText(R.string.invalidCodeMessageTimeChecked);
        }
        // The button state is applied when the dialog is shown, using the mStartTimer value
        // decided above.
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (mStartTimer) {
                    setPositiveButtonEnabled(false);
                } else {
                    setPositiveButtonEnabled(true);
                }
            }
        });

        return mAlertDialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // onActivityCreated runs after onCreateDialog, so mStartTimer has already been decided
        // here.
        if (mStartTimer) {
            startTimer();
        }
    }

    @Override
    public void onDestroy() {
        if (mTimerTask != null) {
            mTimerTask.setRunning(false);
            try {
                // Waits until run returns, which can take up to one more sleep of a second because
                // the flag is only read at the top of the loop.
                mTimerTask.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    private void startTimer() {
        mTimerTask = new TimerWorker() {
            @Override
            public void run() {
                String requestSmsTimeString = ApiWrapper.getRequestSmsTimeString(mActivity);
                // A null time string means the wait is over; the loop also ends as soon as
                // onDestroy clears the flag.
                while (isRunning() && (requestSmsTimeString != null)) {
                    // Copied into a final local so the anonymous Runnable can capture this
                    // iteration's value.
                    final String finalRequestSmsTimeString = requestSmsTimeString;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRequestSmsTimeString.setText(finalRequestSmsTimeString);
                        }
                    });
                    // Fetched before sleeping so the loop condition sees the newest value after
                    // the pause.
                    requestSmsTimeString = ApiWrapper.getRequestSmsTimeString(mActivity);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Runs after the loop however it ended, stopped by onDestroy or by a null time
                // string, and enables the button with the ready message.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPositiveButtonEnabled(true);
                        mRequestSmsTimeString.setText(R.string.invalidCodeMessageTimeChecked);
                    }
                });
                setRunning(false);
            }
        };
        mTimerTask.start();
    }

    /**
     * Sets both enabled and clickable to the same value, so the button ignores taps while the
     * countdown runs.
     */
    private void setPositiveButtonEnabled(boolean enabled) {
        mPositiveButton.setEnabled(enabled);
        mPositiveButton.setClickable(enabled);
    }

    /**
     * Thread with a volatile flag used to end the countdown loop; the flag is written on the UI
     * thread and read on the worker.
     */
    private class TimerWorker extends Thread {
        private volatile boolean running = true;

        public TimerWorker() {
            super();
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean isRunning) {
            running = isRunning;
        }
    }
}
