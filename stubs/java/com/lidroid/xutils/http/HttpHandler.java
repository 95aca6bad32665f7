/*
 * Stand-in for xUtils 2's HttpHandler: the state of one request sent by HttpUtils, which the
 * caller may cancel; a cancelled request tells its callback nothing.
 */
package com.lidroid.xutils.http;

public class HttpHandler<T> {

    public enum State {
        LOADING, SUCCESS, FAILURE, CANCELLED
    }

    private volatile State state = State.LOADING;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        if (this.state != State.CANCELLED) {
            this.state = state;
        }
    }

    /**
     * Only marks the state, while xUtils 2 also aborts the request.
     */
    public void cancel() {
        state = State.CANCELLED;
    }

    public boolean isCancelled() {
        return state == State.CANCELLED;
    }
}
