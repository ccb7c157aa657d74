/*
 * Order part listing intermediate stops as Address objects. getStops hands out the list for the
 * editor to fill, and toString joins the stops into the summary, one per line. In Card mode a
 * click opens StopOverEditor, and the map flag picks the stop layout.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.gui.forms.StopOverEditor;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class StopOver extends OrderPart {

	private List<Address> mStops = new ArrayList<Address>();
	/**
	 * Read once at construction, so a later change to the setting does not switch the layout of an
	 * existing part.
	 */
	private boolean mMapEnabled = Customization.isMapEnabled();

	public StopOver(Context context, Order order) {
			super(context, order);
	}

	@Override
	public String getTitle() {
		// hasSummary always returns true here, so this yields the stopover title.
		return mContext.getString(hasSummary() ? R.string.stopoverTitle : R.string.withoutStopoverTitle);
	}

	@Override
	public boolean hasSummary() {
		return true;
	}

	public int getStopLayout() {
		return mMapEnabled ? R.layout.stopover : R.layout.stopover_without_map;
	}

	public List<Address> getStops() {
		return this.mStops;
	}

	@Override
	public boolean isVisible() {
		boolean result = false;
		String orderState;
		switch (mMode) {
			case Card:
				result = Customization.canUseStops();
				break;
			case Group:
				orderState = this.mOrder.getState().getCode();
				// In an order group stops show only if there are any and the trip has not reached
				// finished or calc_completed; modes other than Card and Group always show the
				// part.
				result = getStops().size() > 0 && !(orderState.equals(ApiConst.CALC_COMPLETED_ORDER_STATE) || orderState.equals(ApiConst.FINISHED_ORDER_STATE));
				break;
			default:
				result = true;
		}
		return result;
	}

	public Order getOrder() {
		return mOrder;
	}

	@Override
	public int getImageResource() {
		return R.drawable.ic_stops;
	}

	@Override
	public boolean hasValue() {
		return true;
	}

	@Override
	protected void setupView(View view) {
		super.setupView(view);
		if (mMode == Mode.Card)
			setupEditorOpen(view);
	}

	private void setupEditorOpen(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TaxiCallerActivity) StopOver.this.mContext).showDialog(new StopOverEditor(StopOver.this.mOrder));
			}
		});
	}

	@Override
	public String toString() {
		String result;
		// No stops gives null rather than an empty string.
		if (this.mStops.size() == 0) result = null;
		else {
			final StringUtils.Builder builder = new StringUtils.Builder();
			for (final Address stop : getStops()) {
				builder.addLineIfNotEmpty(stop.toString());
			}
			result = builder.build();
		}
		return result;
	}
}
