package bravira.myapplication.network;

import androidx.lifecycle.LiveData;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * A Retrofit call as LiveData. The call is sent when the LiveData first gets an active observer;
 * with reloadOnActive it is sent again each time it becomes active again. The value is LOADING
 * (keeping the previous body) while a request runs, then SUCCESS with the body of a 2xx reply, or
 * ERROR.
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
    private final boolean reloadOnActive;
    private boolean requested = false;
    private volatile boolean running = false;

    public NetworkLiveData(Call<T> call, boolean reloadOnActive) {
        this.call = call;
        this.reloadOnActive = reloadOnActive;
    }

    @Override
    protected void onActive() {
        super.onActive();
        if (!requested || reloadOnActive) {
            load();
        }
    }

    private void load() {
        if (running) {
            return;
        }
        requested = true;
        running = true;
        Result<T> previous = getValue();
        setValue(new Result<T>(Status.LOADING, previous != null ? previous.data : null));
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
