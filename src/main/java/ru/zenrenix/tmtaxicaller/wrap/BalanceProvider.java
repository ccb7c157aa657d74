/*
 * Fetches client info through ApiWrapper.getClientInfo and wraps the reply's data object in a
 * BalanceInfo. Its Bonus and Cashless views read flags and amounts from that object on each call.
 * The singleton itself holds no state. A failed call or a missing data object yields an empty JSON
 * object, so every flag then reads false and every amount reads 0.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.api.ApiConst;

/**
 * The client's bonus and cashless balances.
 */
public class BalanceProvider
{
    private static BalanceProvider mInstance;

    /**
     * Created lazily on first use. The method is synchronized so concurrent first calls still
     * share one instance.
     */
    public static synchronized BalanceProvider instance()
    {
        if (mInstance == null)
            mInstance = new BalanceProvider();
        return mInstance;
    }

    /**
     * Answers asynchronously, also when the call fails: then with an info where nothing is used.
     */
    public void getInfo(Context context, final ApiWrapper.BalanceInfoListener listener)
    {
        ApiWrapper.getClientInfo(context, new ApiCaller.ResultListener()
        {
            @Override
            public void onResult(int resultCode, JSONObject jObject)
            {
                // A non-zero result code and a missing data object both lead to the empty fallback
                // used on the next line.
                JSONObject data = (resultCode == 0) ? jObject.optJSONObject(ApiConst.DATA_OBJECT) : null;
                listener.onResult(new BalanceInfo(data != null ? data : new JSONObject()));
            }
        });
    }

    public static class BalanceInfo
    {
        private Bonus mBonus;
        private Cashless mCashless;

        /**
         * Bonus and Cashless wrap the same JSON object; nothing is copied.
         */
        private BalanceInfo(JSONObject data)
        {
            mBonus = new Bonus(data);
            mCashless = new Cashless(data);
        }

        public Bonus getBonus()
        {
            return mBonus;
        }

        public Cashless getCashless()
        {
            return mCashless;
        }

        public static class Bonus
        {
            private JSONObject mData;

            private Bonus(JSONObject data)
            {
                mData = data;
            }

            public boolean use()
            {
                // optBoolean gives false when the key is missing or not a boolean.
                return mData.optBoolean(ApiConst.USE_BONUS_FIELD);
            }

            public double getValue()
            {
                // Gives 0 when the key is missing or not a number.
                return mData.optDouble(ApiConst.BONUS_VALUE_FIELD, 0);
            }

            public String getValueAsString()
            {
                // Formatted with the app-wide float pattern from Customization.
                return String.format(Customization.getFloatFormat(), getValue());
            }

            public boolean useMinimalValueForStart()
            {
                return mData.optBoolean(ApiConst.USE_MINIMAL_BONUS_VALUE_FOR_START_FIELD);
            }

            public double getMinimalValueForStart()
            {
                return mData.optDouble(ApiConst.MINIMAL_BONUS_VALUE_FOR_START_FIELD, 0);
            }

            public boolean useMaximumForOrder()
            {
                return mData.optBoolean(ApiConst.USE_MAXIMUM_BONUS_VALUE_FOR_ORDER_FIELD);
            }

            public double getMaximumForOrder()
            {
                return mData.optDouble(ApiConst.MAXIMUM_BONUS_VALUE_FOR_ORDER_FIELD, 0);
            }
        }

        public static class Cashless
        {
            private JSONObject mData;

            private Cashless(JSONObject data)
            {
                mData = data;
            }

            public boolean use()
            {
                // Reads the flag stored under ApiConst.USE_MAX_CASHLESS_TAX_FIELD.
                return mData.optBoolean(ApiConst.USE_MAX_CASHLESS_TAX_FIELD);
            }

            public double getValue()
            {
                return mData.optDouble(ApiConst.CASHLESS_VALUE_FIELD, 0);
            }

            public boolean useMinimalValueForStart()
            {
                return mData.optBoolean(ApiConst.USE_MINIMAL_CASHLESS_VALUE_FOR_START_FIELD);
            }

            public double getMinimalValueForStart()
            {
                return mData.optDouble(ApiConst.MINIMAL_CASHLESS_VALUE_FOR_START_FIELD, 0);
            }

            public boolean useMinimalValue()
            {
                return mData.optBoolean(ApiConst.USE_MINIMAL_CASHLESS_VALUE_FIELD);
            }

            public double getMinimalValue()
            {
                return mData.optDouble(ApiConst.MINIMAL_CASHLESS_VALUE_FIELD, 0);
            }

            public boolean useByDefault()
            {
                return mData.optBoolean(ApiConst.USE_CASHLESS_BY_DEFAULT_FIELD);
            }
        }
    }
}
