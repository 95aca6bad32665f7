/*
 * Shows two tabs of tasks in a ViewPager, each page a pull-to-refresh PagingListView backed by a
 * TopicAdapter over one of two fragment lists. A pull, a first visit to an empty tab, a scroll to
 * the end or a type choice calls getDate, which requests one page from the API, or reads the
 * cached reply for the same URL when offline. parseListItemDate adds the parsed tasks, clearing
 * the list first when the tab's page counter is 1, and advances that counter and the tab's
 * has-more flag. refreshData then redraws the list and ends the indicators. The first reply that
 * carries a type list also builds the popup that sets the type filter for both tabs.
 */
package com.dalrara.topic.publish;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalrara.topic.R;
import com.dalrara.topic.activity11.TaskDetil;
import com.dalrara.topic.application.TomoApp;
import com.dalrara.topic.bean.Task;
import com.dalrara.topic.user.UserInfoActivity;
import com.dalrara.topic.view.LoadMorelistview.PagingBaseAdapter;
import com.dalrara.topic.view.LoadMorelistview.PagingListView;
import com.dalrara.util.BitmapUtilsHelper;
import com.dalrara.util.CacheData;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State for each tab is kept in parallel fields: tab 0 uses the tuijian fields and tab 1 the
 * zuixin fields, and every switch on type or position picks between them.
 */
public class FragmentFind2 extends Fragment implements View.OnClickListener {

	/**
	 * Square cell size, computed by getLayoutParams when the view is built.
	 */
	LinearLayout.LayoutParams layoutParams;
	private ListView list;
	String tag = "[FragmentFind2]";

	View tab_new_bottomline;
	TextView tab_new_title;
	View tab_recommend_bottomline;
	TextView tab_recommend_title;
	private PopupWindow pop;
	ViewGroup root;
	private ViewPager viewPager;
	private MainActivity Main;
	/**
	 * Type filter sent as toptype; empty until a type is picked in the popup, and changed only by
	 * that popup's item click.
	 */
	String topictypeid = "";
	String appid = TomoUtil.getAppid();
	String userid;
	TopicAdapter tuijianAdapter;
	TopicAdapter zuixinAdapter;
	/**
	 * Page size, sent as num in every request.
	 */
	int perpage_num = 20;

	/**
	 * TopicAdapter keeps these list objects, so they are only cleared and filled here, never
	 * replaced.
	 */
	List<Task> ls_topic_tuijian = new ArrayList<Task>();
	List<Task> ls_topic_zuixin = new ArrayList<Task>();

	private String url;

	/**
	 * Last has_more value from the server for each tab; only "y" lets a scroll to the end fetch
	 * another page.
	 */
	String tuijianhasmore = "y";
	String zuixinhasmore = "y";

	int tuijianlastitem = 0;
	int zuixinlastitem = 0;

	private PtrClassicFrameLayout page0;
	private PtrClassicFrameLayout page1;

	/**
	 * Next page to request for each tab, starting at 1. A pull resets it to 1 and each parsed
	 * reply raises it by one.
	 */
	int pagetuijian = 1;
	int pagezuixin = 1;

	public FragmentFind2() {
		super();
	}

	/**
	 * The context must be a MainActivity, or the cast throws. userid is read once here, so a later
	 * login change is not seen by this instance. It is kept in the arguments too, for an instance
	 * the system re-creates with the no-argument constructor.
	 */
	public FragmentFind2(Context Main) {
		this();
		this.Main = (MainActivity) Main;
		this.userid = TomoUtil.getUserid(Main);
		Bundle args = new Bundle();
		args.putString("userid", userid);
		setArguments(args);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The inflated tree is kept in root, so a second call returns the same views with their
		// pages and lists instead of inflating and fetching again.
		if (root != null)
			return root;
		// An instance built by the system has no userid set, so it is taken from the arguments the
		// context constructor stored.
		if (userid == null && getArguments() != null)
			userid = getArguments().getString("userid");
		root = (ViewGroup) View.inflate(TomoApp.getmContext(),
				R.layout.fragment_fragment_find2, null);
		initView(root);
		return root;
	}

