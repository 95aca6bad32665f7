/*
 * Runs a search screen that first shows keyword tags fetched from the server, then switches to a
 * paged list of task results. Typing into the field switches between the tag view and the result
 * view. A search starts from doSearch (a View handler) or from a tag click through onClick, and
 * each of these resets the paging state and calls getData. getData posts the page, size and query
 * text, and parseListItemDate stores the hasmore flag, advances page and hands the rows to the
 * list. The list's load-more callback calls getData again while hasmore is "y", so page, hasmore,
 * cnt and isDoing are shared by all these paths.
 */
package com.dalrara.topic.publish;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.topic.activity11.TaskDetil;
import com.dalrara.topic.bean.Task;
import com.dalrara.topic.view.EmptyView;
import com.dalrara.topic.view.LoadMorelistview.PagingListView;
import com.dalrara.topic.view.XCFlowLayout;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索活动
 * 
 */
public class SearchTopicActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(R.id.XCFlowLayout)
	private XCFlowLayout mFlowLayout;
	@ViewInject(R.id.title)
	TextView title;
	/**
	 * Created only when the screen first switches to results, so it is null while the tags are
	 * shown.
	 */
	TextView emptyView;
	@ViewInject(R.id.et_search)
	EditText et_search;

	@ViewInject(R.id.lv_result)
	PagingListView lv_result;
	/**
	 * The same list is given to the adapter, and item clicks read tasks from it by position.
	 */
	List<Task> datas;
	FragmentFind2.TopicAdapter myAdapter;

	/**
	 * The next page to request. It is reset to 1 for each new query and incremented by
	 * parseListItemDate after each parsed reply.
	 */
	int page = 1;
	int num = 10;
	/**
	 * "y" or "n" as sent by the server; getData sends a request only while it is "y".
	 */
	String hasmore = "n";
	/**
	 * Set by doSearch and cleared when the reply or failure arrives, so a second doSearch is
	 * ignored meanwhile.
	 */
	private boolean isDoing;
	LinearLayout.LayoutParams layoutParams;
	/**
	 * The last query sent. It starts empty, so doSearch with an empty field matches it and does
	 * nothing.
	 */
	String cnt = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_topic);
		ViewUtils.inject(this);
		getLayoutParams();
		datas = new ArrayList<Task>();
		myAdapter = new FragmentFind2.TopicAdapter(datas, 1, this);
		lv_result.setAdapter(myAdapter);
		lv_result.setHasMoreItems(false);
		// Fetches further pages only while the last reply said more exist; otherwise it tells the
		// list that loading ended with nothing added.
		lv_result.setPagingableListener(new PagingListView.Pagingable() {
			public void onLoadMoreItems() {
				if ("y".equals(hasmore)) {
					getData();
				} else {
					lv_result.onFinishLoading(false, null);
				}
			}
		});

		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The visibility checks make this run only on the switch between states, not on
				// every keystroke. The empty view is created and attached to the list's parent
				// once, the first time.
				if (s.length() > 0 && mFlowLayout.getVisibility() == View.VISIBLE) {
					mFlowLayout.setVisibility(View.GONE);
					lv_result.setVisibility(View.VISIBLE);
					title.setText("您的搜索结果");
					if (emptyView == null) {
						emptyView = new EmptyView(context);
						((ViewGroup) lv_result.getParent())
								.addView(emptyView);
						lv_result.setEmptyView(emptyView);
					}
				} else if (s.length() == 0
						&& mFlowLayout.getVisibility() == View.GONE) {
					mFlowLayout.setVisibility(View.VISIBLE);
					lv_result.setVisibility(View.GONE);
					title.setText("热门");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		initChildViews();
		lv_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The detail screen receives the clicked task's id under "TASKID".
				Intent intent = new Intent(context, TaskDetil.class);
				intent.putExtra("TASKID", datas.get(position).getId());
				startActivity(intent);
			}
		});
	}

	/**
	 * Fetches the tag list and adds one clickable TextView per element's "key" to the flow layout,
	 * each routed to onClick. A network failure shows a toast and closes the screen. A JSON error
	 * stops the loop, leaving the tags added so far.
	 */
	private void initChildViews() {
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
				TomoUtil.host_api + "211",
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, "网络连接失败，请重试",
								Toast.LENGTH_SHORT).show();
						finish();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.d(tag, responseInfo.result);
						// All tags share this one params object: left and bottom margins are 5 raw
						// pixels, while right and top are 10dp converted.
						ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						lp.leftMargin = 5;
						lp.rightMargin = DensityUtil.dip2px(10);
						lp.topMargin = DensityUtil.dip2px(10);
						lp.bottomMargin = 5;
						try {
							JSONArray json = new JSONObject(responseInfo.result)
									.getJSONArray("list");
							for (int i = 0; i < json.length(); i++) {
								TextView tv = new TextView(context);
								tv.setText(json.getJSONObject(i).getString(
										"key"));
								tv.setTextColor(Color.rgb(51, 51, 51));
								tv.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.tag_textstyle));
								tv.setClickable(true);
								tv.setTextSize(DensityUtil.dip2px(6));
								tv.setOnClickListener(SearchTopicActivity.this);
								mFlowLayout.addView(tv, lp);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

	}

	/**
	 * 获取九宫格的布局参数
	 */
	private void getLayoutParams() {
		Log.e(tag, "getParams");
		// Square cell size: (MV.getScreenWidth(this) - 28dp) / 3. At density 3 and 1920, 28dp is
		// 84 px, so each side is (1920 - 84) / 3 = 612, with a 4dp (12 px) right margin.
		float scale = Resources.getSystem().getDisplayMetrics().density;
		int width = MV.getScreenWidth(this);
		width = (width - (int) (28 * scale + 0.5f)) / 3;
		layoutParams = new LinearLayout.LayoutParams(width, width);
		layoutParams.setMargins(0, 0, (int) (4 * scale + 0.5f), 0);
	}

	/**
	 * With cnt "cat", a field holding "cat" returns at once, while "cats" hides the keyboard,
	 * resets to page 1 with hasmore "y" and sends the request.
	 */
	public void doSearch(View view) {
		if (cnt.equals(String.valueOf(et_search.getText())) || isDoing) {
			return;
		}
		InputMethodManager inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
				et_search.getWindowToken(), 0);
		// page and hasmore must be set before getData, because it only sends when hasmore is "y"
		// and it sends page.
		page = 1;
		emptyView.setText("正在搜索...");
		lv_result.reset();
		isDoing = true;
		cnt = String.valueOf(et_search.getText());
		hasmore = "y";
		getData();
	}

	/**
	 * The URL carries appid and userid, and the body carries page, num and the query in cnt. A
	 * failure clears both loading flags so the next request or search can run. After a success the
	 * not-found text is set, which the list shows only while it has no rows.
	 */
	void getData() {
		Log.e(tag, "getdata");
		if (TomoUtil.isConnNet(this)) {
			if ("y".equals(hasmore)) {
				String url = TomoUtil.host_api + "208" + "&appid="
						+ TomoUtil.getAppid() + "&userid="
						+ TomoUtil.getUserid(context);
				RequestParams params = new RequestParams();
				params.addBodyParameter("page", "" + page);
				params.addBodyParameter("num", "" + num);
				params.addBodyParameter("content", cnt);
				// While this page is on its way, the list's scroll check asks for no other.
				lv_result.setIsLoading(true);
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST, url, params,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException error, String msg) {
								emptyView.setText("Sorry,没有找到对应的任务");
								lv_result.setIsLoading(false);
								isDoing = false;
							}

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								Log.d(tag, responseInfo.result);
								parseListItemDate(responseInfo.result);
								isDoing = false;
								if (emptyView != null)
									emptyView.setText("Sorry,没有找到对应的任务");

							}
						});
			}

		} else {
			// As a failed request does: a later search, or the next page, can run.
			emptyView.setText("网络不给力");
			lv_result.setIsLoading(false);
			isDoing = false;
		}
	}

	/**
	 * Uses the tapped tag's text as the query and switches to results if the tags are showing. The
	 * field text is left as it is, so a later doSearch compares that text against the tag's text.
	 */
	@Override
	public void onClick(View v) {
		if (mFlowLayout.getVisibility() == View.VISIBLE) {
			mFlowLayout.setVisibility(View.GONE);
			lv_result.setVisibility(View.VISIBLE);
			title.setText("您的搜索结果");
			if (emptyView == null) {
				emptyView = new EmptyView(context);
				((ViewGroup) lv_result.getParent()).addView(emptyView);
				lv_result.setEmptyView(emptyView);
			}
		}
		this.cnt = ((TextView) v).getText().toString();
		this.hasmore = "y";
		page = 1;
		lv_result.reset();
		lv_result.setHasMoreItems(true);
		getData();
	}

	/**
	 * Reads hasmore and increments page before the list is parsed. Each element becomes a Task
	 * with seven string fields, and a missing field throws, which is caught, so no rows from that
	 * reply reach the list. The list is told only when at least one row was parsed.
	 */
	private void parseListItemDate(String result) {
		Log.d(tag, "parseListItemDate -> " + result);
		try {
			JSONObject obj = new JSONObject(result);
			hasmore = obj.getString("hasmore");
			page = page + 1;
			JSONArray arr = obj.getJSONArray("list");
			List<Task> data = new ArrayList<Task>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject job = arr.getJSONObject(i);
				Task t = new Task();
				t.setId(job.getString("id"));
				t.setTitle(job.getString("title"));
				t.setAward(job.getString("award"));
				t.setTime_end(job.getString("time_end"));
				t.setName(job.getString("name"));
				t.setFaceimg_small(job.getString("faceimg_small"));
				t.setUser_id(job.getString("user_id"));
				data.add(t);
			}
			if (data.size() > 0) {
				lv_result.onFinishLoading("y".equals(hasmore), data);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
