/*
 * Stand-in for xUtils 2's HttpException (no registry serves xUtils 2): a request that failed,
 * either with an HTTP status other than 2xx or because the server could not be reached.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    /**
     * Unlike xUtils 2, no getExceptionCode() gives the status back.
     */
    public HttpException(int status, String message) {
        super("HTTP " + status + " " + message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
