package com.dalrara.topic.mycenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrara.topic.R;
import com.dalrara.util.BitmapUtilsHelper;

import java.util.List;

/**
 * The rows of my circle: the author's head image, the album's picture, title, date, award, likes
 * and comments.
 */
public class MyCircleListAdapter extends BaseAdapter {
	private final Context context;
	private final List<MyCircleItem> items;

	public MyCircleListAdapter(Context context, List<MyCircleItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.mycircle_item, parent, false);
		}
		MyCircleItem item = items.get(position);
		BitmapUtilsHelper.display((ImageView) convertView.findViewById(R.id.headimg), item.getHeadimg(), false);
		BitmapUtilsHelper.display((ImageView) convertView.findViewById(R.id.album_img), item.getAlbum_img());
		((TextView) convertView.findViewById(R.id.album_title)).setText(item.getAlbum_title());
		((TextView) convertView.findViewById(R.id.album_date)).setText(item.getAlbum_date());
		((TextView) convertView.findViewById(R.id.award)).setText(item.getAward());
		((TextView) convertView.findViewById(R.id.like_num)).setText(item.getLike_num());
		((TextView) convertView.findViewById(R.id.comment_num)).setText(item.getComment_num());
		return convertView;
	}
}
