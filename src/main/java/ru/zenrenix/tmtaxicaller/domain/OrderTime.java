/*
 * Order part for the pickup time, holding either an immediate order or a specified date. mIsNow
 * starts true; set and setAsString store a date and clear it, and setNow toggles it. getValue,
 * getSummary and isInCurrentTimeLimit read this pair, OrderState uses isNow and getValue to
 * promote a new order to new_started, and a click on the part's view opens SelectTimeDialog.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectTimeDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class OrderTime extends OrderPart {

	private GregorianCalendar mSpecifiedDate;
	private Boolean mIsNow = true;

	public OrderTime(Context context, Order order) {
			super(context, order);
	}

	public String getSummary() {
		// Only the Card mode shows the now text for an immediate order; other modes and specified
		// times print the stored date.
		return this.mIsNow && mMode == Mode.Card ? mContext.getString(R.string.timeNow) : getSpecifiedDateFormat();
	}

	private String getSpecifiedDateFormat() {
		// shown time is shifted forward by 25 seconds
		final Date printedDate = new Date(this.mSpecifiedDate.getTime().getTime() + 25000L);
		return DateFormat.getDateFormat(this.mContext).format(printedDate) +
			" " + DateFormat.getTimeFormat(this.mContext).format(printedDate);
	}

	@Override
	public String getTitle() {
		return this.getSummary();
	}

	public Date getValue() {
		// An immediate order reports the current moment, so its value has always been reached when
		// compared with now.
		return this.mIsNow ? new GregorianCalendar().getTime() : this.mSpecifiedDate.getTime();
	}

	public boolean isNow() {
		return mIsNow;
	}

	public void setAsString(String value) {
		try {
			// The calendar is replaced before parsing, so on a ParseException it holds the current
			// time while mIsNow keeps its old value.
			this.mSpecifiedDate = new GregorianCalendar();
			this.mSpecifiedDate.setTime(new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT).parse(value));
			this.mIsNow = false;
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean hasSummary() {
		return false;
	}

	public void set(Date value) {
		this.mSpecifiedDate = new GregorianCalendar();
		this.mSpecifiedDate.setTime(value);
		this.mIsNow = false;
	}

	@Override
	public boolean isVisible() {
		boolean result = true;
		switch (mMode) {
			case Card:
				result = Customization.canUsePreliminaryOrders();
				break;
			case Group:
				String orderState = mOrder.getState().getCode();
				// In an order group the time shows only for prior orders whose client is not yet
				// inside: new, new_started, crew assigned or crew at place.
				result = this.mOrder.getState().isPrior() && (
					orderState.equals(ApiConst.NEW_ORDER_STATE)
						|| orderState.equals(OrderState.NEW_STARTED_ORDER_STATE)
						|| orderState.equals(ApiConst.CREW_ASSIGNED_ORDER_STATE)
						|| orderState.equals(ApiConst.CREW_AT_PLACE_ORDER_STATE));
				break;
		}
		return result;
	}

	@Override
	public String toString() {
		return this.getSummary();
	}

	@Override
	public int getImageResource() {
		return R.drawable.ic_clock;
	}

	@Override
	public boolean hasValue() {
		return true;
	}

	@Override
	protected void setupView(View view) {
		super.setupView(view);
		setupEditorOpen(view);
	}

	private void setupEditorOpen(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TaxiCallerActivity) OrderTime.this.mContext).showDialog(new SelectTimeDialog(OrderTime.this.mOrder));
			}
		});
	}

	public GregorianCalendar getSpecifiedDate() {
		return mSpecifiedDate;
	}

	public void setNow(boolean value) {
		mIsNow = value;
	}

	public boolean isInCurrentTimeLimit() {
		Date actualDate = new Date();
		// Shifts now forward by the configured minutes: with 30 minutes the limit is now plus
		// 1,800,000 ms, so a specified time 20 minutes ahead counts as current while one 40
		// minutes ahead does not.
		actualDate.setTime(actualDate.getTime() + Customization.getPriorToCurrentBeforeMinutes() * 60000);

		return isNow() || this.mSpecifiedDate.getTime().before(actualDate);
	}
}
