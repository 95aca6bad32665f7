package com.dalrara.topic.api;

import com.dalrara.topic.config.ApiConfig;

/**
 * The base URL under the name some fragments use.
 */
public class Api extends ApiConfig {
}
