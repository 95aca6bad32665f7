/*
 * Loads a list with one GET to the API host plus "106" and shows it in the list view. The response
 * is a JSON array whose elements each hold a "userinfo" and an "albuminfo" object. Chosen fields
 * from these are read as strings into MyCircleItem objects, which are handed to a new
 * MyCircleListAdapter.
 */
package com.dalrara.topic.mycenter;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.util.TomoUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCircleActivity extends BaseActivity {

	final String host = TomoUtil.host_api;
	ListView lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_circle);

		lv = (ListView) findViewById(R.id.lv);

		RequestQueue queue = TomoUtil.queue(this);
		String url = host + "106";
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						ArrayList<MyCircleItem> items = new ArrayList<MyCircleItem>();
						// Any JSON error ends the loop silently. Items parsed before the error are
						// still shown, and a body that is not a JSON array gives an empty list.
						try {
							JSONArray list = new JSONArray(response);

							for (int i = 0; i < list.length(); i++) {
								JSONObject userinfo = list.getJSONObject(i)
										.getJSONObject("userinfo");
								JSONObject albuminfo = list.getJSONObject(i)
										.getJSONObject("albuminfo");

								MyCircleItem item = new MyCircleItem();

								item.setAlbum_date(albuminfo
										.getString("create_time"));
								item.setAlbum_img(albuminfo.getString("img"));
								item.setAlbum_title(albuminfo.getString("title"));
								item.setAward(albuminfo
										.getString("award_money"));
								item.setLike_num(albuminfo
										.getString("like_num"));
								item.setComment_num(albuminfo
										.getString("comment_num"));
								item.setHeadimg(userinfo.getString("headimg"));

								items.add(item);

							}

						} catch (Exception e) {
						}

						MyCircleListAdapter listAdapter = new MyCircleListAdapter(
								MyCircleActivity.this, items);
						lv.setAdapter(listAdapter);

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network error only a log line is written and no adapter is set, so
						// the list stays empty.
						Log.d("volley", "err");
					}
				});
		queue.add(stringRequest);

	}

}
