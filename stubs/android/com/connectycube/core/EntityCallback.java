// Stands in for the ConnectyCube SDK (com.connectycube): the callback of an asynchronous call.
package com.connectycube.core;

import android.os.Bundle;

import com.connectycube.core.exception.ResponseException;

/**
 * Result of a {@link Performer}. Both methods are called on the main thread, after the call that
 * started the work has returned; the bundle is never null.
 */
public interface EntityCallback<T> {
    void onSuccess(T result, Bundle bundle);

    void onError(ResponseException e);
}
