/*
 * Binds one MyCircleItem to a row of the mycircle_item layout. CommonAdapter inflates the row and
 * calls convert with its ViewHolder. convert then fills the two images through BitmapUtilsHelper
 * and sets five texts straight from the item's getters.
 */
package com.dalrara.topic.mycenter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrara.topic.R;
import com.dalrara.topic.adapter.CommonAdapter;
import com.dalrara.topic.adapter.ViewHolder;
import com.dalrara.util.BitmapUtilsHelper;

import java.util.List;

/**
 * The rows of my circle: the author's head image, the album's picture, title, date, award, likes
 * and comments.
 */
public class MyCircleListAdapter extends CommonAdapter<MyCircleItem> {

	public MyCircleListAdapter(Context context, List<MyCircleItem> items) {
		// Every row uses the one mycircle_item layout, and the given list is handed to
		// CommonAdapter as the data.
		super(context, items, R.layout.mycircle_item);
	}

	@Override
	public void convert(ViewHolder helper, MyCircleItem item) {
		// The head image goes through the three-argument display with false, while the album
		// picture goes through the two-argument one.
		BitmapUtilsHelper.display(helper.<ImageView>getView(R.id.headimg), item.getHeadimg(), false);
		BitmapUtilsHelper.display(helper.<ImageView>getView(R.id.album_img), item.getAlbum_img());
		helper.<TextView>getView(R.id.album_title).setText(item.getAlbum_title());
		helper.<TextView>getView(R.id.album_date).setText(item.getAlbum_date());
		helper.<TextView>getView(R.id.award).setText(item.getAward());
		helper.<TextView>getView(R.id.like_num).setText(item.getLike_num());
		helper.<TextView>getView(R.id.comment_num).setText(item.getComment_num());
	}
}
