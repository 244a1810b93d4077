package bravira.myapplication.network;

import androidx.lifecycle.LiveData;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * A Retrofit call as LiveData. The call is sent each time the LiveData becomes active (a screen
 * that comes back sees fresh data). The value is LOADING while a request runs (with the previous
 * body when keepWhileLoading, else none), then SUCCESS with the body of a 2xx reply, or ERROR.
 */
public class NetworkLiveData<T> extends LiveData<NetworkLiveData.Result<T>> {

    public static class Result<T> {
        public final Status status;
        public final T data;

        Result(Status status, T data) {
            this.status = status;
            this.data = data;
        }
    }

    private final Call<T> call;
    private final boolean keepWhileLoading;
    private volatile boolean running = false;

    public NetworkLiveData(Call<T> call, boolean keepWhileLoading) {
        this.call = call;
        this.keepWhileLoading = keepWhileLoading;
    }

    @Override
    protected void onActive() {
        super.onActive();
        load();
    }

    private void load() {
        if (running) {
            return;
        }
        running = true;
        Result<T> previous = getValue();
        setValue(new Result<T>(Status.LOADING, keepWhileLoading && previous != null ? previous.data : null));
        // A Retrofit call runs only once, so every request sends a copy.
        call.clone().enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, retrofit2.Response<T> response) {
                running = false;
                if (response.isSuccessful()) {
                    postValue(new Result<T>(Status.SUCCESS, response.body()));
                } else {
                    postValue(new Result<T>(Status.ERROR, null));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                running = false;
                postValue(new Result<T>(Status.ERROR, null));
            }
        });
    }
}
