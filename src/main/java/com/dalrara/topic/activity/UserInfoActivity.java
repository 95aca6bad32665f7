/*
 * Shows another user's profile and lets the signed-in user follow or message them. The start
 * helper sends the user's own id to the main screen instead, and passes any other id as an intent
 * extra. onCreate reads that id, binds the header views and a three-page tab pager, then fetches
 * the profile. UserCallback parses the JSON with Gson, and showUser fills the header and stores
 * the target id in the follow button's tag, which follow later sends. The root view's canScroll
 * callback defers to the pager adapter, which reports whether the primary page is at its top.
 */
package com.dalrara.topic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.dalrara.topic.R;
import com.dalrara.topic.activity.myCenter.FansActivity;
import com.dalrara.topic.activity.myCenter.MyMsgDetailActivity;
import com.dalrara.topic.config.ApiConfig;
import com.dalrara.topic.bean.CommentBean;
import com.dalrara.topic.bean.User;
import com.dalrara.topic.enums.FanType;
import com.dalrara.topic.fragment.FragmentWD;
import com.dalrara.topic.fragment.gridIm.FragmentWDPhoto;
import com.dalrara.topic.fragment.listIm.FragmentWDTaskList;
import com.dalrara.topic.utils.CommonUtils;
import com.dalrara.topic.utils.HttpClient;
import com.dalrara.topic.utils.ImageLoader;
import com.dalrara.topic.utils.ToastUtil;
import com.dalrara.topic.utils.callback.CommentCallback;
import com.dalrara.topic.utils.callback.JsonCallback;
import com.dalrara.topic.view.autoScr;

import java.io.IOException;

public class UserInfoActivity extends BaseActivity {
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private String userId;

	/**
	 * Opening your own profile goes to MainActivity with needRefresh set, not to this screen. An
	 * empty or null targetId always takes the else branch.
	 */
	public static void start(Context ctx, String targetId) {
		if (!CommonUtils.isEmpty(targetId) && targetId.equals(CommonUtils.getUserId())) {
			MainActivity.needRefresh = true;
			ctx.startActivity(new Intent(ctx, MainActivity.class));
		} else {
			Intent intent = new Intent(ctx, UserInfoActivity.class);
			// This extra key must match the one readUserId reads and the fragment argument key in
			// getItem.
			intent.putExtra("com.dalrara.topic.activity.UserInfoActivity.userid",
					targetId);
			ctx.startActivity(intent);
		}
	}

	/**
	 * Kept as a field so the canScroll callback in onCreate can reach it. It is null until
	 * initViews runs, and the callback then answers true.
	 */
	SectionsPagerAdapter sectionsAdapter;

	private void readUserId(Intent intent) {
		// Null when the extra is absent; every request URL and pager page below uses this value as
		// it is.
		userId = intent.getStringExtra("com.dalrara.topic.activity.UserInfoActivity.userid");
		LogUtils.e(userId);
	}

	private ImageView backgroundImage, headImage;
	private TextView nickText, introText, fansText, followText;
	private Button followButton;

	/**
	 * True while a follow request is in flight, so repeated taps are ignored. Both callbacks clear
	 * it.
	 */
	boolean followInProgress;

	private void follow(final View view) {
		if (!followInProgress) {
			// When needLogin returns true, this screen closes and no request is sent.
			if (CommonUtils.needLogin(this)) {
				finish();
				return;
			}
			followInProgress = true;
			// The followed id is the button tag set by showUser; onClick checks that it is
			// non-empty before calling here.
			String url = ApiConfig.BASE_URL
					+ "106&userid=" + CommonUtils.getUserId() + "&followed_id="
					+ view.getTag();
			HttpClient.get().tag(this).url(url).build().execute(new CommentCallback() {
				@Override
				public void onError(Request request, Exception e) {
					ToastUtil.show("网络错误");
					followInProgress = false;
				}

				@Override
				public void onResponse(CommentBean response) {
					followInProgress = false;
					// Only code "1" disables the button, switches it to the followed label that
					// the send_msg case checks, and flags FragmentWD for reload. The server
					// message is shown either way.
					if ("1".equals(response.getCode())) {
						view.setEnabled(false);
						((TextView) view).setText("已关注");
						FragmentWD.markNeedReload();
					}
					ToastUtil.show(response.getMsg());
				}

			});
		}
	}

	/**
	 * A null response or a missing basic object shows the same failure toast as a network error.
	 */
	private class UserCallback extends JsonCallback<UserInfoBean> {

		@Override
		public void onError(Request request, Exception e) {
			ToastUtil.show("获取信息失败");
		}

		@Override
		public void onResponse(UserInfoBean response) {
			if (response == null || response.getBasic() == null) {
				ToastUtil.show("获取信息失败");
			} else {
				showUser(response.getBasic());
			}
		}

		@Override
		public UserInfoBean parseNetworkResponse(Response response)
				throws IOException {
			// A new Gson is built for each response. Only fromJson is called, and these builder
			// options concern writing JSON.
			final Gson gson = new GsonBuilder()
					.enableComplexMapKeySerialization().serializeNulls()
					.disableHtmlEscaping().create();
			return gson.fromJson(response.body().string(), UserInfoBean.class);
		}

	}

