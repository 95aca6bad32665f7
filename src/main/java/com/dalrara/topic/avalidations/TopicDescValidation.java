/*
 * Treats the description as optional: exactly "" passes at once, and any other text must trim to 1
 * to 300 non-whitespace characters, or a toast is shown and false returned.
 */
package com.dalrara.topic.avalidations;

import android.content.Context;
import android.widget.Toast;

import com.cndemoz.avalidations.ValidationExecutor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicDescValidation extends ValidationExecutor {
    @Override
    public boolean doValidate(Context context, String str) {
        // The empty test runs on the untrimmed string, so "   " is not skipped: it trims to "" and
        // then fails the pattern with the toast.
        if (!"".equals(str)) {
            String reg = "^[\\S]{1,300}$";
            Pattern p = Pattern.compile(reg);
            Matcher m = p.matcher(str.trim());
            boolean rsl = m.find();
            if (!rsl) {
                Toast.makeText(context, "说明字数在1-300", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                return true;
            }
        }
        return true;
    }
}
