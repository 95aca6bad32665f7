package com.dalrara.topic.utils.callback;

/**
 * A callback that gets the reply's text.
 */
public abstract class StringCallback extends JsonCallback<String> {
}
