package com.dalrara.topic.constant;

import com.dalrara.topic.config.ApiConfig;

/**
 * The base URL under the name the task list uses.
 */
public class Constant extends ApiConfig {
}
