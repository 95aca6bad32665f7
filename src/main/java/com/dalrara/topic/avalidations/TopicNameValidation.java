/*
 * Requires a title that, once trimmed, is 1 to 20 characters long, showing a toast and returning
 * false otherwise.
 */
package com.dalrara.topic.avalidations;

import android.content.Context;
import android.widget.Toast;

import com.cndemoz.avalidations.ValidationExecutor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicNameValidation extends ValidationExecutor {
    @Override
    public boolean doValidate(Context context, String str) {
        // After trim the first character is never whitespace, so [\S] only rejects "", and the 19
        // that may follow can hold inner spaces: " a b " becomes "a b" and passes.
        String reg = "^[\\S][\\s\\S]{0,19}$";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(str.trim());
        boolean rsl = m.find();
        if(!rsl) {
            Toast.makeText(context,"任务标题在1-20个字,且不能空格开头",Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }

    }
}
