/*
 * Caches the current service's office details in one process-wide instance that keeps the
 * application context rather than the caller's. refresh() fetches the office_info command
 * asynchronously. Only a code-0 answer changes mOfficeInfo, to its data object or to null if there
 * is none; failures leave the last value.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.api.ApiConst;

/**
 * The current service's office details, kept as last fetched.
 */
public class OfficeInfoCache
{
    private static final String OFFICE_INFO_COMMAND = "office_info";

    private static OfficeInfoCache mInstance;

    private Context mContext;
    private JSONObject mOfficeInfo;

    private OfficeInfoCache(Context context)
    {
        mContext = context;
    }

    public static synchronized OfficeInfoCache instance(Context context)
    {
        if (mInstance == null)
            mInstance = new OfficeInfoCache(context.getApplicationContext());
        return mInstance;
    }

    public void refresh()
    {
        ApiCaller.callTaxiApi(mContext, "GET", OFFICE_INFO_COMMAND, null, new ApiCaller.ResultListener()
        {
            @Override
            public void onResult(int resultCode, JSONObject jObject)
            {
                if (resultCode == 0)
                    mOfficeInfo = jObject.optJSONObject(ApiConst.DATA_OBJECT);
            }
        });
    }
}
