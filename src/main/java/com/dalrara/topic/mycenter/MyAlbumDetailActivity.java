/*
 * Shows one album's details. onCreate binds the title, award, comment and like views and the
 * gallery, then sends one GET request. ReqOk fills the text views from the JSON response and feeds
 * its "img" URL array to a MyAlbumDetailGalleryAdapter. album_id is known only once that response
 * has arrived, and the delete button's listener logs it.
 */
package com.dalrara.topic.mycenter;

import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.util.TomoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的作品集详情
 * */
public class MyAlbumDetailActivity extends BaseActivity {
	Gallery gallery;
	Button btn_del;
	final String host = TomoUtil.host_api;
	// 手势检测
	private GestureDetector gestureDetector;
	TextView tv_title,tv_award,tv_comment,tv_like;
	private int now = 0;
	/**
	 * Starts at 6 and is replaced by the image count on each successful response.
	 */
	private int pictureCounts = 6; // 图片总数
	String album_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_album_detail);
		tv_title=(TextView)findViewById(R.id.title);
		tv_award=(TextView)findViewById(R.id.award);
		tv_comment=(TextView)findViewById(R.id.comment_num);
		tv_like=(TextView)findViewById(R.id.like_num);
		gallery = (Gallery) findViewById(R.id.gallery);
		btn_del=(Button)findViewById(R.id.btn_del);
		btn_del.setOnClickListener(new DelListener());

		// The URL is only host plus a fixed code, with no album or user parameters.
		String url = host + "401";
		Log.d("myalbumdetail", url);
		RequestQueue queue = TomoUtil.queue(this);
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new ReqOk(), new ReqErr());
		queue.add(stringRequest);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_my_album_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * 从网络获取相册详细信息数据失败
	 */
	private class ReqErr implements Response.ErrorListener {
		public void onErrorResponse(VolleyError error) {
			// A failure is only logged; the text views keep their layout values and the gallery
			// gets no adapter.
			Log.d("ReqErr", "err");
		}
	}

	/**
	 * 从网络获取相册详细信息数据成功
	 */
	private class ReqOk implements Response.Listener<String> {

		public void onResponse(String response) {
			Log.d("ReqOk", response);
			try {
				JSONObject obj = new JSONObject(response);
				// Fields are read and set in order, so a missing key throws partway through; views
				// already set keep their new text while the gallery stays empty.
				album_id=obj.getString("id");
				String title = obj.getString("title");
				String award = obj.getString("award");
				String comment_num = obj.getString("comment_num");
				String like_num = obj.getString("like_num");
				tv_title.setText(title);
				tv_award.setText(award);
				tv_comment.setText(comment_num);
				tv_like.setText(like_num);
				List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
				JSONArray imgs = obj.getJSONArray("img");
				pictureCounts = imgs.length();
				for (int i = 0; i < imgs.length(); i++) {
					Map<String, Object> item = new HashMap<String, Object>();
					// Each array element must be a string; any other type throws, and the broad
					// catch below handles it.
					String img_url = (String) imgs.get(i);
					item.put("img", img_url);
					Log.d("", img_url);
					datas.add(item);
				}
				MyAlbumDetailGalleryAdapter myAlbumDetailGalleryAdapter = new MyAlbumDetailGalleryAdapter(
						MyAlbumDetailActivity.this, datas);
				gallery.setAdapter(myAlbumDetailGalleryAdapter);

			} catch (Exception e) {
				Log.e("err", e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	private class DelListener implements View.OnClickListener{
		public void onClick(View v) {
			// Before the response arrives album_id is null, and the concatenation logs the text
			// "null".
			Log.d("del", "" + album_id);
		}
	}

}
