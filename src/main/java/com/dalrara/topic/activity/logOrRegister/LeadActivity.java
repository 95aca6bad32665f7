/*
 * Shows a three-page intro pager, then sends the user to registration, login or the main screen.
 * The first two pages are full-screen images from the assets lead folder. The last page is
 * inflated from a layout whose buttons end up in onClick. Each resume passes a fixed key to
 * TomoApp.dismissLead.
 */
package com.dalrara.topic.activity.logOrRegister;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalrara.topic.R;
import com.dalrara.topic.activity.BaseActivity;
import com.dalrara.topic.activity.MainActivity;
import com.dalrara.topic.aplication.TomoApp;
import com.dalrara.topic.utils.ImageLoader;

/**
 * 引导页
 * 
 */
public class LeadActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lead);
		initPager();
	}

	private ViewPager pager;

	/** 设置Pager */
	private void initPager() {
		pager = (ViewPager) findViewById(R.id.content);
		pager.setAdapter(new LeadAdapter());
	}

	@Override
	public void onClick(View v) {
		// Each of the three handled ids starts its screen and then finishes this one, so back does
		// not return to the intro.
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.go_register:
				intent.setClass(this, RegisterActivity.class);
				break;
			case R.id.go_login:
				intent.setClass(this, LoginActivity.class);
				break;
			case R.id.go_main:
				intent.setClass(this, MainActivity.class);
				break;
		}
		startActivity(intent);
		finish();
	}

	class LeadAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = null;
			// Positions 0 and 1 load p1.jpg and p2.jpg, stretched with FIT_XY. Position 2, which
			// is getCount() - 1, gets the button layout.
			if (position < getCount() - 1) {
				v = new ImageView(LeadActivity.this);
				v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				((ImageView) v).setScaleType(ImageView.ScaleType.FIT_XY);
				ImageLoader.display(((ImageView) v),
						"assets://lead/p" + (position + 1) + ".jpg");
			} else {
				v = View.inflate(LeadActivity.this, R.layout.lead_act_last_page,
						null);
			}
			// The view itself is the page key; isViewFromObject compares it by identity and
			// destroyItem removes it.
			container.addView(v);
			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		TomoApp.dismissLead("com.dalrara.topic.Constants.lead_app");
	}
}
