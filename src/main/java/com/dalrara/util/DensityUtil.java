package com.dalrara.util;

import com.dalrara.topic.utils.DensityUtils;

/**
 * The shared dp-to-pixel helper (utils.DensityUtils) under the name the older screens use.
 */
public class DensityUtil extends DensityUtils {
}
