/*
 * Sends requests to the taxi service's API on background threads and reports each JSON answer on
 * the UI thread. getCustomOfficeInfo and callTaxiApi each build a new TaxiApiTask, which reads the
 * auth token and app id when it is created, and execute it with the full command URI. On the
 * worker thread the task builds either a POST with a JSON body or a GET with query parameters,
 * adds the standard headers through HttpUtils and sends the request with a fresh client that has
 * the task's timeout. ApiTask.onPostExecute then closes any progress dialog and passes the parsed
 * object, or null on failure, to callResultListener, which turns it into a result code for the
 * listener.
 */
package ru.zenrenix.tmtaxicaller.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.wrap.AppIdProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class ApiCaller
{
    /**
     * Positions: 1 is the service address, 2 its port and 3 the command; getTaxiApiUri takes all
     * three from resources.
     */
    private static final String TAXI_API_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/%3$s";
    private static final String OFFICE_INFO_COMMAND = "office_info";
    /**
     * The method is compared exactly and case-sensitively, so any other method string, "GET"
     * included, is sent as a GET.
     */
    private static final String POST_METHOD = "POST";

    public interface ResultListener
    {
        void onResult(int resultCode, JSONObject jObject);
    }

    /**
     * Runs internalDoInBackground on a worker thread and hands its result to callResultListener on
     * the UI thread; a failed call hands null.
     */
    public abstract static class ApiTask<ApiData, ApiListener> extends AsyncTask<String, Void, ApiData>
    {
        /**
         * Subclasses fill this; TaxiApiTask sets it from the settings in its constructor.
         */
        protected String mAuthToken;
        protected ApiListener mResultListener;
        protected int mTimeout;
        /**
         * Stays null unless the constructor was asked for progress, and every use checks for null.
         */
        private ProgressDialog mProgressDialog;

        /**
         * With needProgress the context must be an Activity, which shows the progress dialog.
         */
        public ApiTask(Context context, ApiListener resultListener, Boolean needProgress, boolean isProgressCancellable, int timeout)
        {
            mResultListener = resultListener;
            mTimeout = timeout;
            if (needProgress)
            {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(context.getString(R.string.waitMessage));
                mProgressDialog.setCancelable(isProgressCancellable);
            }
        }

        @Override
        protected void onPreExecute()
        {
            if (mProgressDialog != null)
                mProgressDialog.show();
        }

        @Override
        protected ApiData doInBackground(String... uris)
        {
            try
            {
                // Only the first URI is read, and the static callers always execute with exactly
                // one.
                return internalDoInBackground(uris[0]);
            }
            catch (URISyntaxException | IOException | JSONException e)
            {
                // Any of these failures ends as a null result, which TaxiApiTask reports as
                // ApiConst.NETWORK_ERROR.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ApiData result)
        {
            // A cancellable dialog may already be closed by the time the answer comes, hence the
            // isShowing check.
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
            callResultListener(result);
        }

        protected abstract ApiData internalDoInBackground(String uri) throws URISyntaxException, IOException, JSONException;

        protected abstract void callResultListener(ApiData result);
    }

    public static void getCustomOfficeInfo(Context context, String key, int timeout, ResultListener listener)
    {
        // Unlike callTaxiApi, the program key and the timeout come from the caller, and the GET
        // carries no parameters.
        new TaxiApiTask(context, "GET", null, key, timeout, listener).execute(getTaxiApiUri(context, OFFICE_INFO_COMMAND));
    }

    /**
     * Calls a command of the current taxi service. The listener gets the answer's code and the
     * answer, or ApiConst.NETWORK_ERROR and null when there is no answer.
     */
    public static void callTaxiApi(Context context, String method, String command, JSONObject params, ResultListener listener)
    {
        // The program key is the last one ServiceListProvider holds, and the timeout is the
        // check_connection_timeout resource, used in milliseconds by HttpUtils.
        new TaxiApiTask(context, method, params, ServiceListProvider.instance().getLastProgramKey(),
                context.getResources().getInteger(R.integer.check_connection_timeout), listener)
                .execute(getTaxiApiUri(context, command));
    }

    private static String getTaxiApiUri(Context context, String command)
    {
        return String.format(TAXI_API_URI,
                context.getString(R.string.service_address),
                context.getString(R.string.service_port),
                command);
    }

    private static class TaxiApiTask extends ApiTask<JSONObject, ResultListener>
    {
        private String mMethod;
        private JSONObject mParams;
        private String mProgramKey;
        private String mAppId;

        public TaxiApiTask(Context context, String method, JSONObject params, String programKey, int timeout, ResultListener listener)
        {
            super(context, listener, false, false, timeout);
            mMethod = method;
            mParams = params;
            mProgramKey = programKey;
            // The token and app id are read here, on the caller's thread, so a request uses the
            // values that were current when it was built.
            mAuthToken = new SettingsProvider(context).getAuthToken();
            mAppId = AppIdProvider.getAppId(context);
        }

        @Override
        protected JSONObject internalDoInBackground(String uri) throws URISyntaxException, IOException, JSONException
        {
            HttpRequestBase request;
            if (POST_METHOD.equals(mMethod))
            {
                HttpPost post = new HttpPost(new URI(uri));
                // With no params the body is an empty JSON object, so a POST always carries JSON.
                StringEntity inputEntity = new StringEntity(mParams != null ? mParams.toString() : "{}", HTTP.UTF_8);
                inputEntity.setContentType("application/json");
                post.setEntity(inputEntity);
                request = post;
            }
            else
            {
                URIBuilder builder = new URIBuilder(uri);
                if (mParams != null)
                {
                    Iterator<String> keys = mParams.keys();
                    while (keys.hasNext())
                    {
                        String key = keys.next();
                        // Each value goes as its toString(), so a nested object or array is sent
                        // as its JSON text.
                        builder.addParameter(key, mParams.get(key).toString());
                    }
                }
                request = new HttpGet(builder.build());
            }

            HttpUtils.setStandardHttpHeaders(request, mAuthToken, mProgramKey, mAppId);

            // Each request gets a new client. The HTTP status is not looked at, only the body.
            HttpResponse response = HttpUtils.getNewHttpClient(mTimeout).execute(request);
            // A body that is not a JSON object throws JSONException, which doInBackground turns
            // into null.
            return new JSONObject(EntityUtils.toString(response.getEntity(), HTTP.UTF_8));
        }

        @Override
        protected void callResultListener(JSONObject result)
        {
            if (result == null)
            {
                mResultListener.onResult(ApiConst.NETWORK_ERROR, null);
            }
            else
            {
                // An answer without the code field still reaches the listener, but with the code
                // NETWORK_ERROR.
                mResultListener.onResult(result.optInt(ApiConst.CODE_FIELD, ApiConst.NETWORK_ERROR), result);
            }
        }
    }
}
