package com.dalrara.topic.utils.callback;

/**
 * JsonCallback under the name some screens use.
 */
public abstract class ResultCallback<T> extends JsonCallback<T> {
}
