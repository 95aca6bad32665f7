package com.dalrara.topic.utils;

/**
 * CommonUtils under the name some fragments use.
 */
public class CommonUtil extends CommonUtils {
}
