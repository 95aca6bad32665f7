/*
 * Stand-in for afinal's AjaxCallBack: told on the main thread how a request ended, with the reply
 * text as the result.
 */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

    public void onStart() {
    }

    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    public void onFailure(Throwable t, String strMsg) {
    }
}
