/*
 * Accepts a trimmed string only when it is a positive whole number with no leading zero; any other
 * value shows a short toast and returns false.
 */
package com.dalrara.topic.avalidations;

import android.content.Context;
import android.widget.Toast;

import com.cndemoz.avalidations.ValidationExecutor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoneyNumberValidation extends ValidationExecutor {
    @Override
    public boolean doValidate(Context context, String str) {
        // With both anchors, find() must match the whole trimmed text: " 120 " passes, while "0",
        // "05" and "1.5" fail, and no digit count is too long.
        String reg = "^[1-9]\\d*$";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(str.trim());
        boolean rsl = m.find();
        if (!rsl) {
            Toast.makeText(context, "金额不正确", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }

    }
}
