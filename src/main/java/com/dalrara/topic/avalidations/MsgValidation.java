/*
 * Accepts a message only if, once trimmed, it has 1 to 300 characters and none of them is
 * whitespace; on failure it shows a short toast and returns false.
 */
package com.dalrara.topic.avalidations;

import android.content.Context;
import android.widget.Toast;

import com.cndemoz.avalidations.ValidationExecutor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MsgValidation extends ValidationExecutor {
    @Override
    public boolean doValidate(Context context, String str) {
        // \S also bars inner spaces: "hi there" fails, "" fails, 300 non-space characters pass and
        // 301 fail.
        String reg = "^[\\S]{1,300}$";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(str.trim());
        boolean rsl = m.find();
        if (!rsl) {
            Toast.makeText(context, "消息字数在1-300", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }

    }
}
