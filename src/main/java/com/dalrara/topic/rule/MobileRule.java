/*
 * Checks a mobile number for the validation library: the input is trimmed, and an empty value or a
 * value that doesn't match the pattern shows a toast and returns false.
 */
package com.dalrara.topic.rule;

import android.content.Context;
import android.widget.Toast;

import com.cndemoz.avalidations.ValidationExecutor;

/**
 * A mobile number: 11 digits starting with 1.
 */
public class MobileRule extends ValidationExecutor {
    @Override
    public boolean doValidate(Context context, String str) {
        String mobile = str.trim();
        if (mobile.length() == 0) {
            Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
            return false;
        }
        // For example, "12345678901" passes, while a ten-digit number or one with a "+" prefix
        // fails.
        if (!mobile.matches("^1[0-9]{10}$")) {
            Toast.makeText(context, "手机号格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
