/*
 * Marks the guide as seen on each resume and routes its three buttons to this package's register,
 * login and main screens, closing itself after each tap.
 */
package com.dalrara.topic.user;

import android.content.Intent;
import android.view.View;

import com.dalrara.topic.R;
import com.dalrara.topic.activity.logOrRegister.LeadActivity;
import com.dalrara.topic.publish.MainActivity;

/**
 * The guide (activity.logOrRegister.LeadActivity) under the name the older start screen opens: once
 * shown it is kept as seen ("tomo_leaded"/"leaded", which the start screen reads), and its buttons
 * open the older register, login and main screens.
 */
public class LeadScreenActivity extends LeadActivity {

	@Override
	protected void onResume() {
		super.onResume();
		// apply writes in the background, and the flag is set on every resume, not only the first.
		getSharedPreferences("tomo_leaded", MODE_PRIVATE).edit().putBoolean("leaded", true).apply();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.go_register:
				intent.setClass(this, RegActivity.class);
				break;
			case R.id.go_login:
				intent.setClass(this, LoginActivity.class);
				break;
			case R.id.go_main:
				intent.setClass(this, MainActivity.class);
				break;
		}
		startActivity(intent);
		// finish takes the guide off the back stack, so pressing back on the next screen does not
		// return here.
		finish();
	}
}
