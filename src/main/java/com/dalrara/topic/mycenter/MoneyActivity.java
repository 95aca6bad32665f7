/*
 * Shows the user's 零钱 balance and a paged list of balance records. onResume resets the paging
 * state and calls getData, which sends a GET request for the next page. ReqOk writes the balance
 * into the list header, turns each JSON record into a map and hands the batch to the
 * PagingListView. The list's load-more callback calls getData again while the server's last
 * hasmore flag is "y". moneyIn and moneyOut open MoneyInActivity and MoneyOutActivity; moneyIn
 * first stores MoneyIn.PUBLISH on the TomoApp application object.
 */
package com.dalrara.topic.mycenter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.topic.application.TomoApp;
import com.dalrara.topic.enums.MoneyIn;
import com.dalrara.topic.view.LoadMorelistview.PagingBaseAdapter;
import com.dalrara.topic.view.LoadMorelistview.PagingListView;
import com.dalrara.util.TomoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 零钱
 */
public class MoneyActivity extends BaseActivity {
	View head;
	PagingListView lv_record; // 零钱明细列表
	MyAdapter myAdapter;
	String tag="[money]"; // 调试用
	final String host= TomoUtil.host_api;
	/**
	 * Field initializers run when the activity object is constructed, so appid is read once,
	 * before onCreate.
	 */
	String appid=getAppid();
	TextView tv_money_left; // 零钱余额
	String userid;
	/**
	 * Paging state: page is the next page number to request, perpage_num is the page size, and
	 * hasmore keeps the server's last flag, where "y" means more pages can be fetched.
	 */
	int perpage_num=10;
	int page=1;
	String hasmore="y";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_money);
		userid=TomoUtil.getUserid(context);
		head=LayoutInflater.from(context).inflate(R.layout.money_listview_head, null);
		tv_money_left=(TextView)head.findViewById(R.id.money_left);
		lv_record=(PagingListView)findViewById(R.id.lv_record);
		// The header goes in as not selectable, so the balance row ignores taps and sits ahead of
		// every adapter item.
		lv_record.addHeaderView(head,null,false);
		myAdapter=new MyAdapter();
		lv_record.setAdapter(myAdapter);
		// Load-more starts disabled; after each page ReqOk passes the server's hasmore result to
		// onFinishLoading along with the new rows.
		lv_record.setHasMoreItems(false);
		lv_record.setPagingableListener(new PagingListView.Pagingable() {
			public void onLoadMoreItems() {
				// When the last response said there are no more pages, no request is sent and only
				// the loading state is cleared.
				if("y".equals(hasmore)){
					getData();
				}else{
					lv_record.setIsLoading(false);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume reloads from page 1 with an empty list, so the records reflect anything
		// changed while another screen was on top.
		page=1;
		lv_record.clearAllItems();
		hasmore="y";
		getData();
	}
	
	void getData(){
		if("y".equals(hasmore)){
			// page++ sends the current value and then advances it: the first call after onResume
			// requests page=1 and leaves page at 2.
			String url=host+"300&appid="+appid+"&userid="+userid+
					"&page="+(page++)+"&num="+perpage_num;
			Log.d(tag,url);
			RequestQueue queue = TomoUtil.queue(this);
			// Volley delivers both callbacks on the main thread, so they can touch the views
			// directly.
			StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new ReqOk(), new ReqErr());
			queue.add(stringRequest);
		}
	}
	
	public void moneyIn(View view){
		TomoApp appContext=(TomoApp)getApplicationContext();
		appContext.setMoneyIn(MoneyIn.PUBLISH);
		Intent intent=new Intent(context,MoneyInActivity.class);
		startActivity(intent);
	}
	
	public void moneyOut(View view){
		Intent intent=new Intent(context,MoneyOutActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Reads the items list inherited from PagingBaseAdapter; each item is a map built in ReqOk.
	 */
	public class MyAdapter extends PagingBaseAdapter {
		public int getCount() {
			return items.size();
		}

		public Object getItem(int i) {
			return items.get(i);
		}

		public long getItemId(int i) {
			return 0;
		}

		public View getView(int i, View view, ViewGroup viewGroup) {
			if(view==null){
				// Rows are recycled, so a row is inflated only when no old view is handed in.
				view=LayoutInflater.from(MoneyActivity.this).inflate(R.layout.money_record_item, null);
			}
			TextView mrec_type=(TextView)view.findViewById(R.id.mrec_type);
			TextView mrec_create_time=(TextView)view.findViewById(R.id.mrec_create_time);
			TextView mrec_money=(TextView)view.findViewById(R.id.mrec_money);
			TextView mrec_money_left=(TextView)view.findViewById(R.id.mrec_money_left);
			ImageView icon_type=(ImageView)view.findViewById(R.id.icon_type);
			// Keys come from ReqOk: "money" holds the record's balance field and "money_left"
			// holds its money field, so the 剩余零钱 label shows the balance.
			Map<String,Object> rec=(Map<String,Object>) items.get(i);
			mrec_type.setText(rec.get("type").toString());
			mrec_create_time.setText(rec.get("create_time").toString());
			mrec_money_left.setText("剩余零钱："+rec.get("money").toString());
			mrec_money.setText(rec.get("money_left").toString());
			// The icon is picked by the action text. 提现 and 打赏 share one icon, 充值 and 返还 each have
			// their own, and any other action gets sy_hs.
			if ("提现".equals(rec.get("type"))) {
				icon_type.setImageResource(R.mipmap.sy_ds);
			} else if ("打赏".equals(rec.get("type"))) {
				icon_type.setImageResource(R.mipmap.sy_ds);
			} else if ("充值".equals(rec.get("type"))) {
				icon_type.setImageResource(R.mipmap.sy_cz);
			} else if("返还".equals(rec.get("type"))){
				icon_type.setImageResource(R.mipmap.sy_fh);
			}else{
				icon_type.setImageResource(R.mipmap.sy_hs);
			}
			return view;
		}
		
	}

	private class ReqErr implements Response.ErrorListener {
		public void onErrorResponse(VolleyError error) {
			Log.d("ReqErr", "err");
			lv_record.setIsLoading(false);
		}
	}
	
	private class ReqOk implements Response.Listener<String> {
		public void onResponse(String response) {
			try {
				JSONObject obj = new JSONObject(response);
				String money_left = obj.getString("money");
				// hasmore is stored before the rows are handed over, so the next load-more
				// callback sees the new flag.
				hasmore = obj.getString("hasmore");
				tv_money_left.setText("￥"+money_left);
				List<Map<String, Object>> newItems=new ArrayList<Map<String, Object>>();
				JSONArray arr = obj.getJSONArray("list");
				for(int i=0;i<arr.length();i++){
					JSONObject rec=arr.getJSONObject(i);
					Map<String,Object> item=new HashMap<String,Object>();
					item.put("create_time", rec.getString("create_time"));
					item.put("type", rec.getString("action"));
					item.put("money", rec.getString("balance"));
					item.put("money_left", rec.getString("money"));
					newItems.add(item);
				}
				// A missing key or malformed JSON skips this call; the exception is only printed.
				lv_record.onFinishLoading("y".equals(hasmore), newItems);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
