/*
 * Plain holder for a trip's totals: full tax, time, distance, and a nested breakdown of how the
 * tax splits across cash, cashless, bonus and bank card payments.
 */
package ru.zenrenix.tmtaxicaller.domain;

import ru.zenrenix.tmtaxicaller.utils.DateTimeUtils;

public class OrderStatistics {

	private TaxDetailsInfo mTaxDetails;
	private double mFullTax;
	private int mTime;
	private int mDistance;

	public void setTaxDetails(TaxDetailsInfo taxDetails) {
		mTaxDetails = taxDetails;
	}

	public TaxDetailsInfo getTaxDetails() {
		return mTaxDetails;
	}

	public double getFullTax() {
		return mFullTax;
	}

	public void setFullTax(double tax) {
		mFullTax = tax;
	}

	public int getTime() {
		return mTime;
	}

	/**
	 * Formats the stored time through DateTimeUtils.formatTimeSpan, so its unit is whatever that
	 * method expects.
	 */
	public String getTimeAsString() {
		return DateTimeUtils.formatTimeSpan(getTime());
	}

	public void setTime(int time) {
		mTime = time;
	}

	public int getDistance() {
		return mDistance;
	}

	public void setDistance(int distance) {
		mDistance = distance;
	}

	/**
	 * Split of the payment by method; TaxDetails reads each amount to fill its rows and to show or
	 * hide them.
	 */
	public static class TaxDetailsInfo {

		private double mCash;
		private double mCashless;
		private double mBonus;
		private double mBankCard;

		public double getCash() {
			return mCash;
		}

		public void setCash(double cash) {
			mCash = cash;
		}

		public double getCashless() {
			return mCashless;
		}

		public void setCashless(double cashless) {
			mCashless = cashless;
		}

		public double getBonus() {
			return mBonus;
		}

		public void setBonus(double bonus) {
			mBonus = bonus;
		}

		public double getBankCard() {
			return mBankCard;
		}

		public void setBankCard(double bankCard) {
			mBankCard = bankCard;
		}
	}
}
