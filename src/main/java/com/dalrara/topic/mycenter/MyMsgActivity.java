/*
 * Shows a paged list of message senders fetched from the server and lets the user mark rows and
 * delete them. onResume requests the first page, and scrolling to the bottom requests the next;
 * the isdoing and hasMore fields keep requests one at a time and stop them once the server reports
 * no more pages. ReqOk turns each page into maps appended to datas, then rebuilds isChoice to
 * match datas index for index. In delete mode, delmsg shows btnarea, the adapter copies its
 * visibility onto each row's radio, doSelect toggles marks, and doDel sends the marked ids and
 * removes them from datas when the server answers code "1".
 */
package com.dalrara.topic.mycenter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.topic.publish.MV;
import com.dalrara.topic.view.EmptyViewTuiJian;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息中心界面
 */
public class MyMsgActivity extends BaseActivity {

	/**
	 * Shows the "number" value from the latest page response in the list header.
	 */
	TextView headText;
	EmptyViewTuiJian emptyView;
	MsgAdapter adapter;
	List<Map<String, Object>> datas;
	ListView lv;
	/**
	 * One flag per entry of datas, at the same index; it is rebuilt to datas.size() after each
	 * page load and after each deletion.
	 */
	boolean[] isChoice;
	String tag = "[MyMsgActivity]";

	final String host = TomoUtil.host_api;
	private String userid;
	private String appid;
	/**
	 * Next page to request; it starts at 1 and advances only in ReqOk.
	 */
	private int page = 1;
	/**
	 * True while a page request is in flight, so scroll and resume events can't send a second one;
	 * ReqOk and ReqErr both clear it.
	 */
	boolean isdoing;
	TextView btn_delmsg; // 第一步的删除
	TextView my_msg_more;

	/**
	 * Copied from the server's "has_more"; any value other than "y" stops further page loads.
	 */
	private String hasMore = "y";

