/*
 * Hands back UpPhotoManager.getInstance(), a static entry point the older screens use for the
 * upload queue.
 */
package com.dalrara.topic.service;

import com.dalrara.util.UpPhotoManager;

/**
 * Where the older screens reach their upload queue (util.UpPhotoManager).
 */
public class UpImage {

    public static UpPhotoManager getUpPhotoManager() {
        return UpPhotoManager.getInstance();
    }
}
