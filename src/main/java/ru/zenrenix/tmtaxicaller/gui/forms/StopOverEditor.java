/*
 * Keeps the dialog's rows in step with the order's StopOver list. Adding appends a StopAddress
 * whose index is the list size, and removing takes one stop out. After each change, showStops
 * rebuilds every row from the list. Tapping a row's address starts the address picker for that
 * stop and its index. The only button is OK, because every change has already gone into the order.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.StopAddress;
import ru.zenrenix.tmtaxicaller.domain.StopOver;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;

/**
 * Adds, removes and selects the order's stops. A stop is selected through SelectAddressActivity,
 * whose result the activity takes into the stop; the rows are rebuilt on resume to show it.
 */
public class StopOverEditor extends DialogFragment {
    private Order mOrder;
    /**
     * Assigned in onCreateDialog; showStops needs it, and onResume, which also calls showStops,
     * comes after the dialog is created.
     */
    private LinearLayout mStopsLayout;

    public StopOverEditor(Order order) {
        super();
        mOrder = order;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_stopover_editor, null);
        mStopsLayout = (LinearLayout) view.findViewById(R.id.stopsLayout);
        view.findViewById(R.id.addStopButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new stop's index is the count before adding: with two stops it gets 2, the
                // next free position.
                List<Address> stops = mOrder.getStopOver().getStops();
                stops.add(new StopAddress(getActivity(), mOrder, stops.size()));
                // Rebuilds the rows so the new, empty row appears at once.
                showStops();
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.stopoverTitle)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        showStops();
    }

    /**
     * One row a stop; also updates the StopOver card, since every change ends here.
     */
    private void showStops() {
        final StopOver stopOver = mOrder.getStopOver();
        final List<Address> stops = stopOver.getStops();
        // All rows are dropped and inflated again, so each row's listeners hold the stop's
        // position in the current list. After a removal, the later stops get new positions on this
        // rebuild.
        mStopsLayout.removeAllViews();
        for (int i = 0; i < stops.size(); i++) {
            final StopAddress stop = (StopAddress) stops.get(i);
            // The stop's position at this rebuild, copied into a final local for the click
            // listener.
            final int index = i;
            // The layout is given as parent only for layout params (attach false); addView below
            // attaches the row.
            View row = getActivity().getLayoutInflater().inflate(stopOver.getStopLayout(), mStopsLayout, false);
            TextView stopText = (TextView) row.findViewById(R.id.stopAddress);
            stopText.setText(stop.toString());
            // ActivityUtils.fillFromIntent shows the chosen city in this view.
            stop.setAddressCity((TextView) row.findViewById(R.id.stopCity));
            stopText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startActivityForResult(
                            ActivityUtils.getSelectStopAddressIntent(SelectAddressActivity.class, getActivity(), stop, index),
                            ActivityUtils.STOP_ADDRESS_REQUEST);
                }
            });
            row.findViewById(R.id.removeStopButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by object, the first element equal to stop, so a stale position
                    // cannot remove the wrong row.
                    stops.remove(stop);
                    showStops();
                }
            });
            mStopsLayout.addView(row);
        }
        stopOver.updateView();
    }
}
