/*
 * Sends JSON requests over HTTPS to two servers named in string resources: a push server, used to
 * register and remove a device, and a service server, used to fetch a service group and to set
 * options such as language. Each public entry point formats a URL and starts an asynchronous task.
 * On construction, the task reads the auth token, the last program key and the app id, and in the
 * background it runs one of the blocking helpers callPost, callGet or callDelete. POST and DELETE
 * report only the HTTP status code to a SimpleResultListener, while GET also parses a JSON body
 * when the status is 200. A null background result becomes onError, or NETWORK_ERROR for GET.
 */
package ru.zenrenix.tmtaxicaller.api;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.wrap.AppIdProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class WebPlatformApi
{
    private static final String REGISTER_PUSH_URI = "https://%1$s:%2$s/api/v1/device_info";
    private static final String UNREGISTER_PUSH_URI = "https://%1$s:%2$s/api/v1/device_info/%3$s";
    private static final String GET_SERVICE_LIST_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/get_group";
    private static final String SET_OPTIONS_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/options";
    /**
     * Header name under which getVirtualServiceList sends the caller's group key.
     */
    private static final String SERVICE_LIST_KEY = "X-Group-Key";

    /**
     * Blocking; must run off the main thread, as the tasks below do. Sends data as a UTF-8 JSON
     * body on a new client built with the given timeout, and returns the status code without
     * reading the response body. URI, I/O and JSON exceptions propagate to the calling task.
     */
    private static int callPost(String url, JSONObject data, String authToken, String programKey, String appId, int timeout) throws URISyntaxException, IOException, JSONException
    {
        HttpPost post = new HttpPost(new URI(url));

        HttpUtils.setStandardHttpHeaders(post, authToken, programKey, appId);

        StringEntity inputEntity = new StringEntity(data.toString(), HTTP.UTF_8);
        inputEntity.setContentType("application/json");
        post.setEntity(inputEntity);

        HttpClient httpClient = HttpUtils.getNewHttpClient(timeout);

        HttpResponse response = httpClient.execute(post);

        StatusLine statusLine = response.getStatusLine();
        // The code is read from the status line before the connection manager is shut down, so no
        // reading of the body is needed after shutdown.
        httpClient.getConnectionManager().shutdown();
        return statusLine.getStatusCode();
    }

    /**
     * Extra headers are set after the standard ones, and setHeader replaces any header with the
     * same name, so an extra header overrides a standard one with the same key. Only a 200
     * response has its body parsed; any other code comes back with null data.
     */
    public static GetResult callGet(String url, String authToken, String programKey, String appId, Map<String, String> extraHeaders, int timeout) throws URISyntaxException, IOException, JSONException
    {
        HttpGet get = new HttpGet(new URI(url));

        HttpUtils.setStandardHttpHeaders(get, authToken, programKey, appId);
        for (Map.Entry<String, String> entry : extraHeaders.entrySet())
        {
            get.setHeader(entry.getKey(), entry.getValue());
        }

        HttpClient httpClient = HttpUtils.getNewHttpClient(timeout);

        HttpResponse response = httpClient.execute(get);

        StatusLine statusLine = response.getStatusLine();
        int code = statusLine.getStatusCode();
        if (code == HttpStatus.SC_OK)
        {
            HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();

            StringBuilder builder = new StringBuilder();
            // Lines are appended without their line breaks; JSON allows no raw newline inside a
            // string, so joining them keeps the document valid.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8 * 1024);
            String line = null;
            try
            {
                while ((line = reader.readLine()) != null)
                {
                    builder.append(line);
                }
            }
            finally
            {
                // Closing in finally releases the stream even when readLine throws.
                reader.close();
            }

            // An empty or non-JSON body throws JSONException here instead of returning a result.
            JSONObject serverResponse = new JSONObject(builder.toString());
            return new GetResult(code, serverResponse);
        }
        else
        {
            return new GetResult(code, null);
        }
    }

    /**
     * Same flow as callPost, but with no request body; it returns only the status code.
     */
    public static Integer callDelete(String url, String authToken, String programKey, String appId, int timeout) throws URISyntaxException, IOException, JSONException
    {
        HttpDelete delete = new HttpDelete(new URI(url));

        HttpUtils.setStandardHttpHeaders(delete, authToken, programKey, appId);

        HttpClient httpClient = HttpUtils.getNewHttpClient(timeout);

        HttpResponse response = httpClient.execute(delete);

        StatusLine statusLine = response.getStatusLine();
        httpClient.getConnectionManager().shutdown();
        return statusLine.getStatusCode();
    }

    public static void registerPush(Context context, JSONObject data, int timeout, SimpleResultListener listener)
    {
        new PostPlatformApiTask(context, data, listener, timeout).execute(
                String.format(REGISTER_PUSH_URI,
                        context.getString(R.string.push_address),
                        context.getString(R.string.push_port)));
    }

    /**
     * The push token becomes the final path segment of the DELETE URL; no progress indicator is
     * shown.
     */
    public static void unregisterPush(Context context, int timeout,  String pushToken, String programKey, SimpleResultListener listener)
    {
        new DeletePlatformApiTask(context, listener, false, false, timeout).execute(
                String.format(UNREGISTER_PUSH_URI,
                        context.getString(R.string.push_address),
                        context.getString(R.string.push_port),
                        pushToken));
    }

    /**
     * The key travels only in the X-Group-Key header; the listener receives the status code and,
     * when that code is 200, the parsed group JSON.
     */
    public static void getVirtualServiceList(Context context, String key, int timeout, ApiCaller.ResultListener listener)
    {
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put(SERVICE_LIST_KEY, key);

        new GetPlatformApiTask(context, extraHeaders, false, false, timeout, listener).execute(
                String.format(GET_SERVICE_LIST_URI,
                        context.getString(R.string.service_address),
                        context.getString(R.string.service_port)));
    }

    public static void setOptions(Context context, JSONObject data, int timeout, SimpleResultListener listener)
    {
        new PostPlatformApiTask(context, data, listener, timeout).execute(
                String.format(SET_OPTIONS_URI,
                        context.getString(R.string.service_address),
                        context.getString(R.string.service_port)));
    }

    /**
     * Uses the check_connection_timeout integer resource as the request timeout.
     */
    public static void setLanguage(Context context, String language, SimpleResultListener listener) {
        JSONObject options = getJSONObjectWithLocale(language);

        setOptions(context, options, context.getResources().getInteger(R.integer.check_connection_timeout), listener);
    }

    /**
     * Produces {"options":{"language":language}}, or an empty object when language is null.
     */
    private static JSONObject getJSONObjectWithLocale(String language) {
        OptionsJSONBuilder jsonBuilder = new OptionsJSONBuilder();
        jsonBuilder.setLanguage(language);
        return jsonBuilder.build();
    }

    /**
     * onResult receives any HTTP status, including error codes; onError means no status was
     * obtained.
     */
    public interface SimpleResultListener
    {
        void onError();
        void onResult(int code);
    }

    /**
     * Base for the three request tasks. setup runs inside the constructor, so the token, program
     * key and app id are captured on the creating thread when the task is built, not when it
     * executes.
     */
    private abstract static class PlatformApiTask<ApiData, ApiListener> extends ApiCaller.ApiTask<ApiData, ApiListener> {
        protected String mProgramKey;
        protected String mAppId;

        /**
         * Convenience form with progress display turned off.
         */
        public PlatformApiTask(Context context, int timeout, ApiListener resultListener) {
            super(context, resultListener, false, false, timeout);
            setup(context);
        }
        public PlatformApiTask(Context context, Boolean needProgress, boolean isProgressCancellable, int timeout, ApiListener resultListener) {
            super(context, resultListener, needProgress, isProgressCancellable, timeout);
            setup(context);
        }

        public void setup(Context context) {
            SettingsProvider settingsProvider = new SettingsProvider(context);
            // mAuthToken is declared in ApiTask; it is filled here so each subclass can pass it
            // into its request helper.
            mAuthToken = settingsProvider.getAuthToken();
            mProgramKey = ServiceListProvider.instance().getLastProgramKey();
            mAppId = AppIdProvider.getAppId(context);
        }
    }

    /**
     * Posts mData to the formatted URL and passes the resulting status code to a
     * SimpleResultListener.
     */
    private static class PostPlatformApiTask extends PlatformApiTask<Integer, SimpleResultListener> {
        private JSONObject mData;

        public PostPlatformApiTask(Context context, JSONObject data, SimpleResultListener resultListener, int timeout) {
            super(context, timeout, resultListener);
            mData = data;
        }

        @Override
        protected Integer internalDoInBackground(String serviceUri) throws URISyntaxException, IOException, JSONException {
            return callPost(serviceUri, mData, mAuthToken, mProgramKey, mAppId, mTimeout);
        }

        @Override
        protected void callResultListener(Integer result) {
            // A null result means the background call produced no status code, so the listener
            // gets onError instead of a code.
            if (result == null) {
                mResultListener.onError();
            }
            else {
                mResultListener.onResult(result);
            }
        }
    }

    /**
     * Sends a DELETE and reports only its status code; the progress flags are passed through to
     * ApiTask.
     */
    private static class DeletePlatformApiTask extends PlatformApiTask<Integer, SimpleResultListener> {

        public DeletePlatformApiTask(Context context, SimpleResultListener listener, Boolean needProgress, boolean isProgressCancellable, int timeout) {
            super(context, needProgress, isProgressCancellable, timeout, listener);
        }

        @Override
        protected Integer internalDoInBackground(String serviceUri) throws URISyntaxException, IOException, JSONException {
            return callDelete(serviceUri, mAuthToken, mProgramKey, mAppId, mTimeout);
        }

        @Override
        protected void callResultListener(Integer result) {


            // Same null handling as PostPlatformApiTask: no code means onError.
            if (result == null) {
                mResultListener.onError();
            }
            else {
                mResultListener.onResult(result);
            }
        }
    }

    /**
     * Unlike the POST and DELETE tasks, it reports failure through the same onResult callback,
     * using the ApiConst.NETWORK_ERROR code with null data.
     */
    private static class GetPlatformApiTask extends PlatformApiTask<GetResult, ApiCaller.ResultListener> {
        private Map<String, String> mExtraHeaders;

        public GetPlatformApiTask(Context context, Map<String, String> extraHeaders, Boolean needProgress, boolean isProgressCancellable, int timeout, ApiCaller.ResultListener listener) {
            super(context, needProgress, isProgressCancellable, timeout, listener);
            mExtraHeaders = extraHeaders;
        }

        @Override
        protected GetResult internalDoInBackground(String serviceUri) throws URISyntaxException, IOException, JSONException {
            return callGet(serviceUri, mAuthToken, mProgramKey, mAppId, mExtraHeaders, mTimeout);
        }

        @Override
        protected void callResultListener(GetResult result) {


            if (result == null) {
                mResultListener.onResult(ApiConst.NETWORK_ERROR, null);
            }
            else {
                mResultListener.onResult(result.getCode(), result.getData());
            }
        }
    }

    /**
     * Pairs a status code with the parsed body; data is non-null only when the code was 200.
     */
    private static class GetResult
    {
        private int mCode;
        private JSONObject mData;

        public GetResult(int code, JSONObject data)
        {
            mCode = code;
            mData = data;
        }

        public int getCode()
        {
            return mCode;
        }

        public JSONObject getData()
        {
            return mData;
        }
    }

    /**
     * Builds the body for setOptions; the language is kept until build nests it under "options".
     */
    private static class OptionsJSONBuilder {
        private final String LANGUAGE_PARAM = "language";
        private final String OPTIONS_PARAM = "options";
        private String mLocale;
        JSONObject mOptions;

        public OptionsJSONBuilder() {
            mOptions = new JSONObject();
        }

        public void setLanguage(String locale) {
            mLocale = locale;
        }

        /**
         * Returns the same mOptions instance on every call, so building again after changing the
         * language overwrites the earlier "options" entry in that object.
         */
        public JSONObject build() {
            JSONObject specificOptionsJSON = new JSONObject();

            if (mLocale != null) {
                try {
                    specificOptionsJSON.put(LANGUAGE_PARAM, mLocale);
                    mOptions.put(OPTIONS_PARAM, specificOptionsJSON);
                } catch (JSONException e) {
                    // The exception is only printed, and the object is returned as it stands,
                    // possibly without "options".
                    e.printStackTrace();
                }
            }

            return mOptions;
        }
    }
}
