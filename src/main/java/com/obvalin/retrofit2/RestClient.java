package com.obvalin.retrofit2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obvalin.R;
import com.obvalin.utility.Prefs;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the server's API. Its address is the setting "server_url", which defaults to the
 * server_url resource. Answers are handed to the callbacks on the main thread.
 */
public class RestClient {
    private static final Executor MAIN_THREAD = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    public static ApiInterface getApiInterface(Context context) {
        return create(context, 30);
    }

    /**
     * Location uploads run in the background and give up sooner.
     */
    public static ApiInterface getApiInterfaceForLocationUpdate(Context context) {
        return create(context, 15);
    }

    private static ApiInterface create(Context context, int timeoutSeconds) {
        // Retrofit requires the base URL to end in "/", whether it comes from the setting or the
        // resource. It is read on each call, so a changed setting applies to the next API built.
        String baseUrl = Prefs.with(context).getString("server_url", context.getString(R.string.server_url));
        // A new client for each API. Connect and read each time out after the given seconds: 30
        // for normal calls, 15 for location uploads.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(MAIN_THREAD)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiInterface.class);
    }
}
