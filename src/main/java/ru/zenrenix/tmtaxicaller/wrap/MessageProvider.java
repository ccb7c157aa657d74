/*
 * Turns API result codes and string resources into long toasts. Both public methods build the text
 * on the calling thread and pass it to show(). show() hands the toast to the activity's UI thread,
 * so the methods may be called from API callbacks on other threads.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.app.Activity;
import android.widget.Toast;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;

/**
 * Short messages to the user as toasts, shown on the UI thread whatever thread asks.
 */
public class MessageProvider
{
    public static void showMessage(Activity activity, int messageId)
    {
        show(activity, activity.getString(messageId));
    }

    /**
     * Shows the answer's description, or the app's text for the code when the answer has none.
     */
    public static void showError(Activity activity, int code, JSONObject answer)
    {
        // A description from the server wins; a null answer, a missing field or an empty string
        // all fall through to the app's text for the code.
        String message = (answer != null) ? answer.optString(ApiConst.DESCRIPTION_FIELD, "") : "";
        if (message.length() == 0)
            message = activity.getString(getErrorMessageId(code));
        show(activity, message);
    }

    private static int getErrorMessageId(int code)
    {
        // Each listed ApiConst code has its own string resource; any other code gets errorUnknown.
        switch (code)
        {
            case ApiConst.NETWORK_ERROR:
                return R.string.errorNetworkConnectionMessage;
            case ApiConst.AUTH_ERROR:
                return R.string.errorAuth;
            case ApiConst.INVALID_PHONE_NUMBER:
                return R.string.errorInvalidPhoneNumber;
            case ApiConst.INVALID_AUTH_CODE:
                return R.string.errorInvalidAuthCode;
            case ApiConst.TOO_OLD_AUTH_CODE:
                return R.string.errorTooOldAuthCode;
            case ApiConst.ORDER_NOT_FOUND:
                return R.string.errorOrderNotFound;
            case ApiConst.CREW_NOT_FOUND:
                return R.string.errorCrewNotFound;
            case ApiConst.CLIENT_INFO_NOT_FOUND:
                return R.string.errorClientInfoNotFound;
            case ApiConst.CREW_IS_BUSY:
                return R.string.errorCrewIsBusy;
            case ApiConst.ORDER_IS_ALREADY_ASSIGNED:
                return R.string.errorOrderIsAlreadyAssigned;
            case ApiConst.CREW_CANNOT_BE_ASSIGNED_FOR_PRELIMINARY_ORDER:
                return R.string.errorCrewCannotBeAssignedForPreliminaryOrder;
            default:
                return R.string.errorUnknown;
        }
    }

    private static void show(final Activity activity, final String message)
    {
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise; activity and message are final so the Runnable can capture them.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