	LinearLayout btnarea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_msg);
		btn_delmsg = (TextView) findViewById(R.id.btn_delmsg);
		btnarea = (LinearLayout) findViewById(R.id.btnarea);
		datas = new ArrayList<Map<String, Object>>();
		lv = (ListView) findViewById(R.id.lv);
		emptyView = new EmptyViewTuiJian(context, 1);
		emptyView.setBackgroundColor(Color.rgb(245, 245, 245));
		((ViewGroup) lv.getParent()).addView(emptyView);
		lv.setEmptyView(emptyView);
		View head = View.inflate(this, R.layout.mymsg_listview_head, null);
		head.setLayoutParams(new AbsListView.LayoutParams(MV
				.getScreenWidth(this), DensityUtil.dip2px(60)));
		headText = (TextView) head.findViewById(R.id.tipinfo);
		my_msg_more = (TextView) findViewById(R.id.my_msg_more);
		// The header counts in the ListView's item count, so with 10 messages getCount() is 11 and
		// the bottom is reached when position 10 is last visible.
		lv.addHeaderView(head, null, false);
		adapter = new MsgAdapter();
		lv.setAdapter(adapter);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滚动到底部时加载下一页
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					getData();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		userid = TomoUtil.getUserid(getApplicationContext());
		appid = TomoUtil.getAppid();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once the first page has arrived, page is 2, so coming back from the detail screen does
		// not reload the list.
		if (page == 1) {
			getData();
		}
	}

	private int number;

	private void getData() {
		if ("y".equals(hasMore) && !isdoing) {
			isdoing = true;
			my_msg_more.setVisibility(View.VISIBLE);
			// Asks for 10 messages per page.
			String url = host + "123&appid=" + appid + "&userid=" + userid
					+ "&page=" + page + "&num=" + 10;
			Log.d(tag, url);
			RequestQueue queue = TomoUtil.queue(this);
			StringRequest stringRequest = new StringRequest(Request.Method.GET,
					url, new ReqOk(), new ReqErr());
			queue.add(stringRequest);
		}
	}

	public void delmsg(View view) {
		btnarea.setVisibility(View.VISIBLE);
		btn_delmsg.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}

	public void doSelect(View view) {
		// The tag was set in getView as "radio_" plus user_id; stripping the prefix gives the id,
		// and the first row with that id has its flag toggled.
		String id = ((String) view.getTag()).replace("radio_", "");
		for (int i = 0; i < datas.size(); i++) {
			if (id.equals(datas.get(i).get("user_id").toString())) {
				isChoice[i] = !isChoice[i];
				((ImageView) view)
						.setImageResource(isChoice[i] ? R.drawable.yuanquan_xuanzhong3
								: R.drawable.weixuanzhong);
				break;
			}
		}
	}

	/**
	 * Leaves delete mode, then joins the marked user_ids with commas; marks on ids 7 and 9 give
	 * "7,9". If nothing is marked, no request is sent.
	 */
	public void doDel(View view) {

		btn_delmsg.setVisibility(View.VISIBLE);
		btnarea.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
		String userid_send = "";
		for (int i = 0; i < isChoice.length; i++) {
			if (isChoice[i]) {
				String uid = datas.get(i).get("user_id").toString();
				userid_send += uid + ",";
				Log.d("dodel", "uid:" + uid);
			}
		}
		if (userid_send.length()>0){
			userid_send = userid_send.substring(0, userid_send.length() - 1);
		}else{
			return;
		}
		String url = TomoUtil.host_api + "124&appid="
				+ TomoUtil.getAppid() + "&userid=" + userid + "&userid_send="
				+ userid_send;
		Log.e("TAG", " share2jubao()" + url);
		FinalHttp fh = new FinalHttp();
		fh.get(url, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				try {
					JSONObject obj = new JSONObject(response);
					Toast.makeText(context, obj.getString("msg"),
							Toast.LENGTH_SHORT).show();
					if ("1".equals(obj.getString("code"))) {
						// Walking from the end keeps lower indices valid while rows are removed,
						// since isChoice and datas share indices.
						for (int i = isChoice.length-1; i >=0 ; i--) {
							if (isChoice[i]){
								datas.remove(i);
							}
						}
						// New flags, all unmarked, sized to the shortened list.
						isChoice = new boolean[datas.size()];
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
			}
		});
	}

	/**
	 * Hides the delete buttons without clearing isChoice, so marks reappear if delete mode is
	 * opened again.
	 */
	public void cancel(View view){
		btn_delmsg.setVisibility(View.VISIBLE);
		btnarea.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}

	public void goMsgDetail(View view) {
		// The tag holds the row's index in datas, set on holder.layout in getView.
		int position = (Integer) view.getTag();
		Map<String, Object> item = datas.get(position);
		Intent intent = new Intent(context, MyMsgDetailActivity.class);
		intent.putExtra("uid", (String) item.get("user_id"));
		intent.putExtra("heading", (String) item.get("headimg"));
		startActivity(intent);
	}

	class ViewHolder {
		ImageView iv;
		ImageView radio;
		TextView nick;
		TextView time;
		LinearLayout layout;
	}

	private class MsgAdapter extends BaseAdapter {

		/**
		 * Reuses a recycled row's ViewHolder when one is given and inflates a new row only
		 * otherwise.
		 */
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(MyMsgActivity.this).inflate(
						R.layout.mymsg_item, null);
				holder.iv = (ImageView) view.findViewById(R.id.msg_headimg);
				holder.radio = (ImageView) view.findViewById(R.id.radio);
				holder.nick = (TextView) view.findViewById(R.id.msg_nick);
				holder.time = (TextView) view.findViewById(R.id.msg_date);
				holder.layout = (LinearLayout) view.findViewById(R.id.msgitem);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			Map<String, Object> item = datas.get(position);
			view.setVisibility(View.VISIBLE);
			holder.nick.setText(item.get("nick").toString());
			holder.time.setText(item.get("msgdate").toString());
			String id = item.get("user_id").toString();
			String imgurl = item.get("headimg").toString();
			holder.iv.setTag(id);
			setLoadedImg(lv, holder.iv, imgurl, id, 30, false);
			// This tag is the key doSelect uses to find the row. Each row shows its radio while the
			// delete buttons (btnarea) show, checked as isChoice says.
			holder.radio.setTag("radio_"+id);
			// Radios are visible exactly while btnarea is, so delmsg, doDel and cancel switch
			// every row by changing btnarea and refreshing the adapter.
			holder.radio.setVisibility(btnarea.getVisibility());
			holder.radio.setImageResource(isChoice[position] ? R.drawable.yuanquan_xuanzhong3 : R.drawable.weixuanzhong);
			// goMsgDetail reads this position back to find the row's data.
			holder.layout.setTag(position);
			return view;
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}
	}

	private class ReqOk implements Response.Listener<String> {
		@Override
		public void onResponse(String response) {
			try {
				JSONObject obj = new JSONObject(response);
				// A missing or malformed field sends control to the catch, so the rest of that
				// page is dropped, but the flags are still rebuilt and page still advances below.
				number = obj.getInt("number");
				hasMore = obj.getString("has_more");
				headText.setText("" + number);
				JSONArray list = new JSONArray(obj.getString("list"));
				for (int j = 0; j < list.length(); j++) {
					final JSONObject object = list.getJSONObject(j);
					final Map<String, Object> item = new HashMap<String, Object>();
					item.put("is_show", object.getString("is_show"));
					// Rows with is_show "1" or a blank user_id are skipped, so datas can hold
					// fewer than 10 entries per page.
					if ("1".equals(object.getString("is_show")))continue;
					item.put("user_id", object.getString("user_id"));
					if (TomoUtil.isBlank(object.getString("user_id"))) continue;
					item.put("headimg", object.getString("headimg"));
					item.put("nick", object.getString("real_name"));
					item.put("read", object.getString("read"));
					item.put("msgdate", object.getString("create_time"));
					datas.add(item);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Rebuilding after every page clears marks made on earlier pages.
			isChoice = new boolean[datas.size()];
			for (int i=0; i<datas.size(); i++){
				isChoice[i] = false;
			}
			adapter.notifyDataSetChanged();

			// Advanced after the catch, so a page whose body fails to parse is not requested
			// again.
			page++;
			isdoing = false;
			my_msg_more.setVisibility(View.GONE);
		}
	}

	private class ReqErr implements Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.d("ReqErr", "err");
			// page is left unchanged, so the next bottom-scroll asks for the same page again.
			isdoing = false;
		}
	}

}
