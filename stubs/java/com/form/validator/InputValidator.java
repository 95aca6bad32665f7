/*
 * Stand-in for the form-checker library's input validator (no registry serves it): one input and
 * the rule its text must pass.
 */
package com.form.validator;

import android.content.Context;
import android.widget.EditText;

import com.cndemoz.avalidations.ValidationExecutor;

public class InputValidator {
    private final EditText input;
    private final ValidationExecutor rule;

    public InputValidator(EditText input, ValidationExecutor rule) {
        this.input = input;
        this.rule = rule;
    }

    EditText getInput() {
        return input;
    }

    boolean validate(Context context) {
        return rule.doValidate(context, input.getText().toString());
    }
}
