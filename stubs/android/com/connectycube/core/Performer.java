// Stands in for the ConnectyCube SDK (com.connectycube): the task a server call returns.
package com.connectycube.core;

import android.os.Bundle;

import com.connectycube.core.exception.ResponseException;

/**
 * A server call that runs when {@link #performAsync(EntityCallback)} is called: the work runs on a
 * background thread, the callback comes back on the main thread.
 */
public class Performer<T> {

    /** The work of the call; it may put extra values (paging) into the bundle. */
    public interface Job<T> {
        T run(Bundle bundle) throws Exception;
    }

    private final Job<T> job;

    public Performer(Job<T> job) {
        this.job = job;
    }

    public void performAsync(final EntityCallback<T> callback) {
        CubeRest.background(new Runnable() {
            @Override
            public void run() {
                final Bundle bundle = new Bundle();
                try {
                    final T result = job.run(bundle);
                    CubeRest.onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result, bundle);
                        }
                    });
                } catch (Exception e) {
                    final ResponseException error = e instanceof ResponseException
                            ? (ResponseException) e
                            : new ResponseException(String.valueOf(e.getMessage()), e);
                    CubeRest.onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error);
                        }
                    });
                }
            }
        });
    }
}
