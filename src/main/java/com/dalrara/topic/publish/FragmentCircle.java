/*
 * Shows the user's own profile page: header counts, a paged three-column photo grid and a grouped
 * task list under two tabs, plus a page background picked from the gallery and uploaded.
 * onCreateView inflates the page once and calls initView only when online. onResume and the grid's
 * load-more callback fetch an album page, and ReqOk_album fills the header when isResume is set
 * and adds photos. Picking the task tab clears and refetches topics_data. The isGetAlbuming,
 * isGetTopicing and isSetBging flags drop repeat requests until a callback clears them, and both
 * scroll listeners tell the shared autoScr whether their list is at its top.
 */
package com.dalrara.topic.publish;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.dalrara.topic.R;
import com.dalrara.topic.activity11.AlbumBigImgActivity;
import com.dalrara.topic.activity11.GetMvActivity;
import com.dalrara.topic.activity11.SettingsActivity;
import com.dalrara.topic.activity11.TaskDetil;
import com.dalrara.topic.application.TomoApp;
import com.dalrara.topic.mycenter.FansActivity;
import com.dalrara.topic.mycenter.FollowActivity;
import com.dalrara.topic.mycenter.MoneyActivity;
import com.dalrara.topic.mycenter.MyMsgActivity;
import com.dalrara.topic.view.LoadMorelistview.PagingBaseAdapter;
import com.dalrara.topic.view.LoadMorelistview.PagingGridView;
import com.dalrara.topic.view.autoScr;
import com.dalrara.util.BitmapUtil;
import com.dalrara.util.BitmapUtilsHelper;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that one switch in onClick serves every button and count label
 * bound in initView.
 */
public class FragmentCircle extends Fragment implements View.OnClickListener {
	String tag = "FragmentCircle";
	String appid = TomoUtil.getAppid();
	/**
	 * Keys of the two task groups in the topic response, and also the name value of the group
	 * header rows in topics_data, which is how MyAdapter_topic tells header rows from task rows.
	 */
	final String type_launch = "launch", type_join = "join";
	/**
	 * Root view kept for the life of the fragment instance; onCreateView hands it back instead of
	 * inflating and wiring the page a second time.
	 */
	ViewGroup view;
	@ViewInject(R.id.my_bg)
	ImageView my_bg;
	/**
	 * Filled from the response's basic object in ReqOk_album; the fans, follow and msg values
	 * already carry their display labels.
	 */
	Map<String, String> userinfo;
	String userid;
	LinearLayout toparea, layer_album, layer_topic;
	ImageView iv_headimg;
	TextView tv_nick, tv_intro, tv_num_money, tv_num_follow, tv_num_fans,
			tv_num_msg;
	ListView lv_cnt;
	PagingGridView gridview_album;
	/**
	 * Group keys in display order, launch then join, added in initView; ReqOk_topic walks the
	 * groups in this order.
	 */
	List<String> topics_type = new ArrayList<>();
	/**
	 * Flat rows for the task list: a row holding only the group key as name, then that group's
	 * tasks with id, name, award and num. List clicks index it directly by position.
	 */
	List<Map<String, String>> topics_data = new ArrayList<>();
	/**
	 * Guide images the first-run overlay in checkIsFirst shows in order, one per tap.
	 */
	private int[] splashs = { R.drawable.default_picture, R.drawable.blank,
			R.drawable.blank2, R.drawable.blank3 };
	/**
	 * Starts at 1 because splashs[0] is applied when the overlay is added. With four images, taps
	 * show indexes 1, 2 and 3, and the next tap finds index 4, saves the flag and removes the
	 * overlay.
	 */
	private int splashs_index = 1;
	/**
	 * Backing list handed to MyAdapter_album; new pages reach the grid through onFinishLoading.
	 */
	List<Map<String, String>> albums_data;
	MyAdapter_album albumAdapter;
	TabHost mTabHost;
	/**
	 * isResume makes the next album response refresh the header; isFirst stays true until the
	 * first album page is accepted; isClick is set by a tab change so the next album response's
	 * photos are taken.
	 */
	private boolean isGetTopicing, isGetAlbuming, isResume = false,
			isFirst = true, isClick = false;
	private autoScr myView;
	/**
	 * Application context from TomoApp, used for inflating views, queries and intent targets,
	 * while startActivity goes through the fragment.
	 */
	Context context = TomoApp.getmContext();
	private ProgressDialog mProgressDialog;
	/**
	 * True from the upload's onStart until it succeeds or fails; taps on set_bg are ignored
	 * meanwhile.
	 */
	private boolean isSetBging;

