package gov.pp.fio.server_utils;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class APIHelper {

    /**
     * Enqueues the call and, when it fails, enqueues a fresh copy of it again, up to retryCount
     * more times; only then is the failure reported. The callback runs on the main thread, as
     * the listeners behind it touch views (Retrofit itself does so only where it finds the
     * Android runtime).
     */
    public static <T> void enqueueWithRetry(Call<T> call, final int retryCount, final Callback<T> callback) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        call.enqueue(new Callback<T>() {
            private int retries = 0;

            @Override
            public void onResponse(final Call<T> call, final Response<T> response) {
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(call, response);
                    }
                });
            }

            @Override
            public void onFailure(final Call<T> call, final Throwable t) {
                if (retries++ < retryCount) {
                    call.clone().enqueue(this);
                    return;
                }
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(call, t);
                    }
                });
            }
        });
    }
}
