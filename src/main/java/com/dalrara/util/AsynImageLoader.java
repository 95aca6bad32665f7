package com.dalrara.util;

/**
 * The old album list's image loader; the screen creates one and loads its images itself.
 */
public class AsynImageLoader {
}
