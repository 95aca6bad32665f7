/*
 * Stand-in for xUtils 2's RequestParams (no registry serves xUtils 2): the form fields and files
 * of one request, in the order they were added.
 */
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    private final List<String[]> bodyParams = new ArrayList<String[]>();
    private final List<Object[]> files = new ArrayList<Object[]>();

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new String[]{name, value});
    }

    public void addBodyParameter(String name, File file) {
        files.add(new Object[]{name, file});
    }

    /** The files as name/File pairs. */
    public List<Object[]> getFiles() {
        return files;
    }

    /** The fields as name/value pairs. */
    public List<String[]> getBodyParams() {
        return bodyParams;
    }
}
