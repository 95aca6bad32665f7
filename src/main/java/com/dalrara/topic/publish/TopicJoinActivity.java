/*
 * Lets the user pick up to num_limit gallery photos, or take one with the camera, and hands the
 * chosen paths to TopicJoinPostActivity along with the topic id and title. findImgs reads JPEG and
 * PNG rows from MediaStore, newest first, into a per-folder map and an "all" list, each with a
 * flag array; index 0 of every list is an empty placeholder for the camera cell. The grid shows
 * the current folder through the imgs and isChice fields, which the popup folder menu swaps by key
 * position. changeChoiceState keeps the flags, the count and imgs_seled in step, and done sends
 * the result onward, also right after a successful capture.
 */
package com.dalrara.topic.publish;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TopicJoinActivity extends BaseActivity {
	/**
	 * Upper bound that changeChoiceState checks num_choiced against; also shown in the counter
	 * text, e.g. "2/6".
	 */
	public static int num_limit = 6;// 最大选择图片数限制
	
	private ListView list;
	private ImageView down;
	private PopupWindow pop;
	private MyAdapter adapter;

	BitmapUtils bitmapUtils;
	Context cxt;
	String topic_id,topic_title;
	GridView gridView;
	Uri imageUri;
	GridAdapter gridAdapter;
	/**
	 * Flags of the folder now shown; index i matches imgs index i, and index 0 (the camera cell)
	 * is never set.
	 */
	boolean[] isChice;

	List<String> imgs = new ArrayList<String>();

	/**
	 * Maps a folder path, or "all", to its photo list, and every list starts with the "" camera
	 * placeholder.
	 */
	Map<String, List<String>> root_imgs = new HashMap<String, List<String>>();
	/**
	 * Uses the same keys as root_imgs, each mapped to the flag array for that folder's list.
	 */
	Map<String, boolean[]> root_checked = new HashMap<String, boolean[]>();

	/**
	 * Absolute path of the file the camera was told to write; empty when there is no capture to
	 * send.
	 */
	String cameraImagePath = "";
	/**
	 * Number of picked photos across all folders, counted once per photo because check marks it in
	 * every list.
	 */
	int num_choiced = 0;
	TextView txt_seled_num;
	/**
	 * Index of the folder now shown, in key order.
	 */
	private int list_item;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_join);

		bitmapUtils = new BitmapUtils(this);
		cxt = this;

		// Camera placeholder at index 0, added before findImgs appends paths, so grid position 0
		// is never a photo.
		imgs.add("");

		Intent intent = getIntent();
		topic_id = intent.getStringExtra("topic_id");
		topic_title = intent.getStringExtra("topic_title");
		
		// Must run before the next two lines, which read the "all" entries it creates.
		findImgs();

		imgs = root_imgs.get("all");
		isChice = root_checked.get("all");
		
		// Works out the position of "all" in key order, because the folder menu indexes the maps
		// through keySet().toArray().
		Iterator<String> it = root_checked.keySet().iterator();
		while(it.hasNext()){
			if("all".equals(it.next())){
				break;
			}
			list_item ++;
		}

		txt_seled_num = (TextView) findViewById(R.id.txt_seled_num);

		gridView = (GridView) findViewById(R.id.gridview);
		gridAdapter = new GridAdapter();
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Position 0 is the camera cell: launch the capture intent writing into a freshly
				// named file.
				if (pos == 0) {
					Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
					File photo = getOutputMediaFile(MEDIA_TYPE_IMAGE);
					if (photo == null) { // no picture folder to take the photo into
						Toast.makeText(context, "无法保存照片", Toast.LENGTH_SHORT).show();
						return;
					}
					imageUri = Uri.fromFile(photo);
					getImageByCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
					// The camera writes the full image to this file, whose path getOutputMediaFile
					// has already stored in cameraImagePath.
					getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					getImageByCamera.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 1024); // 1MB ;
					startActivityForResult(getImageByCamera, REQUEST_CODE_CAPTURE_CAMEIA);

				} else {
					ImageView checked = (ImageView)view.findViewById(R.id.photo2);
					// The tick view is passed in so changeChoiceState can update it without
					// redrawing the grid.
					gridAdapter.changeChoiceState(pos,checked);
				}
				txt_seled_num.setText(num_choiced + "/" + num_limit);
			}
		});

		initMenu();
	}

	/**
	 * Skips files that are missing, not regular, or 10 KB or smaller; for example a 12 KB photo in
	 * DCIM goes into imgs and into the DCIM list as ["", path].
	 */
	void findImgs() {
		Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver mContentResolver = this.getContentResolver();
		// Matches either MIME type and sorts by modification date descending, so every list comes
		// out newest first.
		Cursor mCursor = mContentResolver.query(mImageUri, null, MediaStore.Images.Media.MIME_TYPE + "=? or "
				+ MediaStore.Images.Media.MIME_TYPE + "=?", new String[] { "image/jpeg", "image/png" }, MediaStore.Images.Media.DATE_MODIFIED
				+ " DESC");

		while (mCursor.moveToNext()) {
			int columnIndex = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
			String path = mCursor.getString(columnIndex);

			File img = new File(path);
			if (!img.isFile() || !img.exists() || img.length() <= 10 * 1024) {// 只收集大于10K的图片
				continue;
			}

			imgs.add(path);
			Log.d(tag, path);

			// Photos are grouped by their parent directory.
			String parent_dir = img.getParent();
			if (root_imgs.containsKey(parent_dir)) {
				List<String> list = root_imgs.get(parent_dir);
				list.add(path);
			} else {
				List<String> list = new ArrayList<String>();
				// Each flag array is sized by the total cursor row count rather than by the
				// folder's own size, plus the camera cell at index 0.
				boolean[] flags = new boolean[mCursor.getCount() + 1];
				// Placeholder so folder lists line up with grid positions the same way as "all".
				list.add("");
				list.add(path);
				root_imgs.put(parent_dir, list);
				root_checked.put(parent_dir, flags);
			}

		}
		root_imgs.put("all", imgs);
		// Sized getCount() + 1 to cover every row plus the camera cell; rows skipped by the size
		// filter leave spare trailing flags.
		root_checked.put("all", new boolean[mCursor.getCount() + 1]);
		if (mCursor != null) {
			mCursor.close();
		}
	}

	/**
	 * Builds the folder menu: a ListView of root_imgs keys inside a PopupWindow opened from the
	 * down arrow.
	 */
	private void initMenu() {
		down = (ImageView) findViewById(R.id.down);
		list = new ListView(getApplicationContext());
		down.setClickable(true);

		adapter = new MyAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pop.dismiss();
				// The position of the folder now shown.
				list_item = position;
				// The position indexes keySet order, the same order MyAdapter uses to label the
				// rows.
				imgs = root_imgs.get(root_imgs.keySet().toArray()[position]);
				isChice = root_checked.get(root_checked.keySet().toArray()[position]);
				Log.e("chenyu", ""+imgs.size()+isChice);
				// Only the shown list and flags change; imgs_seled and num_choiced keep the picks
				// made in other folders.
				gridAdapter.notifyDataSetChanged();
			}
		});
		down.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is created on the first tap and reused afterwards.
				if (pop == null) {
					pop = new PopupWindow(getApplicationContext());
					pop.setWidth(DensityUtil.dip2px(150));
					pop.setHeight(DensityUtil.dip2px(300));
					pop.setContentView(list);
					pop.setOutsideTouchable(true);
					pop.setFocusable(true);
				}
				int location[] = new int[2];
				v.getLocationOnScreen(location);
				pop.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1] - pop.getHeight());// -- 将popWindow显示在 button之上.
			}
		});
	}

	// 拍照相关
	final int MEDIA_TYPE_IMAGE = 1;
	final int MEDIA_TYPE_VIDEO = 2;
	final int REQUEST_CODE_CAPTURE_CAMEIA = 6999; // 拍照参数

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful capture goes straight to the posting screen with the photo path.
		if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA && resultCode == RESULT_OK) {
			done (gridView);
		} else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA) {
			// A cancelled capture wrote no photo to hand over.
			cameraImagePath = "";
		}
	}

	/**
	 * Builds a path under Pictures/MyCameraApp named IMG_<yyyyMMdd_HHmmss>.jpg or VID_<...>.mp4,
	 * creating the folder if needed; returns null if the folder can't be made or the type is
	 * unknown.
	 */
	private File getOutputMediaFile(int type) {
		File mediaFile = null;
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
		} else if (type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
		} else {
			return null;
		}
		Log.d("getOutputMediaFile", mediaFile.getAbsolutePath());
		// Stored now because onActivityResult does not read a path from the result intent.
		cameraImagePath = mediaFile.getAbsolutePath();
		return mediaFile;
	}
	
	/**
	 * Needs a picked photo or a captured path, else shows a toast; picks go as the "imgs" array
	 * and the capture as "imgpath", each only when present.
	 */
	public void done(View view) {
		if(TomoUtil.isBlank(cameraImagePath) && imgs_seled.size() == 0){
			Toast.makeText(context, "请选择照片或拍照", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(cxt,TopicJoinPostActivity.class);
			intent.putExtra("topic_id", topic_id);
			intent.putExtra("topic_title", topic_title);
			if(imgs_seled.size()>0)
				intent.putExtra("imgs", imgs_seled.toArray(new String[imgs_seled.size()]));
			if(!TomoUtil.isBlank(cameraImagePath)){
				intent.putExtra("imgpath", cameraImagePath);
				// Cleared so a later call does not send the same capture again.
				cameraImagePath = "";
			}
			startActivity(intent);
		}
	}

	/**
	 * Opens the picture library screen for the same topic.
	 */
	public void goMyPiclib(View view){
		Intent intent = new Intent(cxt,TopicJoinPiclibActivity.class);
		intent.putExtra("topic_id", topic_id);
		intent.putExtra("topic_title", topic_title);
		startActivity(intent);
	}
	
	class ViewHolder {
		ImageView iv, ischeck;
	}

	/**
	 * Folder menu rows, one per root_imgs key, each labelled with the last path segment of its
	 * key.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return root_imgs.size();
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
		public View getView(final int position, View convertView, ViewGroup view) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(getApplicationContext(), R.layout.table, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.content = (TextView) convertView.findViewById(R.id.path);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			File dir = new File((String) root_imgs.keySet().toArray()[position]);
			holder.content.setText(dir.getName());
			return convertView;
		}

		class ViewHolder {
			TextView content;
			ImageView icon, checked;
		}
	}	
	
	ArrayList<String> imgs_seled = new ArrayList<String>();//已选图片
	
	/**
	 * Grid over the current imgs: position 0 draws the camera background with no tick, other cells
	 * load the image through BitmapUtils and show the tick.
	 */
	class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return imgs.size();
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
		public View getView(final int position, View convertView, ViewGroup viewgroup) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(cxt).inflate(R.layout.grid_item_layout, null);
				viewHolder = new ViewHolder();
				viewHolder.iv = (ImageView) convertView.findViewById(R.id.photo);
				viewHolder.ischeck = (ImageView) convertView.findViewById(R.id.photo2);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			if(position == 0){
				viewHolder.iv.setImageResource(R.drawable.xiangjibeijing);
				viewHolder.ischeck.setVisibility(View.GONE);
			}else{
				String path = imgs.get(position);
				viewHolder.iv.setTag(path);
				bitmapUtils.display(viewHolder.iv, path);
				viewHolder.ischeck.setVisibility(View.VISIBLE);
				if(isChice!=null)
				viewHolder.ischeck.setEnabled(isChice[position]);
			}
			return convertView;
		}
		
		/**
		 * Unchecking clears the flags everywhere, lowers the count and removes the path from
		 * imgs_seled; checking works only below num_limit, so with 6 picked a seventh tap just
		 * shows the toast.
		 */
		public void changeChoiceState(int pos,ImageView imageView){
			if(isChice[pos]){//去取消选中状态
				isChice[pos] = false;
				check(imgs.get(pos), false);
				num_choiced--;
				imageView.setEnabled(false);
				Log.e("chenyu remove", imgs.get(pos));
				int index = imgs_seled.indexOf(imgs.get(pos));
				imgs_seled.remove(index);
			}else{
				if(num_choiced < num_limit){
					isChice[pos] = true;
					check(imgs.get(pos), true);
					num_choiced++;
					imageView.setEnabled(true);
					imgs_seled.add(imgs.get(pos));
					Log.e("chenyu add", imgs.get(pos));
				}else{
					Toast.makeText(getApplicationContext(), "最多选择"+num_limit+"张照片", Toast.LENGTH_SHORT).show();
				}
			}
		}

		/** Marks the photo in every view that lists it (its folder and "all"), so it is picked once. */
		void check(String path, boolean checked) {
			for (String dir : root_imgs.keySet()) {
				int i = root_imgs.get(dir).indexOf(path);
				// i > 0 skips both the placeholder at 0 and lists that lack the path (-1).
				if (i > 0) {
					root_checked.get(dir)[i] = checked;
				}
			}
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
