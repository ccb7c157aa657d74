/*
 * Confirmation dialog that ExistingOrdersActivity shows for network or data errors; its texts and
 * button actions come from a NetworkErrorDialogInterface. The first constructor builds a default
 * listener for an ErrorType: its cancel action reinitializes the taxi service and restarts the
 * activity's error check, and its continue action ends the app. The second constructor accepts any
 * listener. The overridden hooks pass the base dialog's continue, cancel and resource calls on to
 * the listener, except the positive text, which is always the exit string.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.DialogFragment;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

public class NetworkErrorDialog extends ConfirmationDialog {
    private ExistingOrdersActivity mContext;
    private NetworkErrorDialogInterface mListener;

    public NetworkErrorDialog(final ExistingOrdersActivity context, ServiceListProvider.ErrorType errorType) {
        mContext = context;
        mListener = new DefaultNetworkErrorInterfaceImplementation(errorType) {
            @Override
            public void onCancel(DialogFragment dialog) {
                // The service is reinitialized with the application context, and the in-progress
                // flag is cleared before initNetworkErrorCheck(true) starts a new check.
                ServiceListProvider.initializeTaxiService(context.getApplicationContext());
                mContext.dismissDialog();
                mContext.clearNetworkErrorCheckInProgressFlag();
                mContext.initNetworkErrorCheck(true);
            }

            @Override
            public void onContinue(DialogFragment dialog) {
                mContext.dismissDialog();
                // The flag is cleared after dismissing even though the app then finishes.
                mContext.clearNetworkErrorCheckInProgressFlag();
                mContext.finishApp();
            }
        };
        // The message comes from the listener, so a DataIntegrityError shows its own text; both
        // constructors set mMessageResource.
        mMessageResource = mListener.onGetMessageResource();
    }

    public NetworkErrorDialog(ExistingOrdersActivity context,
                              NetworkErrorDialogInterface networkErrorInterface) {
        mContext = context;
        mListener = networkErrorInterface;
        mMessageResource = networkErrorInterface.onGetMessageResource();
    }

    @Override
    protected void onContinue() {
        mListener.onContinue(this);
    }

    @Override
    protected void onCancel() {
        mListener.onCancel(this);
    }

    @Override
    protected int getNegativeButtonResource() {
        return mListener.onGetNegativeMessageResource();
    }

    @Override
    protected int getPositiveButtonResource() {
        // Fixed exit text, not taken from the listener, while the negative text comes from it.
        return R.string.exitButton;
    }

    @Override
    protected int getTitleMessageResource() {
        return mListener.onGetTitle();
    }

    public static interface NetworkErrorDialogInterface {
        public void onContinue(DialogFragment dialog);

        public void onCancel(DialogFragment dialog);

        public int onGetMessageResource();

        public int onGetNegativeMessageResource();

        public int onGetTitle();
    }

    /**
     * Supplies the default texts and leaves onContinue and onCancel abstract; the first
     * constructor fills them in.
     */
    private static abstract class DefaultNetworkErrorInterfaceImplementation implements NetworkErrorDialogInterface {
        private ServiceListProvider.ErrorType mErrorType;

        public DefaultNetworkErrorInterfaceImplementation(ServiceListProvider.ErrorType errorType) {
            mErrorType = errorType;
        }

        @Override
        public int onGetMessageResource() {
            int resId;
            // DataIntegrityError maps to its own message; every other error type gets the network
            // connection message.
            switch (mErrorType) {
                case DataIntegrityError:
                    resId = R.string.errorDataIntegrity;
                    break;
                default:
                    resId = R.string.errorNetworkConnectionMessage;
                    break;
            }
            return resId;
        }

        @Override
        public int onGetNegativeMessageResource() {
            return R.string.tryAgainButton;
        }

        @Override
        public int onGetTitle() {
            return R.string.errorTitle;
        }
    }
}
