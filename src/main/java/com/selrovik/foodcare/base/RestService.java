/*
 * Lazily builds one Retrofit proxy for ConnectionInterface, caches it for every caller, and pulls
 * the message out of error bodies. The first getRestService call fixes the endpoint, taken from
 * the foodcare.api.endpoint system property or the production constant. It also installs an
 * interceptor that adds the API key header to each request. FoodCareApp stores the context here at
 * startup.
 */
package com.selrovik.foodcare.base;

import android.content.Context;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class RestService {

    private static Context mContext;
    public static OkHttpClient trustTestClient;

    private static ConnectionInterface mRestService = null;


    public static ConnectionInterface getRestService() {

        // Built only on the first call, so later changes to the endpoint property do not affect
        // the cached proxy.
        if (mRestService == null) {
            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    request.addHeader("x-access-token", ConnectionInterface.API_KEY);
                }
            };

            class MyErrorHandler implements ErrorHandler {
                @Override
                public Throwable handleError(RetrofitError cause) {
                    Response r = cause.getResponse();
                    if (r != null && r.getStatus() == 401) {
                    }
                    // Returning the cause unchanged means a synchronous call throws that same
                    // RetrofitError to its caller.
                    return cause;
                }
            }

            // Request logging stays off: URLs and headers carry the API key and auth tokens
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(System.getProperty("foodcare.api.endpoint", ConnectionInterface.API_ENDPOINT_PRODUCTION))
                    .setClient(new OkClient())
                    .setRequestInterceptor(requestInterceptor)
                    .setErrorHandler(new MyErrorHandler())
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .build();

            mRestService = restAdapter.create(ConnectionInterface.class);
        }

        return mRestService;
    }

    /**
     * Expects an HTTP error whose body Retrofit buffered as a TypedByteArray. The bytes are
     * decoded with the platform charset and parsed as ErrorResponse, so a body without a message
     * key returns null.
     */
    public static String parseErrorMessage(RetrofitError error) {

        // Read the error message from the response body
        ConnectionInterface.ErrorResponse errorResponse = new Gson()
                .fromJson(new String(((TypedByteArray) error.getResponse().getBody()).getBytes()),
                        ConnectionInterface.ErrorResponse.class);

        return errorResponse.message;
    }

    public static void setContext(Context context) {
        mContext = context;
    }

}
