/*
 * Stand-in for the avalidations form library's pairing of one input with its rule (no registry
 * serves it).
 */
package com.cndemoz.avalidations;

import android.widget.EditText;

public class ValidationModel {
    private final EditText editText;
    private final ValidationExecutor executor;

    public ValidationModel(EditText editText, ValidationExecutor executor) {
        this.editText = editText;
        this.executor = executor;
    }

    public EditText getEditText() {
        return editText;
    }

    public ValidationExecutor getExecutor() {
        return executor;
    }
}
