/*
 * Lets the user set an order's time in a dialog. A "now" check box hides or shows the date and
 * time pickers. The pickers start from the time set before, or from the current clock, and the
 * check box starts from isNow. On OK, either "now" or the picked moment is written into the
 * order's OrderTime, which is then told to refresh its view. Cancel leaves OrderTime untouched.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderTime;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;

/**
 * Sets the order's time: now, or a chosen date and time.
 */
public class SelectTimeDialog extends DialogFragment {
    /**
     * Order given by the host; its OrderTime is read when the dialog is built and written on OK.
     */
    private Order mOrder;

    public SelectTimeDialog(Order order) {
        super();
        mOrder = order;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Held in a final local so the OK listener writes to the same OrderTime object read here.
        final OrderTime orderTime = mOrder.getOrderTime();
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_time, null);
        final CheckBox nowCheck = (CheckBox) view.findViewById(R.id.nowCheck);
        final View pickersLayout = view.findViewById(R.id.pickersLayout);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);

        // A time set before is shown again; otherwise the pickers start at the current time.
        Calendar shown = orderTime.getSpecifiedDate() != null ? orderTime.getSpecifiedDate() : new GregorianCalendar();
        // Calendar.MONTH and DatePicker's month are both zero-based, so the value passes straight
        // through; March 5 is month 2 on both sides.
        datePicker.updateDate(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
        // HOUR_OF_DAY is 0 to 23, the same range setCurrentHour takes, so 9 PM is passed as 21.
        timePicker.setCurrentHour(shown.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(shown.get(Calendar.MINUTE));

        // The listener is set before setChecked so that a checked start hides the pickers at once.
        // setChecked(false) on an unchecked box fires no change, so the pickers then keep the
        // visibility the layout gives them.
        nowCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ViewUtils.setViewVisible(pickersLayout, !isChecked);
            }
        });
        nowCheck.setChecked(orderTime.isNow());

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.selectTimeTitle)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The pickers are read only here, so moving them and then pressing cancel
                        // changes nothing in the order.
                        if (nowCheck.isChecked()) {
                            orderTime.setNow(true);
                        } else {
                            // The month goes in zero-based as getMonth returns it, and the hour as
                            // 0 to 23; seconds are zero and the default time zone applies, then
                            // getTime hands a Date to set.
                            orderTime.set(new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                    timePicker.getCurrentHour(), timePicker.getCurrentMinute()).getTime());
                        }
                        // Runs after both branches, so the order's view shows the result whichever
                        // was chosen.
                        orderTime.updateView();
                    }
                })
                .setNegativeButton(R.string.cancelButton, null)
                .create();
    }
}
