package com.dalrara.topic.avalidations;

import com.dalrara.topic.rule.PasswordRule;

/**
 * The password check of the older screens (rule.PasswordRule).
 */
public class PasswordValidation extends PasswordRule {
}
