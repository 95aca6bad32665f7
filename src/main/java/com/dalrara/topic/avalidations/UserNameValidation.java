package com.dalrara.topic.avalidations;

import com.dalrara.topic.rule.MobileRule;

/**
 * The account name check of the older screens: the account is the mobile number (rule.MobileRule).
 */
public class UserNameValidation extends MobileRule {
}
