/*
 * Points the register step's loginScreen at this package's LoginActivity through an instance
 * initializer, which runs at construction, before any lifecycle method.
 */
package com.dalrara.topic.user;

import com.dalrara.topic.activity.logOrRegister.Register3Activity;

/**
 * The third register step (activity.logOrRegister.Register3Activity: extras "mobile" and "pwd")
 * under the name the older register screens start; the registered user goes on to their login.
 */
public class Reg3Activity extends Register3Activity {
    {
        loginScreen = LoginActivity.class;
    }
}
