/*
 * Stand-in for Fast Android Networking's com.androidnetworking.error.ANError, which no registry
 * here serves: the error handed to a listener for a failed request or a non-2xx answer.
 */
package com.androidnetworking.error;

public class ANError extends Exception {

    /**
     * Keeps no error code, unlike the library's getErrorCode().
     */
    public ANError(String message) {
        super(message);
    }

    public ANError(Throwable cause) {
        super(cause);
    }
}
