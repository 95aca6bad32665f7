/*
 * Checks a password: an empty input, or one that isn't 6 to 20 non-space characters, shows a toast
 * and returns false.
 */
package com.dalrara.topic.rule;

import android.content.Context;
import android.widget.Toast;

import com.cndemoz.avalidations.ValidationExecutor;

/**
 * An account password: 6 to 20 characters without spaces.
 */
public class PasswordRule extends ValidationExecutor {
    @Override
    public boolean doValidate(Context context, String str) {
        if (str.length() == 0) {
            Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Unlike MobileRule the input is not trimmed, so a leading or trailing space fails this
        // pattern.
        if (!str.matches("^\\S{6,20}$")) {
            Toast.makeText(context, "密码为6-20位，不能含空格", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
