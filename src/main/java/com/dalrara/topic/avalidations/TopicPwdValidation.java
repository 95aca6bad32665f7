/*
 * Treats the password as optional: exactly "" passes, and any other value must trim to 5 to 15
 * ASCII letters or digits, or a toast is shown and false returned.
 */
package com.dalrara.topic.avalidations;

import android.content.Context;
import android.widget.Toast;

import com.cndemoz.avalidations.ValidationExecutor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicPwdValidation extends ValidationExecutor {
    @Override
    public boolean doValidate(Context context, String str) {
        if (!"".equals(str)) {
            // "abc12" passes; "abcd" with 4 characters, a 16-character value, a symbol, an inner
            // space or a non-ASCII letter all fail.
            String reg = "^[A-Za-z0-9]{5,15}$";
            Pattern p = Pattern.compile(reg);
            Matcher m = p.matcher(str.trim());
            boolean rsl = m.find();
            if (!rsl) {
                Toast.makeText(context, "高级玩法密码5-15位", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                return true;
            }

        }
        return true;
    }
}
