package com.dalrara.topic.utils.callback;

/**
 * JsonCallback under the name some fragments use.
 */
public abstract class BaseCallback<T> extends JsonCallback<T> {
}
