/*
 * Shows a grid of album images in fixed 150-by-150 cropped cells, each of which can carry a check
 * mark. Each item is a map whose "img" URL is downloaded through the shared Volley queue, and the
 * bitmap is kept in the same map under "imgobj" so later getView calls draw from it. Check state
 * is a boolean array indexed by position; choiceState flips it, keeps the caller's id list in
 * step, and triggers a redraw.
 */
package com.dalrara.topic.mycenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.dalrara.topic.R;
import com.dalrara.util.TomoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyAlbumsGridviewAdapter extends BaseAdapter {

	private final Context mContext;
	ArrayList<Map<String, Object>> datas;
	/**
	 * The caller's list of selected ids. choiceState adds to it and removes from it in place, so
	 * the caller sees every change.
	 */
	List<String> seled;

	public MyAlbumsGridviewAdapter(Context context,
			ArrayList<Map<String, Object>> albums, List<String> seled) {

		this.mContext = context;
		this.datas = albums;
		this.seled = seled;

		// Every position starts unchecked, whatever ids seled already holds. The array is sized
		// once, from the size datas has at construction.
		isChice = new boolean[datas.size()];
		for (int i = 0; i < datas.size(); i++) {
			isChice[i] = false;

		}
	}

	@Override
	public Object getItem(int i) {
		return datas.get(i);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	/**
	 * Check flag per position, using the same index as datas.
	 */
	private boolean[] isChice;

	// create a new ImageView for each item referenced by the Adapter
	@Override
	public View getView(final int i, View convertView, ViewGroup parent) {
		ImageView imageView = null;
		if (convertView == null) {
			// if it's not recycled, initialize some attributes
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(150, 150));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(8, 8, 8, 8);
		} else {
			imageView = (ImageView) convertView;
		}
		// The position the view shows now: a download that ends after the view was reused for
		// another position only fills the cache.
		imageView.setTag(i);

		final Map<String, Object> item = datas.get(i);

		// No cached bitmap yet, so download it. Width and height limits of 0 ask Volley for the
		// full-size image, decoded as RGB_565.
		if (item.get("imgobj") == null) {

			String img_url = (String) item.get("img");

			Log.d("grid", img_url);

			RequestQueue queue = TomoUtil.queue(imageView.getContext());

			final ImageView view = imageView;
			ImageRequest imageRequest = new ImageRequest(img_url,
					new Response.Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap response) {
							// Cached even when the view has moved on, so the next getView for this
							// position skips the network.
							datas.get(i).put("imgobj", response);
							if (!Integer.valueOf(i).equals(view.getTag())) {
								return;
							}
							view.setImageBitmap(response);
							if (isChice[i]) {
								Bitmap bitmapCheck = BitmapFactory
										.decodeResource(
												mContext.getResources(),
												R.drawable.checked);
								Drawable[] array = new Drawable[2];
								array[0] = new BitmapDrawable(response);
								array[1] = new BitmapDrawable(bitmapCheck);
								LayerDrawable la = new LayerDrawable(array);
								la.setLayerInset(0, 0, 0, 0, 0);
								// Insets are left, top, right, bottom. The photo layer fills the
								// view, while the check mark is drawn inside the bounds left after
								// insetting 140 from the top and 210 from the right.
								la.setLayerInset(1, 0, 140, 210, 0);
								view.setImageDrawable(la);
							} else {

								Drawable[] array = new Drawable[1];
								array[0] = new BitmapDrawable(response);
								LayerDrawable la = new LayerDrawable(array);
								la.setLayerInset(0, 0, 0, 0, 0);
								view.setImageDrawable(la);

							}

						}
					}, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
						// A failed download caches nothing, so the next getView for this position
						// tries again.
						@Override
						public void onErrorResponse(VolleyError error) {

						}
					});

			queue.add(imageRequest);
		} else {
			Bitmap response = (Bitmap) item.get("imgobj");
			if (isChice[i]) {
				Bitmap bitmapCheck = BitmapFactory.decodeResource(
						mContext.getResources(), R.drawable.checked);
				Drawable[] array = new Drawable[2];
				array[0] = new BitmapDrawable(response);
				array[1] = new BitmapDrawable(bitmapCheck);
				LayerDrawable la = new LayerDrawable(array);
				la.setLayerInset(0, 0, 0, 0, 0);
				la.setLayerInset(1, 0, 140, 210, 0);
				imageView.setImageDrawable(la);
			} else {

				Drawable[] array = new Drawable[1];
				array[0] = new BitmapDrawable(response);
				LayerDrawable la = new LayerDrawable(array);
				la.setLayerInset(0, 0, 0, 0, 0);
				imageView.setImageDrawable(la);

			}

		}

		return imageView;
	}

	/**
	 * Flips the check for one position, then mirrors it in seled by id. For example, if position 3
	 * holds id "a", a first call checks it and adds "a", and a second call unchecks it and removes
	 * "a". The contains tests keep an id from being added twice.
	 */
	public void choiceState(int position) {
		isChice[position] = !isChice[position];
		String id = (String) datas.get(position).get("id");
		Log.d("choiceState", "pos:" + position + ",id:" + id);
		
		
		if (seled.contains(id) && isChice[position] == false) {
			Log.d("seled.remove", id);
			seled.remove(id);
		}

		if (!seled.contains(id) && isChice[position] == true) {
			Log.d("seled.add", id);
			seled.add(id);
		}

		MyAlbumsGridviewAdapter.this.notifyDataSetChanged();
	}

	/**
	 * Builds the list from the check array rather than from seled, in position order. Returns an
	 * empty list when nothing is checked.
	 */
	public List<String> getSelectedID() {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < isChice.length; i++) {
			if (isChice[i]) {

				String id = (String) datas.get(i).get("id");

				Log.d("getSelectedID", i + "," + id);
				ids.add(id);
			}
		}
		return ids;
	}

}
