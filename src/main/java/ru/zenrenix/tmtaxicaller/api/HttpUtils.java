package ru.zenrenix.tmtaxicaller.api;

import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

public class HttpUtils
{
    private static final String AUTH_TOKEN_HEADER = "X-Auth-Token";
    private static final String PROGRAM_KEY_HEADER = "X-Program-Key";
    private static final String APP_ID_HEADER = "X-App-Id";

    /**
     * A client with the given timeout (ms) for connecting and reading; it uses the JVM's system
     * properties, so the trust store set there decides which certificates are trusted.
     */
    public static HttpClient getNewHttpClient(int timeout)
    {
        // The same value bounds connecting, waiting for a pooled connection and waiting for data;
        // in HttpClient a value of 0 means no limit.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout)
                .build();
        return HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(config).build();
    }

    /**
     * Headers that are null are left out.
     */
    public static void setStandardHttpHeaders(HttpRequest request, String authToken, String programKey, String appId)
    {
        // setHeader replaces any header of the same name already on the request.
        if (authToken != null)
            request.setHeader(AUTH_TOKEN_HEADER, authToken);
        if (programKey != null)
            request.setHeader(PROGRAM_KEY_HEADER, programKey);
        if (appId != null)
            request.setHeader(APP_ID_HEADER, appId);
    }
}
