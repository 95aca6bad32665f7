/*
 * Deletes the files directly inside the directory StorageUtils gives for "Tomo/image"; a
 * subdirectory that still holds files stays.
 */
package com.dalrara.topic.utils;

import com.dalrara.topic.aplication.TomoApp;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * The app's image cache ("Tomo/image").
 */
public class CacheUtils {

    public static void clearCache() {
        File[] files = StorageUtils.getOwnCacheDirectory(TomoApp.getContext(), "Tomo/image").listFiles();
        // listFiles gives null when the directory can't be listed, and then nothing is deleted.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