	@Override
	public void onClick(View view) {
		// Several ids share a target, such as a follow cell and its count label, so a tap on
		// either opens the same screen.
		switch (view.getId()) {
		case R.id.set_bg:
			if (!isSetBging) {
				getpic(1001);
			}
			break;
		case R.id.btn_setting:
			goSetting(view);
			break;
		case R.id.make_mv:
			goGenMV(view);
			break;
		case R.id.user_headimg:
			// The tag holds the headimg URL that ReqOk_album sets; before the profile has loaded
			// it is null and the tap does nothing.
			if (view.getTag() != null) {
				String url = (String) view.getTag();
				Intent intent = new Intent(context, AlbumBigImgActivity.class);
				intent.putExtra("URL", url);
				startActivity(intent);
			}
			break;
		case R.id.money_root:
			goMoney(view);
			break;
		case R.id.follow_root:
		case R.id.num_follow:
			goFollow(view);
			break;

		case R.id.fans_root:
		case R.id.num_fans:
			goFans(view);
			break;
		case R.id.msg_root:
		case R.id.num_msg:
			goMsg(view);
			break;
		case R.id.join:
			join(view);
			break;
		case R.id.fabuhuati:
			goUpload(view);
			break;

		default:
			break;
		}
	}

	/**
	 * Decodes the picked image scaled down, rotates it by its EXIF orientation, rewrites it as a
	 * full-quality JPEG named test.jpg in external storage and posts that file as the headimg
	 * field. The local picture is shown in my_bg only after the server answers with code 200.
	 */
	private void setBg(String picpath) {
		String url = TomoUtil.host_api + "134&appid=110"
				+ "&userid=" + userid;
		File file = new File(Environment.getExternalStorageDirectory(), "test.jpg");
		Log.e("upBg:",file.exists()+picpath+url);
		Bitmap bitmap = BitmapUtil.getSmallBitmap(picpath);
		bitmap = BitmapUtil.rotateImage(bitmap,
				BitmapUtil.getExifOrientation(picpath));
		// Any earlier copy of the file is removed before the new JPEG is written.
		if (file.exists()) {
			file.delete();
		}
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(file));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		RequestParams params = new RequestParams();
		params.addBodyParameter("headimg", file);
		HttpUtils http = new HttpUtils();
		// onStart shows the progress dialog and sets isSetBging; each outcome in onSuccess and
		// onFailure dismisses the dialog and clears the flag, so another pick is accepted
		// afterwards.
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						mProgressDialog = ProgressDialog
								.show(getActivity(), null, "正在设置...");
						isSetBging = true;
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.e("upBg:", responseInfo.result);
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							// The code is compared as a string; for any other code the background
							// stays as it was.
							if ("200".equals(json.getString("code"))) {
								BitmapUtilsHelper.display(my_bg, picpath);
								mProgressDialog.dismiss();
								isSetBging = false;
							} else {
								mProgressDialog.dismiss();
								isSetBging = false;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mProgressDialog.dismiss();
							isSetBging = false;
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						error.printStackTrace();
						mProgressDialog.dismiss();
						isSetBging = false;
					}
				});
	}

	/**
	 * Opens the image picker on external media; the result returns to onActivityResult with this
	 * requestCode, where only 1001 is handled.
	 */
	public void getpic(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick delivers no data and is ignored.
		if (requestCode == 1001 && data != null) {
			Uri uri = data.getData();

			Log.e("url", uri.toString());
			String picpath = null;
			String[] projection = { MediaStore.Images.Media.DATA };
			// Content URIs are resolved to a file path through the MediaStore DATA column; other
			// schemes, such as file, give the path directly.
			if ("content".equals(uri.getScheme())) {
				Cursor cursor = context.getContentResolver().query(uri,
						projection, null, null, null);
				if (cursor != null) {
					int columindex = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// The path is read from the first row of the query result.
					cursor.moveToFirst();
					picpath = cursor.getString(columindex);
				}
			} else {
				picpath = uri.getPath();
			}
			setBg(picpath);
		}
	}

	/**
	 * Tells myView whether the task list is scrolled to its top.
	 */
	AbsListView.OnScrollListener listview_listener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			// myView.tailIsTop is updated only once the scroll settles.
			if (scrollState == SCROLL_STATE_IDLE) {
				// 处于静止状态
				if (listViewIsTop(lv_cnt)) {
					// 在最顶部
					myView.tailIsTop = true;
				} else {
					// 不在最顶部
					myView.tailIsTop = false;
				}
			}
		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Same check for the photo grid. Both listeners write the same field, so the list that settled
	 * last decides its value.
	 */
	AbsListView.OnScrollListener gridview_listener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			// As with the task list, only a settled grid updates tailIsTop.
			if (scrollState == SCROLL_STATE_IDLE) {
				// 处于静止状态
				if (listViewIsTop(gridview_album)) {
					// 在最顶部
					myView.tailIsTop = true;
				} else {
					// 不在最顶部
					myView.tailIsTop = false;
				}
			}
		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (view != null) {
			return view;
		}
		// Inflates the page, then ViewUtils.inject fills the @ViewInject fields such as my_bg,
		// which must happen before either is used.
		view = (ViewGroup) View.inflate(context, R.layout.activity_my_home,
				null);
		ViewUtils.inject(this, view);
		userid = TomoUtil.getUserid(context);
		Log.d(tag, "uid:" + userid);

		// Without a network initView never runs and the list, grid and tab fields stay null, which
		// is why onResume checks gridview_album.
		if (TomoUtil.isConnNet(context)) {
			initView();
		} else {
			findViewById(R.id.layout_no_net).setVisibility(View.VISIBLE);
		}

		return view;
	}

	private View findViewById(int id) {
		return view.findViewById(id);
	}

	/**
	 * Shows a tap-through guide overlay on top of the page while the IsFirstWD preference is unset
	 * and TomoApp.isFEWhShowHint() returns true.
	 */
	private void checkIsFirst() {
		final SharedPreferences preferences = getActivity()
				.getSharedPreferences("tomo_leaded", Context.MODE_PRIVATE);
		boolean leaded = preferences.getBoolean("IsFirstWD", false);
		if (!leaded && TomoApp.isFEWhShowHint()) {
			// 第一次进入
			final FrameLayout page_splash = (FrameLayout) View.inflate(getActivity(),
					R.layout.commen_splash, null);
			view.addView(page_splash);
			page_splash.setBackgroundResource(splashs[0]);
			page_splash.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (splashs_index < splashs.length) {
						page_splash.setBackgroundResource(splashs[splashs_index++]);
					} else {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("IsFirstWD", true);
						// commit writes the preference synchronously before the overlay goes, so
						// the guide is skipped from then on.
						editor.commit();
						TomoApp.setZREShowHint(false);
						view.removeView(page_splash);
					}
				}
			});
		}
	}

	/**
	 * Looks up the views, binds the click and scroll listeners, builds the photo and task tabs and
	 * styles the first tab as selected.
	 */
	private void initView() {
		// Adding launch before join puts the created tasks above the joined ones in the list.
		topics_type.add(type_launch);
		topics_type.add(type_join);

		myView = (autoScr) findViewById(R.id.myview);
		toparea = (LinearLayout) findViewById(R.id.toparea);
		layer_album = (LinearLayout) findViewById(R.id.layer_album);
		layer_topic = (LinearLayout) findViewById(R.id.layer_topic);
		iv_headimg = (ImageView) findViewById(R.id.user_headimg);

		tv_nick = (TextView) findViewById(R.id.user_nick);
		tv_intro = (TextView) findViewById(R.id.user_intro);
		tv_num_fans = (TextView) findViewById(R.id.num_fans);
		tv_num_follow = (TextView) findViewById(R.id.num_follow);
		tv_num_money = (TextView) findViewById(R.id.num_money);
		tv_num_msg = (TextView) findViewById(R.id.num_msg);
		lv_cnt = (ListView) findViewById(R.id.lv_cnt);
		gridview_album = (PagingGridView) findViewById(R.id.gridview_album);
		gridview_album.setNumColumns(3); // the layout's one column holds my home's date rows

		// The grid's tag holds the next page number to request, starting at 1; ReqOk_album raises
		// it after each non-empty page.
		gridview_album.setTag(1);
		albums_data = new ArrayList<Map<String, String>>();
		albumAdapter = new MyAdapter_album(albums_data);

		gridview_album.setAdapter(albumAdapter);
		// Paging starts off; onFinishLoading turns it back on when the response reports more
		// pages.
		gridview_album.setHasMoreItems(false);
		// The load-more callback asks for the page in the tag; set_tab_album drops the call if an
		// album request is still running.
		gridview_album.setPagingableListener(new PagingGridView.Pagingable() {
			@Override
			public void onLoadMoreItems() {
				Log.e("onLoadMoreItems", "onLoadMoreItems");
				set_tab_album();
			}
		});
		findViewById(R.id.set_bg).setOnClickListener(this);
		findViewById(R.id.btn_setting).setOnClickListener(this);
		findViewById(R.id.money_root).setOnClickListener(this);
		findViewById(R.id.make_mv).setOnClickListener(this);
		iv_headimg.setOnClickListener(this);
		tv_num_fans.setOnClickListener(this);
		tv_num_follow.setOnClickListener(this);
		tv_num_msg.setOnClickListener(this);
		// The layout's android:onClick names reach an activity, not this fragment: its cells, join
		// and upload buttons are bound to the fragment's handlers here.
		for (int id : new int[]{R.id.follow_root, R.id.fans_root, R.id.msg_root, R.id.join, R.id.fabuhuati}) {
			findViewById(id).setOnClickListener(this);
		}
		View head = View.inflate(context, R.layout.my_albums_head, null);
		// The header is added as not selectable, so taps on it are not treated as item clicks.
		gridview_album.addHeaderView(head, null, false);
		gridview_album.setOnScrollListener(gridview_listener);
		lv_cnt.setOnScrollListener(listview_listener);
		lv_cnt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				// Positions map straight into topics_data because lv_cnt has no header view; group
				// header rows are in topics_data too and have no id key.
				if (!TomoUtil.isBlank(topics_data.get(i).get("id"))) {
					Intent intent = new Intent(context, TaskDetil.class);
					intent.putExtra("TASKID", topics_data.get(i).get(
							"id"));
					startActivity(intent);
				}
			}
		});

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		View tab_album_indicator = View.inflate(context,
				R.layout.userinfo_tabwidget, null);
		((TextView) tab_album_indicator.findViewById(R.id.tab_text))
				.setText("照片");
		View tab_topic_indicator = View.inflate(context,
				R.layout.userinfo_tabwidget, null);
		((TextView) tab_topic_indicator.findViewById(R.id.tab_text))
				.setText("任务");
		mTabHost.addTab(mTabHost.newTabSpec("tab_album")
				.setIndicator(tab_album_indicator)
				.setContent(R.id.layer_album));
		mTabHost.addTab(mTabHost.newTabSpec("tab_topic")
				.setIndicator(tab_topic_indicator)
				.setContent(R.id.layer_topic));
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String s) {
				// Lets the next album response add its photos even after the first load.
				isClick = true;
				TabWidget tabWidget = mTabHost.getTabWidget();
				// Resets every indicator to the idle colours first, then highlights only the
				// current tab.
				for (int i = 0; i < tabWidget.getChildCount(); i++) {
					View child = tabWidget.getChildAt(i);
					((TextView) child.findViewById(R.id.tab_text))
							.setTextColor(Color.rgb(188, 196, 202));
					child.findViewById(R.id.tab_bottomline).setBackgroundColor(
							Color.parseColor("#eeeff2"));
				}
				View child = tabWidget.getChildAt(mTabHost.getCurrentTab());
				((TextView) child.findViewById(R.id.tab_text))
						.setTextColor(Color.rgb(67, 74, 84));
				child.findViewById(R.id.tab_bottomline).setBackgroundColor(
						Color.rgb(67, 74, 84));

				if ("tab_album".equals(s)) {
					// Offline, switching to the album tab only recolours the indicators.
					if (!TomoUtil.isConnNet(context)) {
						return;
					}

					if (isFirst) {
						layer_album.setVisibility(View.VISIBLE);
						layer_topic.setVisibility(View.INVISIBLE);
					}

					// The album is fetched on a tab switch only while the grid is empty; photos
					// already loaded are kept.
					if (albums_data.size() == 0) {
						Log.e(tag, s);
						set_tab_album();
					}
				} else if ("tab_topic".equals(s)) {
					layer_album.setVisibility(View.INVISIBLE);
					layer_topic.setVisibility(View.VISIBLE);
					// The task list is cleared and refetched on every switch to this tab.
					set_tab_topic();
				}
				// Reset to true on each tab change, before the new layer has reported any scroll.
				myView.tailIsTop = true;
			}
		});
		mTabHost.setCurrentTab(0);
		// Tab 0's indicator gets the selected colours here directly, matching what onTabChanged
		// applies to the current tab.
		View child = mTabHost.getTabWidget().getChildAt(0);
		((TextView) child.findViewById(R.id.tab_text)).setTextColor(Color.rgb(
				67, 74, 84));
		child.findViewById(R.id.tab_bottomline).setBackgroundColor(
				Color.rgb(67, 74, 84));
	}

	@Override
	public void onResume() {
		super.onResume();
		// The profile and the album page reload on each resume, but only when goLoginReg returns
		// false and initView has built the page (it is skipped when there was no network).
		if (!TomoUtil.goLoginReg(getActivity()) && gridview_album != null) {
			// Example: on the first resume isFirst is true, so page 1 is requested, accepted, and
			// the tag moves to 2. A later resume requests page 2 and refreshes the header, but its
			// photos are dropped unless a tab click or paging is pending.
			isResume = true;
			Log.d(tag, "onResume");
			set_tab_album();
		}
	}

	/**
	 * Requests one album page of type 1 via Volley, num=10 with the page taken from the grid tag;
	 * ReqOk_album and ReqErr2 both clear isGetAlbuming.
	 */
	private void set_tab_album() {
		if (!isGetAlbuming) {
			isGetAlbuming = true;
			RequestQueue queue = TomoUtil.queue(context);
			String url_album = TomoUtil.host_api + "113&appid=" + TomoUtil.getAppid()
					+ "&userid=" + TomoUtil.getUserid(context) + "&type=1"
					+ "&num=" + 10 + "&page=" + gridview_album.getTag();
			Log.d(tag, "url_album:" + url_album);
			StringRequest stringRequest = new StringRequest(
					Request.Method.GET, url_album, new ReqOk_album(),
					new ReqErr2());
			queue.add(stringRequest);
		}
	}

	private void set_tab_topic() {
		// Calls made while a request is running are dropped. Otherwise the old rows are cleared up
		// front (and the list told so) and the whole list is rebuilt in ReqOk_topic.
		if (!isGetTopicing) {
			if (topics_data.size() > 0) {
				topics_data.clear();
				if (lv_cnt.getAdapter() != null) {
					((BaseAdapter) lv_cnt.getAdapter()).notifyDataSetChanged();
				}
			}
			isGetTopicing = true;
			RequestQueue queue = TomoUtil.queue(context);
			// Type 2 with no page or count: the whole task list arrives in one response.
			String url_topic = TomoUtil.host_api + "113&appid=" + appid
					+ "&userid=" + userid + "&type=2";
			Log.d(tag, "url_topic:" + url_topic);
			StringRequest stringRequest = new StringRequest(
					Request.Method.GET, url_topic, new ReqOk_topic(),
					new ReqErr());
			queue.add(stringRequest);
		}
	}

	/**
	 * url records the simg last shown in a cell so that a recycled cell already showing the same
	 * image is not reloaded.
	 */
	class ViewHoler_gridview {
		ImageView imageView;
		String url = "";
	}

	class ViewHolder_AlbumItem {
		ImageView iv;
	}

	/**
	 * Grid adapter over the items list kept by PagingBaseAdapter; each cell is a square ImageView
	 * built in code.
	 */
	private class MyAdapter_album extends PagingBaseAdapter {
		public MyAdapter_album(List<Map<String, String>> items) {
			super(items);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			Map<String, String> map = (Map<String, String>) items.get(i);
			ViewHoler_gridview holder;
			if (view == null) {
				holder = new ViewHoler_gridview();
				view = new ImageView(context);
				// Device width minus 2dp, split over three columns: for a 1080 px screen where
				// dip2px(2) gives 6, each cell is (1080 - 6) / 3 = 358 px square.
				int width = (DensityUtil.getDeviceWidth(context) - DensityUtil
						.dip2px(2)) / 3;
				view.setLayoutParams(new GridView.LayoutParams(width, width));
				// Set once per new cell; it reads the bimg URL from the cell's keyed tag at click
				// time, so a recycled cell opens the image it currently shows.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String bimg = (String) view
								.getTag(R.string.abc_action_bar_home_description);
						Intent intent = new Intent(context,
								AlbumBigImgActivity.class);
						intent.putExtra("URL", bimg);
						startActivity(intent);
					}
				});
				holder.imageView = (ImageView) view;
				// The holder goes in the plain tag, while bimg uses the keyed tag, which
				// setTag(int, Object) requires to be a resource id.
				view.setTag(holder);
			} else {
				holder = (ViewHoler_gridview) view.getTag();
			}
			// A new holder starts with an empty url, so the first bind of a cell always loads its
			// image.
			if(!holder.url.equals(map.get("simg"))){
				holder.url = map.get("simg");
				holder.imageView.setTag(R.string.abc_action_bar_home_description, map.get("bimg"));
				BitmapUtilsHelper.display(holder.imageView,map.get("simg"));
			}

			return view;
		}
	}

	/**
	 * Builds every row fresh on each getView call, without recycling; a row whose name equals a
	 * group key is drawn as a group title, any other as a task item.
	 */
	private class MyAdapter_topic extends BaseAdapter {
		@Override
		public int getCount() {
			return topics_data.size();
		}

		@Override
		public Object getItem(int i) {
			return topics_data.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			Map<String, String> data = topics_data.get(i);
			String name = data.get("name");
			View oneView = null;
			if (topics_type.contains(name)) {
				String group_name;
				if (type_launch.equals(name)) {
					group_name = "创建的任务";
				} else {
					group_name = "参与的任务";
				}
				oneView = LayoutInflater.from(context).inflate(
						R.layout.userinfo_listview_title, null);
				TextView tv = (TextView) oneView
						.findViewById(R.id.group_title);
				tv.setText(group_name);
			} else {
				oneView = LayoutInflater.from(context).inflate(
						R.layout.userinfo_listview_item, null);
				TextView tv_title = (TextView) oneView
						.findViewById(R.id.tesk_title);
				tv_title.setText(name);
				TextView tv_album_count = (TextView) oneView
						.findViewById(R.id.task_album_count);
				// The photo count from num is shown with its label and an arrow.
				tv_album_count.setText(data.get("num") + "张照片 >");
			}
			return oneView;
		}
	}

	/**
	 * Each go method starts one screen with no extras; the View argument only matches the
	 * click-handler signature.
	 */
	public void goMoney(View view) {
		Intent intent = new Intent(context, MoneyActivity.class);
		startActivity(intent);
	}

	public void goFollow(View view) {
		Intent intent = new Intent(context, FollowActivity.class);
		startActivity(intent);
	}

	public void goFans(View view) {
		Intent intent = new Intent(context, FansActivity.class);
		startActivity(intent);
	}

	public void goUpload(View view) {
		Intent intent = new Intent(context, PublishTopicActivity.class);
		startActivity(intent);
	}

	public void goMsg(View view) {
		Intent intent = new Intent(context, MyMsgActivity.class);
		startActivity(intent);
	}

	public void goSetting(View view) {
		Intent intent = new Intent(context, SettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * Clears isGetAlbuming after a failed album request so a later resume, tab switch or load-more
	 * can try again.
	 */
	private class ReqErr2 implements Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			volleyError.printStackTrace();
			isGetAlbuming = false;
			Log.d("ReqErr", "err");
		}
	}

	private class ReqOk_album implements Response.Listener<String> {
		@Override
		public void onResponse(String res) {
			// Cleared before parsing so that an exception below still lets the next request go
			// out.
			isGetAlbuming = false;
			try {
				Log.d(tag, "album:" + res);
				JSONObject json = new JSONObject(res);
				// The header is refreshed only for responses to a request started in onResume, and
				// only once per resume.
				if (isResume) {
					isResume = false;
					JSONObject basic = json.getJSONObject("basic");
					userinfo = new HashMap<>();
					userinfo.put("id", basic.getString("user_id"));
					userinfo.put("nick", basic.getString("real_name"));
					userinfo.put("sex", basic.getString("sex"));
					userinfo.put("headimg", basic.getString("headimgurl"));
					userinfo.put("intro", basic.getString("intro"));
					userinfo.put("money", basic.getString("money"));
					userinfo.put("fans", basic.getString("fans") + " 粉丝");
					userinfo.put("follow", basic.getString("follow") + " 关注");
					userinfo.put("msg", basic.getString("private") + " 私聊");
					userinfo.put("background", basic.getString("background"));
					Log.e("sex:", userinfo.get("sex"));
					tv_nick.setText(userinfo.get("nick"));
					// The intro line is hidden when the value is null or blank and shown again
					// otherwise.
					if (userinfo.get("intro") == null
							|| TomoUtil
									.isBlank(userinfo.get("intro"))) {
						tv_intro.setVisibility(View.GONE);
					} else {
						tv_intro.setVisibility(View.VISIBLE);
						tv_intro.setText(userinfo.get("intro"));
					}
					tv_num_money.setText(userinfo.get("money") + "元");
					tv_num_follow.setText(userinfo.get("follow"));
					tv_num_fans.setText(userinfo.get("fans"));
					tv_num_msg.setText(userinfo.get("msg"));

					// The URL kept in the tag is what onClick opens full size when the head image
					// is tapped.
					iv_headimg.setTag(userinfo.get("headimg"));

					BitmapUtilsHelper.display(iv_headimg,
							userinfo.get("headimg"), false);
					BitmapUtilsHelper.display(my_bg, userinfo.get("background"));
				}

				// A missing has_more counts as "y", so paging stays on; only the exact value "y"
				// means more pages.
				String has_more = "y";
				if (json.has("has_more")) {
					has_more = json.getString("has_more");
				}
				// Photos are taken only for the first load, after a tab change or while the grid
				// is paging; both one-shot flags are cleared here.
				if (isFirst || isClick || gridview_album.isLoading()) {
					isClick = false;
					isFirst = false;
					List<Map<String, String>> albums_data_new = new ArrayList<>();
					JSONArray albums = json.getJSONArray("list");
					for (int ia = 0; ia < albums.length(); ia++) {
						JSONObject album = albums.getJSONObject(ia);
						Map<String, String> albums_item = new HashMap<>();
						albums_item.put("id", album.getString("id"));
						albums_item.put("album_id",
								album.getString("album_id"));
						albums_item.put("create_time",
								album.getString("create_time"));
						albums_item.put("simg", album.getString("simg"));
						albums_item.put("bimg", album.getString("bimg"));
						albums_data_new.add(albums_item);
					}
					// An empty list leaves the tag unchanged and skips onFinishLoading.
					if(albums_data_new.size()>0){
						// Example: a request for page 1 that returns ten photos moves the tag to 2
						// for the next load-more.
						int page = (Integer) gridview_album.getTag();
						page++;
						gridview_album.setTag(page);
						gridview_album.onFinishLoading("y".equals(has_more), albums_data_new);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(tag, e.getMessage());
			}
		}
	}

	/**
	 * Clears isGetTopicing after a failed task request; topics_data, emptied when the request
	 * started, stays empty.
	 */
	private class ReqErr implements Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			volleyError.printStackTrace();
			isGetTopicing = false;
			Log.d("ReqErr", "err");
		}
	}

	private class ReqOk_topic implements Response.Listener<String> {
		@Override
		public void onResponse(String res) {
			isGetTopicing = false;
			Log.d(tag, "topic res:" + res);
			try {
				// The list object holds one array per group key, launch and join.
				JSONObject json = new JSONObject(res).getJSONObject("list");
				topics_data.clear();
				// Example: two launch tasks and one join task give five rows: launch header, two
				// tasks, join header, one task.
				for (int i = 0; i < topics_type.size(); i++) {
					String type_name = topics_type.get(i);
					Map<String, String> map = new HashMap<>();
					map.put("name", type_name);
					topics_data.add(map);

					JSONArray jsonArray = json.getJSONArray(type_name);
					for (int ai = 0; ai < jsonArray.length(); ai++) {
						JSONObject json_item = jsonArray.getJSONObject(ai);
						Map<String, String> map_item = new HashMap<>();
						map_item.put("id", json_item.getString("id"));
						map_item.put("name", json_item.getString("title"));
						map_item.put("award", json_item.getString("award"));
						map_item.put("num", json_item.getString("num"));

						topics_data.add(map_item);
					}
				}

				// A new adapter is set after each response, so the list shows the rows just built.
				lv_cnt.setAdapter(new MyAdapter_topic());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void join(View view) {
		Intent intent = new Intent(context, TopicJoinActivity.class);
		startActivity(intent);
	}

	/**
	 * True only when the first row is visible and its top edge is not scrolled above the list; an
	 * empty list counts as not at top.
	 */
	private boolean listViewIsTop(ListView listView) {
		if (listView.getChildCount() > 0) {
			int firstVisibleItem = listView.getFirstVisiblePosition();
			if (firstVisibleItem == 0 && listView.getChildAt(0).getTop() >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same rule as the ListView version, applied to the photo grid.
	 */
	private boolean listViewIsTop(GridView gridView) {
		if (gridView.getChildCount() > 0) {
			int firstVisibleItem = gridView.getFirstVisiblePosition();
			if (firstVisibleItem == 0 && gridView.getChildAt(0).getTop() >= 0) {
				return true;
			}
		}
		return false;
	}

	public void goGenMV(View view) {
		Intent intent = new Intent(context, GetMvActivity.class);
		startActivity(intent);
	}
}
