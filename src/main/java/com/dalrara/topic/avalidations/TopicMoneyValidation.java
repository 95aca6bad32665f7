/*
 * Treats the amount as optional: exactly "" passes, and any other input must trim to a positive
 * integer with no leading zero, or a toast is shown and false returned.
 */
package com.dalrara.topic.avalidations;

import android.content.Context;
import android.widget.Toast;

import com.cndemoz.avalidations.ValidationExecutor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicMoneyValidation extends ValidationExecutor {
    @Override
    public boolean doValidate(Context context, String str) {
        if (!"".equals(str)) {
            // "50" passes; "0", "050" and "5.0" fail, and so does text of only spaces, which gets
            // past the empty test and trims to "".
            String reg = "^[1-9]\\d*$";
            Pattern p = Pattern.compile(reg);
            Matcher m = p.matcher(str.trim());
            boolean rsl = m.find();
            if (!rsl) {
                Toast.makeText(context, "赏金金额错误", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                return true;
            }

        }
        return true;
    }
}
