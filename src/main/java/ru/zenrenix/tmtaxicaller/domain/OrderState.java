/*
 * Turns a server order state code into an effective code and a localized description, using the
 * order's OrderTime to tell a pending order from one whose pickup time has come. The constructor
 * fills a map from codes to string resources. getCode derives the effective code, which
 * getDesription and isInProcess then read. The code, prior flag and abort reason are set from
 * outside through plain setters.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;

public class OrderState {

	public static final String BEFORE_CREATED_ORDER_STATE = "before_created";
	public static final String NEW_STARTED_ORDER_STATE = "new_started";

	/**
	 * Keys are state codes, both server codes and the local new_started code; values are string
	 * resource ids.
	 */
	private final Map<String, Integer> mDescriptions = new HashMap<String, Integer>();
	private final OrderTime mOrderTime;
	private final Context mContext;
	private String mAbortReason;
	private String mCode;
	private CrewInfo mCrew;
	private boolean mIsPrior;

	public OrderState(Context context, OrderTime orderTime) {
		mDescriptions.put(ApiConst.NEW_ORDER_STATE, R.string.orderStateNew);
		mDescriptions.put(NEW_STARTED_ORDER_STATE, R.string.orderStateNewStarted);
		mDescriptions.put(ApiConst.CREW_ASSIGNED_ORDER_STATE, R.string.orderStateCrewAssigned);
		mDescriptions.put(ApiConst.CREW_AT_PLACE_ORDER_STATE, R.string.orderStateCrewAtPlace);
		mDescriptions.put(ApiConst.CLIENT_INSIDE_ORDER_STATE, R.string.orderStateClientInside);
		mDescriptions.put(ApiConst.FINISHED_ORDER_STATE, R.string.orderStateFinished);
		mDescriptions.put(ApiConst.ABORTED_ORDER_STATE, R.string.orderStateAborted);
		mDescriptions.put(ApiConst.WAITING_FOR_DRIVER_CONFIRMATION_ORDER_STATE, R.string.orderStateWaitingConfirm);
		mDescriptions.put(ApiConst.DRIVER_REFUSED_ORDER_STATE, R.string.orderStateDriverRefused);
		mDescriptions.put(ApiConst.CALC_COMPLETED_ORDER_STATE, R.string.orderStateCalcCompleted);

		mOrderTime = orderTime;
		mContext = context;
	}

	public String getCode() {
		// No code yet means the order is not created. A new order is reported as new_started once
		// its time is now or already past: a pickup set ten minutes ago turns new into
		// new_started, while one set an hour ahead stays new.
		return mCode == null ? BEFORE_CREATED_ORDER_STATE : mCode.equals(ApiConst.NEW_ORDER_STATE) &&
			(mOrderTime.isNow() || mOrderTime.getValue().before(new GregorianCalendar().getTime())) ? NEW_STARTED_ORDER_STATE : mCode;
	}

	public void setCode(String code) {
		mCode = code;
	}

	public String getDesription() {
		// Prior orders in a new state show one shared prior text instead of the mapped
		// description; this check reads the raw code, while the lookup otherwise uses the
		// effective code.
		return mIsPrior && (mCode.equals(ApiConst.NEW_ORDER_STATE) || mCode.equals(NEW_STARTED_ORDER_STATE)) ?
			mContext.getString(R.string.orderStatePrior) : mContext.getString(mDescriptions.get(getCode()));
	}

	public boolean isInProcess() {
		// An order counts as running until it reaches finished or aborted; an order without a code
		// is treated as running.
		return mCode == null || !(getCode().equals(ApiConst.FINISHED_ORDER_STATE) || getCode().equals(ApiConst.ABORTED_ORDER_STATE));
	}

	public void setIsPrior(boolean isPrior) {
		mIsPrior = isPrior;
	}

	public boolean isPrior() {
		return mIsPrior;
	}

	public String getAbortReason() {
		return mAbortReason;
	}

	public void setAbortReason(String value) {
		mAbortReason = value;
	}

	public boolean hasCrew() {
		return mCrew != null;
	}
}