	/**
	 * Fans and follow counts arrive as strings, and "0" disables the matching list entry. An
	 * is_follow of "y" shows the followed label and disables the button. The head image URL is
	 * kept in the view's tag for the big-image viewer and the message screen.
	 */
	private void showUser(User user) {
		ImageLoader.display(backgroundImage, user.getBackground());
		headImage.setTag(user.getHeadimgurl());
		ImageLoader.displayHead(headImage, user.getHeadimgurl());
		nickText.setText(user.getReal_name());
		// An empty intro leaves the layout's own text in place.
		if (!CommonUtils.isEmpty(user.getIntro())) {
			introText.setText(user.getIntro());
		}
		fansText.setText(user.getFans());
		followText.setText(user.getFollow());
		if ("0".equals(user.getFans())) {
			findViewById(R.id.user_fs).setEnabled(false);
		}
		if ("0".equals(user.getFollow())) {
			findViewById(R.id.user_gz).setEnabled(false);
		}
		followButton.setText(("y".equals(user.getIs_follow())) ? "已关注" : "关注");
		followButton.setEnabled(!("y".equals(user.getIs_follow())));
		followButton.setTag(user.getUser_id());
	}

	/**
	 * Sends both the current user's id and the target id; the type, num and page values are fixed.
	 */
	private void loadUserInfo() {
		String url = ApiConfig.BASE_URL
				+ "116&userid=" + CommonUtils.getUserId() + "&target_userid="
				+ userId + "&type=1&num=30&page=0";
		HttpClient.get().tag(this).url(url).build().execute(new UserCallback());
	}

	private void initViews() {
		tabLayout = (TabLayout) findViewById(R.id.tab_wd);
		viewPager = (ViewPager) findViewById(R.id.wd_content);
		sectionsAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(sectionsAdapter);
		tabLayout.setupWithViewPager(viewPager);
		backgroundImage = (ImageView) findViewById(R.id.user_bg);
		headImage = (ImageView) findViewById(R.id.user_headimg);
		nickText = (TextView) findViewById(R.id.user_nick);
		introText = (TextView) findViewById(R.id.user_intro);
		fansText = (TextView) findViewById(R.id.num_fans);
		followText = (TextView) findViewById(R.id.num_follow);
		followButton = (Button) findViewById(R.id.follow);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.go_back: {
				finish();
				break;
			}
			case R.id.user_headimg: {
				BigImgActivity.start(this, (String) v.getTag());
				break;
			}
			case R.id.user_fs: {
				FansActivity.startForUser(this, FanType.UserFans, userId);
				break;
			}
			case R.id.user_gz: {
				FansActivity.startForUser(this, FanType.UserFollow, userId);
				break;
			}
			// Until showUser tags the button with an id, taps do nothing, so a tap before the
			// profile loads is ignored.
			case R.id.follow: {
				String followedId = (String) v.getTag();
				if (!CommonUtils.isEmpty(followedId)) {
					follow(v);
				}
				break;
			}
			case R.id.send_msg: {
				// Messaging is allowed only when the button shows the followed label, set either
				// from the profile's is_follow flag or by a successful follow.
				if ("已关注".equals(followButton.getText())) {
					MyMsgDetailActivity.start(context, userId, (String) headImage.getTag());
				} else {
					ToastUtil.show("您还没有关注TA呢");
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		autoScr rootView = (autoScr) View.inflate(this, R.layout.activity_user_info, null);
		rootView.setCanScroll(new autoScr.CanScroll() {
			@Override
			public boolean canScroll() {
				// Answers true until initViews has created the adapter.
				return sectionsAdapter != null ? sectionsAdapter.checkCanDoAuto() : true;
			}
		});
		setContentView(rootView);
		// readUserId must run before initViews, because the pager pages take userId as an
		// argument, and before loadUserInfo, which puts it in the URL.
		readUserId(getIntent());
		initViews();
		loadUserInfo();
	}

	/**
	 * 封装请求返回的对象
	 */
	private class UserInfoBean {
		private User basic;

		public User getBasic() {
			return basic;
		}

		public void setBasic(User basic) {
			this.basic = basic;
		}
	}

	class SectionsPagerAdapter extends FragmentPagerAdapter {
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * The photo page answers through isAtTop. Any other primary page is treated as a task list
		 * and asked through isListAtTop.
		 */
		public boolean checkCanDoAuto() {
			boolean showingPhotos = mCurrentFragment instanceof FragmentWDPhoto;
			return showingPhotos ? ((FragmentWDPhoto) mCurrentFragment).isAtTop()
					: ((FragmentWDTaskList) mCurrentFragment).isListAtTop();
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = null;
			Fragment frag = null;
			args = new Bundle();
			args.putString("com.dalrara.topic.activity.UserInfoActivity.userid", userId);
			switch (position) {
				case 0:
					frag = new FragmentWDPhoto();
					frag.setArguments(args);
					break;
				case 1:
					frag = FragmentWDTaskList
							.newInstance(FanType.UserFans, userId);
					break;
				case 2:
					frag = FragmentWDTaskList
							.newInstance(FanType.UserFollow, userId);
					break;
			}
			return frag;
		}

		@Override
		public int getCount() {
			// Must match the positions handled in getItem and getPageTitle.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return "照片";
				case 1:
					return "创建";
				case 2:
					return "参与";
				default:
					return null;
			}
		}

		public Fragment mCurrentFragment;

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
								   Object object) {
			super.setPrimaryItem(container, position, object);
			// Records the page the pager currently treats as primary, which checkCanDoAuto reads.
			mCurrentFragment = (Fragment) object;
		}
	}
}
