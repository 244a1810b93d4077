// Stands in for the ConnectyCube SDK (com.connectycube): the error of a failed server call.
package com.connectycube.core.exception;

public class ResponseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ResponseException(String message) {
        super(message);
    }

    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
