package com.dalrara.topic.utils;

/**
 * UploadUtils under the name the upload queue uses.
 */
public class PhotoUploader extends UploadUtils {
}