	private void initView(View view) {
		getLayoutParams();
		// On API 19 and up the status bar placeholder gets the status bar's height, which is 0 if
		// the lookup fails.
		if (Build.VERSION.SDK_INT >= 19)
			view.findViewById(R.id.status_bar).setLayoutParams(
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							getStatusBarHeight()));
		view.findViewById(R.id.type).setOnClickListener(this);
		view.findViewById(R.id.search).setOnClickListener(this);
		view.findViewById(R.id.search_tuijian).setOnClickListener(this);
		view.findViewById(R.id.search_zuixin).setOnClickListener(this);

		viewPager = (ViewPager) view.findViewById(R.id.search_viewpager);
		// Two fixed pages: position 0 is the tuijian tab and 1 the zuixin tab. Each is inflated
		// when the pager instantiates it, and its list, header and listeners are wired there.
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public Object instantiateItem(ViewGroup container, final int position) {
				Log.e(tag, "instantiateItem:" + position);
				final View viewitem = View.inflate(TomoApp.getmContext(),
						R.layout.main_topic_item, null);
				final PagingListView lv = (PagingListView) viewitem
						.findViewById(R.id.main_topic_item);
				final PtrClassicFrameLayout head = (PtrClassicFrameLayout) viewitem
						.findViewById(R.id.main_topic_item_head);
				head.setLastUpdateTimeRelateObject(this);
				lv.setHasMoreItems(true);
				head.autoRefresh(false);
				switch (position) {
					case 0:
						// The header is kept so that a type change in init_type can refresh this
						// page.
						page0 = head;
						head.setPtrHandler(new PtrHandler() {
							@Override
							public void onRefreshBegin(PtrFrameLayout frame) {

								// A pull starts over from page 1, so the reply's parse clears the
								// list before adding to it, and more items are assumed until the
								// server says otherwise.
								tuijianlastitem = 0;
								tuijianhasmore = "y";
								pagetuijian = 1;

								getDate(position,lv,head);
							}

							@Override
							public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
								// A pull is allowed only when the content can be pulled down, as
								// the library's default check decides.
								return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
							}
						});

						tuijianAdapter = new TopicAdapter(ls_topic_tuijian,
								position,getActivity());
						lv.setAdapter(tuijianAdapter);
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
													View view, int position, long id) {
								// The position here is the list's own and shadows the page
								// position. The item is read through parent.getAdapter(), so a
								// wrapping adapter for header or footer views still maps it to the
								// right Task.
								Intent intent = new Intent(TomoApp.getmContext(),
										TaskDetil.class);

								intent.putExtra("TASKID",
										((Task) parent.getAdapter().getItem(position))
												.getId());
								startActivity(intent);
							}
						});
						lv.setPagingableListener(new PagingListView.Pagingable() {
							@Override
							public void onLoadMoreItems() {
								// Fetches only when the last reply said there is more; otherwise
								// the list's loading state is ended at once.
								if ("y".equals(tuijianhasmore)) {
									getDate(position, lv, head);
								} else {
									lv.onFinishLoading(false, null);
								}
							}
						});

						break;

					case 1:
						page1 = head;
						head.setPtrHandler(new PtrHandler() {
							@Override
							public void onRefreshBegin(PtrFrameLayout frame) {
								Log.e(tag, "onRefreshBegin" + position);

								zuixinlastitem = 0;
								zuixinhasmore = "y";
								pagezuixin = 1;

								getDate(position, lv, head);
							}

							@Override
							public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
								return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
							}
						});

						lv.setDivider(new ColorDrawable(Color.rgb(235, 236, 237)));// 分割线颜色
						lv.setDividerHeight(1);// 分割线高度
						zuixinAdapter = new TopicAdapter(ls_topic_zuixin,
								position,getActivity());
						lv.setAdapter(zuixinAdapter);
						// This tab starts with no more items to load, so it does not page until a
						// reply sets has-more through refreshData.
						lv.setHasMoreItems(false);
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
													View view, int position, long id) {
								Intent intent = new Intent(TomoApp.getmContext(),
										TaskDetil.class);

								intent.putExtra("TASKID",
										((Task) parent.getAdapter().getItem(position))
												.getId());
								startActivity(intent);
							}
						});
						lv.setPagingableListener(new PagingListView.Pagingable() {
							@Override
							public void onLoadMoreItems() {

								Log.e(tag, "dafsdafa");
								if ("y".equals(zuixinhasmore)) {
									getDate(position,lv,head);
								} else {
									lv.onFinishLoading(false, null);
								}
							}
						});

						break;
				}
				container.addView(viewitem);
				return viewitem;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
									Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// A page is identified by its inflated view, which is what instantiateItem
				// returns.
				return view == object;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return "";
			}
		});

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				Log.e("wangb", "onPageSelected" + position);
				// A tab is fetched on selection only when its list is still empty; a tab already
				// showing tasks keeps them.
				boolean isGet = false;
				cleartabs(position);

				if(position==0){
					if(ls_topic_tuijian.size()==0) isGet = true;else isGet=false;
				}else if(position==1){
					if(ls_topic_zuixin.size()==0) isGet = true;else isGet=false;
				}
				Log.e("wangb", "viewPager.getChildAt(position) != null " + (viewPager.getChildAt(position) != null) + isGet );

				if(viewPager.getChildAt(position) != null && isGet) {
					// A tab whose first page is still on its way (its list loading or its header
					// refreshing) is not asked again: that reply would find the page counter
					// advanced and append a second copy. The list loads until refreshData or
					// refreshend.
					PagingListView lv = (PagingListView) viewPager.getChildAt(position).findViewById(R.id.main_topic_item);
					PtrClassicFrameLayout head = (PtrClassicFrameLayout) viewPager.getChildAt(position).findViewById(R.id.main_topic_item_head);
					if (lv.isLoading() || head.isRefreshing()) return;
					lv.setIsLoading(true);
					getDate(position, lv, head);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		tab_recommend_title = (TextView) view.findViewById(R.id.tab_recommend_title);
		tab_new_title = (TextView) view.findViewById(R.id.tab_new_title);
		tab_recommend_bottomline = view.findViewById(R.id.tab_recommend_bottomline);
		tab_new_bottomline = view.findViewById(R.id.tab_new_bottomline);
	}

	private int getStatusBarHeight() {
		int statusBarHeight = 0;
		try {
			// The height is read by reflection: a field of the internal dimen class gives a
			// resource id, which getResources turns into pixels. Any failure along the way is
			// caught and leaves the result at 0.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int resId = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = getResources().getDimensionPixelSize(resId);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return statusBarHeight;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.search:
				startActivity(new Intent(TomoApp.getmContext(),
						SearchTopicActivity.class));
				break;
			case R.id.search_tuijian:
				// Tapping a tab title only switches the page; any loading follows from
				// onPageSelected.
				viewPager.setCurrentItem(0);
				break;
			case R.id.search_zuixin:
				viewPager.setCurrentItem(1);
				break;
			case R.id.type:
				// The popup is built on the first tap only. Its content is the type list, which is
				// null until a response containing types has been parsed; init_type then sets it.
				if (pop == null) {
					pop = new PopupWindow(TomoApp.getmContext());
					pop.setWidth(DensityUtil.dip2px(160));
					pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					pop.setContentView(list);
					pop.setOutsideTouchable(true);
					pop.setFocusable(true);
					pop.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.shape));
				}
				// Shown on each tap at Gravity.TOP in the root view's window, offset by 200 and
				// 100 px. It closes on an outside touch or on an item choice.
				pop.showAtLocation(root, Gravity.TOP, 200, 100);
				break;
			default:
				break;
		}
	}

	/**
	 * 拿到头的view
	 */
	private View getHead() {
		// Inflates a new header view on each call and hides it with GONE, so it takes no space
		// until it is made visible.
		View view = View.inflate(TomoApp.getmContext(), R.layout.my_topic_head,
				null);
		view.setVisibility(View.GONE);
		return view;
	}

	/**
	 * Type choices for the popup, each a map with the keys "id" and "name". Filled once, from the
	 * first parsed reply that has a "type" array while this list is empty.
	 */
	List<Map<String, String>> datas_type = new ArrayList<Map<String, String>>();

	private MyAdapter adapter;

	/**
	 * Builds the popup's list over datas_type. If the popup already exists it gets this list as
	 * its content; otherwise onClick uses it when it first builds the popup.
	 */
	private void init_type() {
		list = new ListView(TomoApp.getmContext());
		list.setDividerHeight(1);
		adapter = new MyAdapter();
		list.setAdapter(adapter);
		if (pop != null) {
			pop.setContentView(list);
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				// Choosing the current type only closes the popup. A new type is stored and both
				// pages auto-refresh, and their handlers reset to page 1 and fetch with the new
				// toptype. Both pages must already be instantiated, since page0 and page1 are set
				// only there.
				if (!topictypeid.equals(datas_type.get(position).get("id"))) {
					topictypeid = datas_type.get(position).get("id");
					page0.autoRefresh();
					page1.autoRefresh();
				}
				pop.dismiss();
			}
		});
	}

	private void getDate(final int type, final PagingListView lv, final PtrClassicFrameLayout head) {

		// The URL carries the tab's next page, the page size, the tab index as type, the chosen
		// type and the user. For example, tab 1 on its third page asks for page=3&num=20&type=1.
		// The whole URL is also the cache key.
		url = TomoUtil.host_api + "299&appid=" + appid + "&page="
				+ (type == 0 ? pagetuijian : pagezuixin) + "&num=" + perpage_num + "&type="
				+ type + "&toptype=" + topictypeid + "&userid=" + userid;

		Log.d("wangbing", "url:" + url);

		if (TomoUtil.isConnNet(TomoApp.getmContext())) {
			RequestQueue queue = TomoUtil.queue(TomoApp.getmContext());
			StringRequest stringRequest = new StringRequest(Request.Method.GET,
					url, new ReqOk(type, lv, head), new ReqErr(lv, head));
			// Volley waits 30000 ms and then retries once; with a backoff multiplier of 1, the
			// retry's timeout grows to 30000 + 30000 = 60000 ms.
			stringRequest
					.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1));
			queue.add(stringRequest);
		} else {
			Toast.makeText(TomoApp.getmContext(), "请检查网络", Toast.LENGTH_SHORT)
					.show();
			//没网络从缓存拿数据

			String cache = (String) CacheData.get(TomoApp.getmContext(),url,"");
			parseListItemDate(cache, type, head, lv);
			refreshData(type, lv, head);
		}
	}


	/**
	 * Redraws the tab's list from its shared data and ends both indicators. The list's has-more is
	 * set from the tab's flag, so paging stops once the server answers anything other than "y". A
	 * type other than 0 or 1 does nothing.
	 */
	private void refreshData(int type, PagingListView lv, PtrClassicFrameLayout head) {
		switch (type) {
			case 0:
				tuijianAdapter.notifyDataSetChanged();
				head.refreshComplete();
				lv.setIsLoading(false);
				lv.setHasMoreItems("y".equals(tuijianhasmore));

				break;
			case 1:
				zuixinAdapter.notifyDataSetChanged();
				head.refreshComplete();
				lv.setIsLoading(false);
				lv.setHasMoreItems("y".equals(zuixinhasmore));
				break;
		}
	}

	private void parseListItemDate(String response, int type,
								   PtrClassicFrameLayout head, PagingListView listView) {
		Log.d(tag, "parseListItemDate -> " + response);

		// A blank reply changes no data and no counter; only a running pull is ended, and the
		// caller's refreshData follows.
		if(TomoUtil.isBlank(response)){
			if(head.isRefreshing()) head.refreshComplete();
			return;
		}

		try {
			JSONObject obj = new JSONObject(response);
			String hasmore = obj.getString("has_more");
			JSONArray arr = obj.getJSONArray("list");

			// Tasks are collected in a temporary list first, so a JSON error partway through
			// leaves the tab's list and counters as they were.
			List<Task> ls_topic_temp = new ArrayList<Task>();

			for (int i = 0; i < arr.length(); i++) {

				JSONObject topic = arr.getJSONObject(i);

				Task topicListItem = new Task();

				// title, id and award are required, so a task missing any of them throws and the
				// whole reply is dropped; the other fields are optional.
				topicListItem.setTitle(topic.getString("title"));
				topicListItem.setId(topic.getString("id"));
				topicListItem.setAward(topic.getString("award"));

				if (topic.has("album_num"))
					topicListItem.setAlbum_num(topic.getInt("album_num"));
				if (topic.has("faceimg_small"))
					topicListItem.setFaceimg_small(topic
							.getString("faceimg_small"));
				if (topic.has("time_end"))
					topicListItem.setTime_end(topic.getString("time_end"));
				if (topic.has("name"))
					topicListItem.setName(topic.getString("name"));
				if (topic.has("faceimg"))
					topicListItem.setFaceimg(topic.getString("faceimg"));
				if (topic.has("user_id"))
					topicListItem.setUser_id(topic.getString("user_id"));

				ls_topic_temp.add(topicListItem);
			}

			// The type list is read only while datas_type is empty, so later replies never change
			// the popup's choices. The popup list is built only while list is still null.
			if(obj.has("type")&&(datas_type.size()==0)){
				JSONArray type_arr = obj.getJSONArray("type");
				Log.d("my", "" + type_arr.length());
				for (int i = 0; i < type_arr.length(); i++) {
					Log.d("my", type_arr.get(i).toString());
					JSONObject typeItem = type_arr.getJSONObject(i);
					String name = typeItem.getString("name");
					String id = typeItem.getString("id");
					Map<String, String> map = new HashMap<String, String>();
					map.put("id",id);
					map.put("name",name);
					datas_type.add(map);
				}
				if(list == null){
					Log.d("my","初始化");
					init_type();
				}
			}
			switch (type) {
				case 0:
					// Page 1 replaces the list and any later page appends to it. For example, a
					// pull sets the counter to 1, its reply of 20 tasks replaces the list and sets
					// the counter to 2, and the next load-more asks for page 2.
					if(pagetuijian==1){
						ls_topic_tuijian.clear();
					}
					ls_topic_tuijian.addAll(ls_topic_temp);
					tuijianhasmore = hasmore;
					pagetuijian++;
					break;
				case 1:
					if(pagezuixin==1){
						ls_topic_zuixin.clear();
					}
					ls_topic_zuixin.addAll(ls_topic_temp);
					zuixinhasmore = hasmore;
					pagezuixin++;
					break;
			}

		} catch (Exception e) {
			// After a parse error the indicators are ended here, and ReqOk still calls refreshData
			// afterwards.
			e.printStackTrace();
			refreshend(head, listView);
		}
	}

	/**
	 * Ends whichever indicator is active for the page: a running pull, a list load, or both.
	 */
	public void refreshend(final PtrClassicFrameLayout head, final PagingListView lv) {
		if (head.isRefreshing())
			head.refreshComplete();
		if (lv.isLoading())
			lv.onFinishLoading(false, null);
	}

	/**
	 * Any request error, after Volley's retry, ends the indicators and changes no counter, so the
	 * next fetch asks for the same page again.
	 */
	private class ReqErr implements Response.ErrorListener {
		PagingListView listView;
		PtrClassicFrameLayout head;

		/**
		 * The list is taken as a ListView and cast, so it must be a PagingListView.
		 */
		ReqErr(ListView listView, PtrClassicFrameLayout head) {
			this.listView = (PagingListView) listView;
			this.head = head;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			refreshend(head, listView);
		}
	}

	private class ReqOk implements Response.Listener<String> {
		int type;
		PagingListView lv;
		PtrClassicFrameLayout head;
		// The URL this request was sent with: the other tab's fetch may have replaced the field.
		String url = FragmentFind2.this.url;

		ReqOk(int type, PagingListView listView,
			  PtrClassicFrameLayout head) {
			this.type = type;
			this.lv = listView;
			this.head = head;
		}

		@Override
		public void onResponse(String response) {
			Log.d(tag, "topic:" + response);

			// The counter is read before the parse advances it, so only a reply to a page-1
			// request is cached.
			int page = type == 0 ? pagetuijian : pagezuixin;

			// 只缓存第一页
			if (page == 1)
				CacheData.put(TomoApp.getmContext(),url,response);

			parseListItemDate(response, type, head, lv);
			refreshData(type, lv, head);
		}
	}

	/**
	 * 修改标签颜色
	 */
	public void cleartabs(int position) {
		// The selected tab gets dark text and a matching underline, and the other gets grey text
		// and a white underline. Any position other than 0 selects the second tab.
		int seled = Color.rgb(67, 74, 84);
		int color_text = Color.rgb(177, 179, 182);
		int color_bottomline = Color.rgb(255, 255, 255);
		if (position == 0) {
			tab_recommend_title.setTextColor(seled);
			tab_recommend_bottomline.setBackgroundColor(seled);
			tab_new_title.setTextColor(color_text);
			tab_new_bottomline.setBackgroundColor(color_bottomline);

		} else {
			tab_recommend_title.setTextColor(color_text);
			tab_recommend_bottomline.setBackgroundColor(color_bottomline);
			tab_new_title.setTextColor(seled);
			tab_new_bottomline.setBackgroundColor(seled);
		}
	}

	/**
	 * 任务列表
	 */
	public static class TopicAdapter extends PagingBaseAdapter {

		int type;
		Context context;

		/**
		 * Keeps the given list itself, not a copy, so the fragment's changes show after
		 * notifyDataSetChanged.
		 */
		TopicAdapter(List<Task> ls_topic,int type,Context context) {
			this.items = ls_topic;
			this.type = type;
			this.context = context;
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
			final Task task = (Task) items.get(i);
			ViewHolder viewHolder;
			if (view == null) {
				viewHolder = new ViewHolder();

				// Type 0 rows use task_item at a fixed height of 220 dp with a clickable avatar.
				// Other rows use task_item_new, where the background image opens the user page.
				if (type == 0) {
					view = LayoutInflater.from(context).inflate(R.layout.task_item, null);
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(220));
					view.setLayoutParams(params);
					viewHolder.root = (ImageView) view.findViewById(R.id.task_bg);
					viewHolder.task_head = (ImageView) view.findViewById(R.id.task_head);
					viewHolder.task_head.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(TomoApp
									.getmContext(), UserInfoActivity.class);
							// The user id comes from the view's tag, which the binding below sets
							// for each task.
							intent.putExtra("userid", (String) v.getTag());
							context.startActivity(intent);
						}
					});
					viewHolder.task_album = (TextView) view.findViewById(R.id.task_album);
					viewHolder.task_endtime = (TextView) view.findViewById(R.id.task_endtime);

					Drawable rmb = TomoApp.getmContext().getResources().getDrawable(R.mipmap.tj_q);
					rmb.setBounds(0, 0, DensityUtil.dip2px(14), DensityUtil.dip2px(14));
					viewHolder.task_album.setCompoundDrawables(rmb, null, null, null);

					viewHolder.task_award = (TextView) view.findViewById(R.id.task_award);
					Drawable sj = TomoApp.getmContext().getResources().getDrawable(R.mipmap.tuijian_sj);
					sj.setBounds(0, 0, DensityUtil.dip2px(14), DensityUtil.dip2px(14));
					viewHolder.task_endtime.setCompoundDrawables(sj, null, null, null);

				} else {

					view = View.inflate(TomoApp
							.getmContext(), R.layout.task_item_new, null);
					Drawable rmb = TomoApp.getmContext().getResources().getDrawable(R.mipmap.ic_shangjin);
					rmb.setBounds(0, 0, DensityUtil.dip2px(14), DensityUtil.dip2px(14));
					viewHolder.task_award = (TextView) view.findViewById(R.id.task_award);
					viewHolder.task_award.setCompoundDrawables(rmb, null, null, null);

					viewHolder.task_endtime = (TextView) view.findViewById(R.id.task_endtime);
					viewHolder.root = (ImageView) view.findViewById(R.id.task_bg);

					viewHolder.root.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(TomoApp
									.getmContext(), UserInfoActivity.class);
							intent.putExtra("userid", (String) v.getTag());
							context.startActivity(intent);
						}
					});

				}
				viewHolder.task_title = (TextView) view.findViewById(R.id.task_title);
				viewHolder.task_author = (TextView) view.findViewById(R.id.task_author);




				view.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			// The holder's tag holds the id of the task last bound, so a recycled row already
			// showing the same task is not bound again. A new row starts with an empty tag.
			if (!viewHolder.tag.equals(task.getId())) {
				viewHolder.tag = task.getId();

				if (type == 0) {
					viewHolder.task_album.setText(" 作品数:" + task.getAlbum_num());

					BitmapUtilsHelper.display(viewHolder.root, task
							.getFaceimg_small());
					// 头像
					viewHolder.task_head.setTag(task.getUser_id());
					BitmapUtilsHelper.display(viewHolder.task_head, task
							.getFaceimg(), false);

					viewHolder.task_author.setText(task.getName());

				} else {
					viewHolder.root.setTag(task.getUser_id());
					BitmapUtilsHelper.display(viewHolder.root, task
							.getFaceimg_small(), false);
					viewHolder.task_author.setText(task.getName() + " ·");
				}

				// Both layouts have an end-time view, so it is set for every row.
				viewHolder.task_endtime.setText(" " + task.getTime_end());

				// 标题
				if (task.getTitle()!=null && viewHolder.task_title != null)
					viewHolder.task_title.setText(task.getTitle());

				// 奖金
				if (TomoUtil.isBlank(task.getAward()) || "0".equals(task.getAward())){
					// 不显示
					viewHolder.task_award.setVisibility(View.GONE);
				} else {
					// The award shows only when it is set and not "0". It is made visible again
					// here because a recycled row may have been hidden for a task without an
					// award.
					viewHolder.task_award.setVisibility(View.VISIBLE);
					viewHolder.task_award.setText(" " + task.getAward() + "元");
				}
			}

			return view;
		}

		class ViewHolder {
			String tag = "";
			ImageView root;
			ImageView task_head;
			TextView task_album;
			TextView task_endtime;
			TextView task_title;
			TextView task_award;
			TextView task_author;
		}
	}

	/**
	 * 取得布局参数
	 */
	private void getLayoutParams() {
		float scale = Resources.getSystem().getDisplayMetrics().density;
		int w = MV.getScreenWidth(TomoApp.getmContext());
		// The value from MV.getScreenWidth, minus 28 dp rounded to pixels, is split into three.
		// For example, 1920 at density 2 gives (1920 - 56) / 3 = 621 px square, with a 4 dp right
		// margin.
		w = (w - ((int) (7 * 4 * scale + 0.5f))) / 3;
		layoutParams = new LinearLayout.LayoutParams(w, w);
		// The margin is 4 dp rounded to pixels, for example 8 px at density 2.
		layoutParams.setMargins(0, 0, (int) (4 * scale + 0.5f), 0);
	}


	/**
	 * Lists the type names from datas_type for the popup, reading the fragment's list directly, so
	 * its rows follow that list's contents.
	 */
	class MyAdapter extends BaseAdapter {


		@Override
		public int getCount() {
			return datas_type.size();
		}

		@Override
		public Object getItem(int position) {
			return datas_type.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = View.inflate(TomoApp
						.getmContext(), R.layout.topic_type_item, null);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each row shows the name of its type; the id stays in the map for the click handler
			// in init_type.
			holder.content.setText(datas_type.get(position).get("name"));
			return convertView;
		}

		class ViewHolder {

			TextView content;
		}
	}


}
