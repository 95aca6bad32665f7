package com.dalrara.topic.utils;

/**
 * ImageLoader under the name some fragments use.
 */
public class ImageUtil extends ImageLoader {
}
