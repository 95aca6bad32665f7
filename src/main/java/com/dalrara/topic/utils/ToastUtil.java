package com.dalrara.topic.utils;

/**
 * ToastUtils under the name most screens use.
 */
public class ToastUtil extends ToastUtils {
}
