/*
 * Order part that shows the trip cost broken down by payment method. It never shows as a group
 * item itself. setupView finds the value and prompt views in its layout, and updateView fills them
 * from the order statistics, hiding a row whose amount is zero. The bonus row follows a
 * customization flag that can keep it shown at zero.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class TaxDetails extends OrderPart {
	private TextView mCashValue;
	private TextView mCashPrompt;
	private TextView mCashlessValue;
	private TextView mCashlessPrompt;
	private TextView mBonusValue;
	private TextView mBonusPrompt;
	private TextView mCardValue;
	private TextView mCardPrompt;
	private TextView mFullTax;

	public TaxDetails(Context context, Order order) {
			super(context, order);
	}

	@Override
	protected String getTitle() {
		return null;
	}

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	protected int getImageResource() {
		return 0;
	}

	@Override
	protected void setupView(View view) {
		this.mCashValue = (TextView) view.findViewById(R.id.cashValue);
		this.mCashPrompt = (TextView) view.findViewById(R.id.cashPrompt);
		this.mCashlessValue = (TextView) view.findViewById(R.id.cashlessValue);
		this.mCashlessPrompt = (TextView) view.findViewById(R.id.cashlessPrompt);
		this.mBonusValue = (TextView) view.findViewById(R.id.bonusValue);
		this.mBonusPrompt = (TextView) view.findViewById(R.id.bonusPrompt);
		this.mCardValue = (TextView) view.findViewById(R.id.cardValue);
		this.mCardPrompt = (TextView) view.findViewById(R.id.cardPrompt);
		updateView();
	}

	@Override
	public void updateView() {
		final OrderStatistics.TaxDetailsInfo taxDetails = mOrder.getStatistics().getTaxDetails();
		// Cash, cashless and card amounts use the currency format and are hidden when zero.
		setTextAndVisibility(this.mCashValue, this.mCashPrompt, taxDetails.getCash());
		setTextAndVisibility(this.mCashlessValue, this.mCashlessPrompt, taxDetails.getCashless());
		// Bonus uses the float format; when needShowUseBonusHint is true the row stays visible
		// even at 0.
		setTextAndVisibility(this.mBonusValue, this.mBonusPrompt, Customization.getFloatFormat(), taxDetails.getBonus(), Customization.needShowUseBonusHint());
		setTextAndVisibility(this.mCardValue, this.mCardPrompt, taxDetails.getBankCard());
	}

	private void setTextAndVisibility(TextView valueView, TextView promptView, double value) {
		final String currencyFormat = Customization.getCurrencyFormat();
		setTextAndVisibility(valueView, promptView, currencyFormat, value);
	}

	private void setTextAndVisibility(TextView valueView, TextView promptView, String format, final double value, final boolean showZero) {
		// The amount is first formatted, then wrapped in tripTaxValueFormat, so the text is set
		// even for a hidden row.
		valueView.setText(mContext.getString(R.string.tripTaxValueFormat, String.format(format, value)));
		// With showZero true the visibility is left as it was; otherwise both views follow the
		// value, so 0.0 hides them and 150.0 shows them.
		if (!showZero) {
			ViewUtils.setViewVisible(valueView, value != 0d);
			ViewUtils.setViewVisible(promptView, value != 0d);
		}
	}

	private void setTextAndVisibility(TextView valueView, TextView promptView, String format, final double value) {
		setTextAndVisibility(valueView, promptView, format, value, false);
	}

	@Override
	protected int getGroupLayoutId() {
		return R.layout.group_item_tax_details;
	}
}
