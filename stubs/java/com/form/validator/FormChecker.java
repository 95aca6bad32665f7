/*
 * Stand-in for the form-checker library (no registry serves it): a form's inputs, each with its
 * rule, checked in order when the form is submitted.
 */
package com.form.validator;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FormChecker {
    private final Activity activity;
    private final List<InputValidator> validators = new ArrayList<>();
    private boolean focusOnError = true;

    public FormChecker(Activity activity) {
        this.activity = activity;
    }

    /** The view that submits the form; the caller checks the form in its click. */
    public FormChecker withSubmitView(View submitView) {
        return this;
    }

    public FormChecker addValidator(InputValidator validator) {
        validators.add(validator);
        return this;
    }

    public FormChecker build() {
        return this;
    }

    public void setFocusOnError(boolean focusOnError) {
        this.focusOnError = focusOnError;
    }

    /**
     * True when every input passes; the first refused input's rule tells the user why and, unless
     * turned off, that input gets the focus.
     */
    public boolean validate() {
        for (InputValidator v : validators) {
            if (!v.validate(activity)) {
                if (focusOnError) {
                    v.getInput().requestFocus();
                }
                return false;
            }
        }
        return true;
    }
}
