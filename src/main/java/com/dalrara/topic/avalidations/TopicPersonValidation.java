/*
 * Treats the count as optional: exactly "" passes, and any other input, once trimmed, must be a
 * whole number of 1 or more with no leading zero, or a toast is shown and false returned.
 */
package com.dalrara.topic.avalidations;

import android.content.Context;
import android.widget.Toast;

import com.cndemoz.avalidations.ValidationExecutor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicPersonValidation extends ValidationExecutor {
    @Override
    public boolean doValidate(Context context, String str) {
        if (!"".equals(str)) {
            // "3" passes; "0", "03" and "-1" fail, as does text of only spaces, which gets past
            // the empty test.
            String reg = "^[1-9]\\d*$";
            Pattern p = Pattern.compile(reg);
            Matcher m = p.matcher(str.trim());
            boolean rsl = m.find();
            if (!rsl) {
                Toast.makeText(context, "您还没写获奖人数呢", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                return true;
            }

        }
        return true;
    }
}
