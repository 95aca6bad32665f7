package com.dalrara.topic.utils;

/**
 * HttpUtils under the name some fragments use.
 */
public class HttpUtil extends HttpUtils {
}
