package com.dalrara.topic.mycenter;

/**
 * The top-up screen (activity.myCenter.MoneyInActivity) under the name the older screens start;
 * both read the mode from TomoApp.getMoneyIn().
 */
public class MoneyInActivity extends com.dalrara.topic.activity.myCenter.MoneyInActivity {
}
