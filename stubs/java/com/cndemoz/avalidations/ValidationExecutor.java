/*
 * Stand-in for the avalidations form library's rule type (no registry serves it): one rule for
 * one input's text; the rule tells the user itself why the text is refused.
 */
package com.cndemoz.avalidations;

import android.content.Context;

public abstract class ValidationExecutor {

    public abstract boolean doValidate(Context context, String text);
}
