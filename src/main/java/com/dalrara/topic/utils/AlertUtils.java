/*
 * Shows a dialog with the message and one positive button whose null listener only lets the click
 * close the dialog.
 */
package com.dalrara.topic.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A message the user confirms.
 */
public class AlertUtils {

    public static void show(Context context, String msg) {
        new AlertDialog.Builder(context).setMessage(msg).setPositiveButton("确定", null).show();
    }
}
