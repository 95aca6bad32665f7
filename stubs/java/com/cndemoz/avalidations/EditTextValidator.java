/*
 * Stand-in for the avalidations form library's runner (no registry serves it): the inputs of a
 * form with their rules, and the button that submits it. The button is enabled only while every
 * input holds some text; validate() runs the rules in order and stops at the first refusal (the
 * rule tells the user why).
 */
package com.cndemoz.avalidations;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class EditTextValidator {
    private final Context context;
    private final List<ValidationModel> models = new ArrayList<>();
    private View button;
    private boolean enabled = true;

    public EditTextValidator(Context context) {
        this.context = context;
    }

    public EditTextValidator setButton(View button) {
        this.button = button;
        return this;
    }

    public EditTextValidator add(ValidationModel model) {
        models.add(model);
        return this;
    }

    /** Starts watching the inputs so the button follows whether they are all filled in. */
    public EditTextValidator execute() {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButton();
            }
        };
        for (ValidationModel model : models) {
            model.getEditText().addTextChangedListener(watcher);
        }
        updateButton();
        return this;
    }

    /** false: the button no longer follows the inputs and stays usable; validate() still checks them. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled && button != null) {
            button.setEnabled(true);
        }
    }

    private void updateButton() {
        if (button == null || !enabled) {
            return;
        }
        boolean filled = true;
        for (ValidationModel model : models) {
            if (model.getEditText().getText().toString().trim().length() == 0) {
                filled = false;
            }
        }
        button.setEnabled(filled);
    }

    public boolean validate() {
        for (ValidationModel model : models) {
            if (!model.getExecutor().doValidate(context, model.getEditText().getText().toString())) {
                return false;
            }
        }
        return true;
    }
}
