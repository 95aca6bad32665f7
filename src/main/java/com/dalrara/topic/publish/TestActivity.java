/*
 * Shows a list of photos fetched page by page through TomoUtil.reqGet, with each id/photo pair
 * appended to data and displayed by MyAdapter. Images load only for the rows visible when
 * scrolling stops: loadimgs sets cached bitmaps directly and starts one ASyncDownloadImage per
 * missing URL, and scrolling cancels the pending ones. Downloaded bitmaps are scaled, stored in an
 * LRU cache sized to a tenth of the heap, and set on the ImageView whose tag equals their URL.
 * Reaching the last row requests the next page, and the loading flag keeps requests from
 * overlapping.
 */
package com.dalrara.topic.publish;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalrara.topic.R;
import com.dalrara.util.TomoUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestActivity extends AppCompatActivity {
	Context cxt;
	MyAdapter myAdapter;
	ListView lv;
	private LruCache<String, Bitmap> mMemoryCaches;
	private Set<TestActivity.ASyncDownloadImage> mTasks;
	String tag = "[TestActivity]";
	/**
	 * Starts at 0 and is incremented only after a reply has been parsed in full.
	 */
	int page = 0;
	int num = 10;
	/**
	 * Updated by onScroll: with first visible 3 and 6 visible, start is 3, end is 9 (exclusive)
	 * and lastitem is 8.
	 */
	int lastitem = 0;
	int start = 0;
	int end = 0;
	/**
	 * Passed to BitmapSmall as both the width and height limit.
	 */
	final int max_scope = 250;
	/**
	 * No scroll-state change happens before the user scrolls, so onScroll loads the first screen's
	 * images once rows appear.
	 */
	boolean isFirst = true;
	/**
	 * A page request is on its way: the scroll checks send no other one until its reply or error,
	 * so one stop at the last row does not ask the same page twice.
	 */
	boolean loading = false;
	List<Map<String, String>> data = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		cxt = this;
		mTasks = new HashSet<TestActivity.ASyncDownloadImage>();
		lv = (ListView) findViewById(R.id.lv);
		myAdapter = new MyAdapter();
		lv.setAdapter(myAdapter);
		lv.setOnScrollListener(new MyOnScrollListener());
		// 获取当前进程的可用内存的大小
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// 缓存空间为可用内存的十分之一
		int cacheSize = maxMemory / 10;

		// sizeOf counts bytes, so the limit is in bytes: a heap maximum of 268435456 gives
		// 26843545.
		mMemoryCaches = new LruCache<String, Bitmap>(cacheSize) {
			// 获取每个Bitmap的大小
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
		String url = TomoUtil.host_api + "900&page=" + page + "&num=" + num;
		TomoUtil.reqGet(cxt, url, new ReqOk(), new ReqErr());
	}

	class MyOnScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {// 滚动后的闲置状态
				loadimgs();
				// 加载下一页
				if (!loading && lastitem > 0 && myAdapter != null
						&& lastitem == myAdapter.getCount() - 1) {
					loading = true;
					String url = TomoUtil.host_api + "900" + "&page=" + page
							+ "&num=" + num;
					TomoUtil.reqGet(cxt, url, new ReqOk(), new ReqErr());
				}
			} else {// 手指按住屏幕时滚动或是惯性滚动
				// cancel(false) does not interrupt downloads already running; it only stops tasks
				// that have not started.
				cancelAllTasks();
			}

			// 加载下一页
			if (!loading && lastitem > 0 && myAdapter != null
					&& lastitem == myAdapter.getCount() - 1) {
				loading = true;
				String url = TomoUtil.host_api + "900" + "&page=" + page
						+ "&num=" + num;
				TomoUtil.reqGet(cxt, url, new ReqOk(), new ReqErr());
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			lastitem = firstVisibleItem + visibleItemCount - 1;
			start = firstVisibleItem;
			end = firstVisibleItem + visibleItemCount;
			// 第一次进来
			if (isFirst && visibleItemCount > 0) {
				loadimgs();
				isFirst = false;
			}

		}

	}

	private class ReqOk implements Response.Listener<String> {
		@Override
		public void onResponse(String response) {
			// The flag is cleared before parsing, so a malformed reply still allows the next
			// request.
			loading = false;
			try {
				JSONArray arr = new JSONArray(response);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", obj.getString("id"));
					map.put("img", obj.getString("photo_small"));
					data.add(map);
				}
				myAdapter.notifyDataSetChanged();
				// Keeps the list at the row that triggered the load after the new rows are
				// appended.
				lv.setSelection(lastitem);
				page = page + 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class ReqErr implements Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
			// page is unchanged, so the next attempt asks for the same page again.
			loading = false;
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(cxt).inflate(
						R.layout.test_listview_item, null);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			String imgurl = data.get(position).get("img");
			// Tagging the view with its URL lets loadimgs and the download tasks find it later;
			// the blank image covers any picture left on a recycled row.
			viewHolder.imageView.setTag(imgurl);
			viewHolder.imageView.setImageResource(R.drawable.blank);
			showImage(imgurl, viewHolder.imageView);
			return convertView;
		}
	}

	private class ViewHolder {
		ImageView imageView;
	}

	void showImage(String imageUrl, ImageView imageView) {
		Bitmap bitmap = getBitmapFromMemoryCaches(imageUrl);
		if (bitmap == null) {
			imageView.setImageResource(R.drawable.blank);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	// 从缓存中获取图片
	Bitmap getBitmapFromMemoryCaches(String key) {
		return mMemoryCaches.get(key);
	}

	// 添加图片到缓存
	public void addBitmapToMemoryCaches(String key, Bitmap bitmap) {
		// 当缓存没有bitmap的时候才添加bitmap
		if (getBitmapFromMemoryCaches(key) == null) {
			mMemoryCaches.put(key, bitmap);
		}
	}

	void loadimgs() {
		// Indexes data with the range onScroll recorded, and starts a download only where the
		// cache has no bitmap.
		for (int i = start; i < end; i++) {
			Log.d(tag, "i:" + i);
			String url = data.get(i).get("img");
			Bitmap bitmap = getBitmapFromMemoryCaches(url);
			// 网络获取Bitmap
			if (bitmap == null) {
				ASyncDownloadImage task = new ASyncDownloadImage(url);
				mTasks.add(task);
				task.execute(url);
			} else {
				// 设置图片
				ImageView imageView = (ImageView) lv.findViewWithTag(url);
				imageView.setImageBitmap(bitmap);
			}
		}

	}

	/**
	 * Returns a bitmap scaled within 250 by 250 pixels, or null on any exception; the stream is
	 * closed in either case.
	 */
	Bitmap getBitmapFromUrl(String urlString) {
		Log.d(tag, "getBitmapFromUrl : " + urlString);
		Bitmap bitmap;
		InputStream is = null;
		try {
			URL url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			is = new BufferedInputStream(connection.getInputStream());
			bitmap = TomoUtil.BitmapSmall(cxt, is, max_scope, max_scope);
			connection.disconnect();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	class ASyncDownloadImage extends AsyncTask<String, Void, Bitmap> {
		private String url;

		public ASyncDownloadImage(String url) {
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// loadimgs passes the same URL as the constructor, so this reassignment keeps the
			// value unchanged.
			url = params[0];
			// 获取Bitmap
			Bitmap bitmap = getBitmapFromUrl(url);
			if (bitmap != null) {
				// 添加bitmap到缓存中去
				addBitmapToMemoryCaches(url, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// 通过Tag找到我们要对应的ImageView
			ImageView imageView = (ImageView) lv.findViewWithTag(url);
			if (imageView != null && bitmap != null) {
				imageView.setImageBitmap(bitmap);

			}
			mTasks.remove(this);
		}
	}

	void cancelAllTasks() {
		if (mTasks != null) {
			for (ASyncDownloadImage task : mTasks) {
				task.cancel(false);
			}
		}
	}
}
