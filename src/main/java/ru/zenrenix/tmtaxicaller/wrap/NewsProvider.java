/*
 * Keeps the latest news of the current service in one process-wide instance, built on the
 * application context so the singleton holds no activity. refresh() asks the taxi API for the news
 * command. On code 0 it replaces mNews with the answer's data object; other codes keep the
 * previous value.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.api.ApiConst;

/**
 * The current service's news, kept as last fetched.
 */
public class NewsProvider
{
    private static final String NEWS_COMMAND = "news";

    private static NewsProvider mInstance;

    private Context mContext;
    private JSONObject mNews;

    private NewsProvider(Context context)
    {
        mContext = context;
    }

    public static synchronized NewsProvider instance(Context context)
    {
        if (mInstance == null)
            mInstance = new NewsProvider(context.getApplicationContext());
        return mInstance;
    }

    public void refresh()
    {
        ApiCaller.callTaxiApi(mContext, "GET", NEWS_COMMAND, null, new ApiCaller.ResultListener()
        {
            @Override
            public void onResult(int resultCode, JSONObject jObject)
            {
                // A code-0 answer without a data object sets mNews to null, since optJSONObject
                // returns null for it.
                if (resultCode == 0)
                    mNews = jObject.optJSONObject(ApiConst.DATA_OBJECT);
            }
        });
    }
}
