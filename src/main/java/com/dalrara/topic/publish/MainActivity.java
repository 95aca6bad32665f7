/*
 * Hosts the main screen: a row of tabs that swaps one page at a time into page_area, plus
 * full-screen first-run hint overlays and a prize check. setChioceItem, guarded by cur, resets
 * every tab and removes the added pages through clear_fragments, then adds the chosen page in the
 * same transaction. The publish and my tabs start other activities instead. onResume checks for an
 * award off the main thread and applies any tab requested through TomoApp.main_page. The back key
 * must be pressed twice within two seconds to leave.
 */
package com.dalrara.topic.publish;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrara.topic.R;
import com.dalrara.topic.application.TomoApp;
import com.dalrara.topic.mycenter.MyHomeActivity;
import com.dalrara.util.BitmapUtilsHelper;
import com.dalrara.util.TomoUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
	FragmentManager fManager;
	RelativeLayout topic_tab, find_tab, circle_tab, my_tab;
	RelativeLayout publish_tab;

	/**
	 * A selected tab gets the light colour as its background, and the find tab's text takes the
	 * dark one so it stays readable against it.
	 */
	String color_default = "#464a54", color_selected = "#f1f4f8";
	ImageView tab_topic_image, tab_find_image, tab_friend_image;
	TextView tab_task_text;
	FragmentTopic fm_topic;
	FragmentPublish fm_publish;
	FragmentFind2 fm_find;
	FragmentCircle fm_circle;
	Context context;
	private FrameLayout content;

	/**
	 * Hint images that showSplash shows in order; each index starts at 1 because entry 0 is shown
	 * when the overlay is added.
	 */
	private String[] splashs1 = {"assets/lead/hint/frw_hint1.png", "assets/lead/hint/frw_hint2.png", "assets/lead/hint/frw_hint3.png"};
	private int splashs1_index = 1;
	private String[] splashs2 = {"assets/lead/hint/wdhint1.png", "assets/lead/hint/wdhint2.png", "assets/lead/hint/wdhint3.png", "assets/lead/hint/wdhint3.png"};
	private int splashs2_index = 1;
	/**
	 * Category handed to each newly built FragmentTopic; the topic tab clears it before switching.
	 */
	public String topictypeid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;

		// The translucent status bar flag is applied only from API 19.
		if (Build.VERSION.SDK_INT >= 19) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		// requestWindowFeature has to run before any content is set, which is why it precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);

		// The root layout is kept in content so hint overlays can be added on top of the pages.
		content = (FrameLayout) View.inflate(this, R.layout.activity_publish_main, null);
		setContentView(content);

		fManager = getSupportFragmentManager();
		// Pages restored from saved state are in no field below, so no tab would remove them: they
		// go, and the tab chosen below adds its page anew.
		if (savedInstanceState != null) {
			FragmentTransaction restored = fManager.beginTransaction();
			for (Fragment page : fManager.getFragments()) {
				restored.remove(page);
			}
			restored.commit();
		}

		topic_tab = (RelativeLayout) findViewById(R.id.topic_tab);
		tab_topic_image = (ImageView) findViewById(R.id.tab_topic_image);
		topic_tab.setOnClickListener(this);

		find_tab = (RelativeLayout) findViewById(R.id.find_tab);
		tab_find_image = (ImageView) findViewById(R.id.tab_find_image);
		tab_task_text = (TextView) findViewById(R.id.tab_find_text);
		find_tab.setOnClickListener(this);

		publish_tab = (RelativeLayout) findViewById(R.id.publish_tab);
		publish_tab.setOnClickListener(this);

		circle_tab = (RelativeLayout) findViewById(R.id.friend_tab);
		tab_friend_image = (ImageView) findViewById(R.id.tab_friend_image);
		circle_tab.setOnClickListener(this);


		my_tab = (RelativeLayout) findViewById(R.id.my_tab);
		my_tab.setOnClickListener(this);

		Log.e("onCreateMain", "fafads");
		// The find page opens first, with its hint shown on the first run.
		setChioceItem(1);
		checkIsFirst(1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkIsAward();
		// TomoApp.main_page acts as a one-shot tab request: any value other than 1 is shown and
		// then reset to 1.
		if (TomoApp.main_page != 1) {
			setChioceItem(TomoApp.main_page);
			TomoApp.main_page = 1;
		}
	}

	private void checkIsAward() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				// req_get blocks, so it runs on its own thread and the reply is parsed back on the
				// UI thread; this happens on every resume.
				final String res = TomoUtil.req_get(TomoUtil.host_api + "303&appid=" + TomoUtil.getAppid() + "&userid=" + TomoUtil.getUserid(MainActivity.this));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						JSONObject json = null;
						try {
							json = new JSONObject(res);
							// Only a code of "1" opens the prize screen, with the list field
							// passed as a string; a reply that fails to parse just prints its
							// trace.
							if ("1".equals(json.getString("code"))) {
								Intent intent = new Intent(MainActivity.this, TopicJoinPrizeActivity.class);
								intent.putExtra("award_info", json.getString("list"));
								startActivity(intent);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}.start();
	}

	private void checkIsFirst(int type) {
		final SharedPreferences preferences = getSharedPreferences("tomo_leaded", Context.MODE_PRIVATE);
		// Type 1 reads the IsFirstZRW flag and any other type reads IsFirstWD; a missing flag
		// counts as not yet shown.
		boolean leaded = preferences.getBoolean(type == 1 ? "IsFirstZRW" : "IsFirstWD", false);

		if (!leaded) {
			showSplash(preferences, type);
		}
	}

	private void showSplash(final SharedPreferences preferences, int type) {
		final FrameLayout page_splash = (FrameLayout) View.inflate(this, R.layout.commen_splash, null);
		content.addView(page_splash);


		if (type == 1) {
			BitmapUtilsHelper.displayWithNull(page_splash, splashs1[0]);
			page_splash.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each tap shows the next image. With three images, the first two taps show
					// entries 1 and 2, and the third saves the flag and removes the overlay.
					if (splashs1_index < splashs1.length) {
						BitmapUtilsHelper.displayWithNull(page_splash, splashs1[splashs1_index++]);
					} else {
						Editor editor = preferences.edit();
						editor.putBoolean("IsFirstZRW", true);
						editor.commit();
						TomoApp.setZREShowHint(false);
						content.removeView(page_splash);
					}
				}
			});
		} else {

			BitmapUtilsHelper.displayWithNull(page_splash, splashs2[0]);
			page_splash.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// splashs2 has four entries, so this overlay closes on the fourth tap.
					if (splashs2_index < splashs2.length) {
						BitmapUtilsHelper.displayWithNull(page_splash, splashs2[splashs2_index++]);
					} else {
						Editor editor = preferences.edit();
						editor.putBoolean("IsFirstWD", true);
						editor.commit();
						TomoApp.setZREShowHint(false);
						content.removeView(page_splash);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.topic_tab:
				topictypeid = "";
				setChioceItem(0);
				break;
			case R.id.find_tab:
				setChioceItem(1);
				break;
			case R.id.publish_tab:
				// The publish screen opens only when TomoUtil.goLoginReg returns false; the friend
				// and my tabs use the same guard.
				if (!TomoUtil.goLoginReg(context)) {
					intent = new Intent(context, PublishTopicActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.friend_tab:
				if (!TomoUtil.goLoginReg(context)) {
					setChioceItem(3);
					checkIsFirst(3);
				}
				break;
			case R.id.my_tab:
				if (!TomoUtil.goLoginReg(context)) {
					intent = new Intent(context, MyHomeActivity.class);
					startActivity(intent);
				}
				break;
		}
	}

	int cur = -1;

	public void setChioceItem(int item) {
		// Selecting the current tab again does nothing, so its page is neither rebuilt nor
		// re-added.
		if (cur == item) return;
		cur = item;
		FragmentTransaction transaction = fManager.beginTransaction();
		clear_fragments(transaction);

		switch (item) {
			case 0:
				topic_tab.setBackgroundColor(Color.parseColor(color_selected));
				tab_topic_image.setImageResource(R.drawable.bar_icons_01_02);
				// Unlike the other pages, the topic page is built anew each time so it picks up
				// the current topictypeid.
				fm_topic = new FragmentTopic(topictypeid);
				transaction.add(R.id.page_area, fm_topic);
				break;
			case 1:
				find_tab.setBackgroundColor(Color.parseColor(color_selected));
				tab_find_image.setImageResource(R.mipmap.tab_zrw_pre);
				tab_task_text.setTextColor(Color.parseColor(color_default));
				if (fm_find == null) {
					fm_find = new FragmentFind2(this);
				}
				transaction.add(R.id.page_area, fm_find);
				break;
			// No tab is highlighted for case 2, and onClick never passes 2.
			case 2:
				if (fm_publish == null) {
					fm_publish = new FragmentPublish();
				}
				transaction.add(R.id.page_area, fm_publish);
				break;
			case 3:
				circle_tab.setBackgroundColor(Color.parseColor(color_selected));
				tab_friend_image.setImageResource(R.mipmap.tab_wd_pre);
				if (fm_circle == null) {
					fm_circle = new FragmentCircle();
				}
				transaction.add(R.id.page_area, fm_circle);
				break;
		}
		transaction.commit();
	}

	/**
	 * Resets every tab to its unselected look and removes whichever fragments are added, so only one
	 * page sits in page_area (a reused fragment removed and added again in one transaction would
	 * lose its container).
	 */
	public void clear_fragments(FragmentTransaction transaction) {
		topic_tab.setBackgroundColor(Color.parseColor(color_default));
		tab_topic_image.setImageResource(R.drawable.bar_icons_01_01);

		find_tab.setBackgroundColor(Color.parseColor(color_default));
		tab_find_image.setImageResource(R.mipmap.tab_zrw);
		tab_task_text.setTextColor(Color.parseColor(color_selected));

		circle_tab.setBackgroundColor(Color.parseColor(color_default));
		tab_friend_image.setImageResource(R.mipmap.tab_wd);

		if (fm_find != null && fm_find.isAdded()) transaction.remove(fm_find);
		if (fm_publish != null && fm_publish.isAdded()) transaction.remove(fm_publish);
		if (fm_topic != null) transaction.remove(fm_topic);
		if (fm_circle != null && fm_circle.isAdded()) transaction.remove(fm_circle);
	}

	private boolean isEsc;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The first back press only shows a toast and sets isEsc; a second press within 2000 ms
		// reaches super.onKeyDown. Keys other than back always go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isEsc) {
			Toast.makeText(getApplicationContext(), "再次点击退出", Toast.LENGTH_SHORT).show();
			isEsc = true;
			handler.sendEmptyMessageDelayed(0, 2000);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Message 0, posted 2000 ms after the first back press, clears isEsc again.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				isEsc = false;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Removes a pending clear-isEsc message so the handler does not run after the activity is
		// gone.
		handler.removeCallbacksAndMessages(null);
		TomoApp.setShowHint(true);
		super.onDestroy();
	}
}
