/*
 * Shows one topic: a header with its title, description, expiry notice and banner image, then a
 * scrolling list of albums posted to it, each with avatar, counts, a large image and a strip of
 * thumbnails. onCreate sends two Volley requests, one for the topic info and one for the first
 * album page. Later pages are fetched on a plain thread when scrolling reaches the end, and the
 * fields page, hasmore and lastitem coordinate that paging. Avatars, large images and thumbnails
 * share one LruCache keyed by URL, and large images and thumbnails also use PNG files named by the
 * MD5 of the URL. Their downloads run on a three-thread pool and return to the main thread through
 * Handlers.
 */
package com.dalrara.topic.publish;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.loopj.android.image.SmartImageView;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.topic.bean.AlbumListItem;
import com.dalrara.util.AsynImageLoader;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TopicAlbumListActivity_bak extends BaseActivity{
	String tag = "[" +  TopicAlbumListActivity_bak.class.getName() + "]";
	Context cxt ;
	ListView lv_albums;
	TextView tv_title, tv_topic_title;
	TextView tv_topic_desc;
	TextView tv_expire;
	ImageView siv_topic_img ; 

	String url_albums = TomoUtil.host_api +"206&type=2";
	/**
	 * Album rows in display order; parseAlbumData only appends, so each page's albums follow the
	 * previous ones, and the adapter reads positions straight from this list.
	 */
	List<AlbumListItem> data = new ArrayList<AlbumListItem>();
	/**
	 * Holds "y" while more pages may exist; onScroll sets "n" while a page is in flight so it is
	 * asked once, and the server's answer or a failed request sets it again.
	 */
	String hasmore = "y";
	/** The last page of albums loaded; the first comes with onCreate. */
	int page = 1;
	/**
	 * Last visible list row as computed by onScroll, counting the header as row 0; it is also the
	 * row selected again after new albums are added.
	 */
	int lastitem = 0;
	
	/**
	 * Per album row, keyed "item" plus its position, the image views bound to that row; the large
	 * image and each thumbnail are added once, checked with contains.
	 */
	Map<String, List<ImageView>> map_item_ivs = new HashMap<String, List<ImageView>>(); 

	/**
	 * Width and height bound passed to TomoUtil.BitmapSmall for large images and thumbnails;
	 * avatars use 46 instead.
	 */
	final int img_max_size = 260;
	AsynImageLoader asynImageLoader = new AsynImageLoader();

	private ExecutorService executor;
	/**
	 * Memory cache from image URL to bitmap, sized in KiB; avatars, large images and thumbnails
	 * all go through it, so a URL already decoded is reused by any row or gallery.
	 */
	LruCache<String, Bitmap> mCache  ;
	
	LinearLayout topic_img_area;
	View head;
	AlbumAdapter albumAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_album_list);
		cxt = this;
		// Three worker threads run every avatar, large-image and thumbnail download; further tasks
		// wait in the pool's queue.
		executor = Executors.newFixedThreadPool(3);
		long maxMemory = Runtime.getRuntime().maxMemory();
		// The budget is one eighth of the heap limit in KiB, matching sizeOf: a 64 MiB limit is
		// 67108864 bytes, 65536 KiB, so 8192 KiB of bitmaps.
		int  maxSize = (int) (maxMemory/1024);
		int cacheSize = maxSize/8;
		mCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
					// Counts entries in KiB, the unit of cacheSize; a bitmap of 270400 bytes
					// counts as 264 after integer division.
					return bitmap.getByteCount()/1024;
			}
		};
		lv_albums  = (ListView) findViewById(R.id.lv_albums);
		head =  LayoutInflater.from(cxt).inflate(R.layout.topic_albumlist_header, null);
		// The header is added before setAdapter, which older Android versions require; it takes
		// row 0, so album i appears at list row i + 1.
		lv_albums.addHeaderView(head);
		
		albumAdapter = new AlbumAdapter();
		lv_albums . setAdapter(albumAdapter);
		// Paging is driven only by this listener, which calls getAlbums when the last album row
		// comes into view.
		lv_albums.setOnScrollListener(new OnScrollListener());
		topic_img_area= (LinearLayout) head.findViewById(R.id.topic_img_area);
		// Looked up in the activity layout rather than in the header, unlike the other header
		// views.
		tv_topic_title = (TextView) findViewById(R.id.topic_title);
		if(tv_topic_title ==null)
		{
		}
		tv_title = (TextView) head.findViewById(R.id.title);
		tv_topic_desc  = (TextView) head.findViewById(R.id.topic_desc);
		tv_expire = (TextView) head.findViewById(R.id.expire);
		siv_topic_img = (ImageView)head.findViewById(R.id.topic_img);

		String url = TomoUtil.host_api +"206&type=1";
		// The two requests answer independently and in either order; the first album page is
		// parsed without touching page, which already starts at 1.
		TomoUtil.reqGet(cxt, url,  new ReqOk_baseinfo(),  new ReqErr_baseinfo());
		TomoUtil.reqGet(cxt, url_albums,  new ReqOk_albums(),  new ReqErr_albums());
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may update the adapter; it receives the bodies of later pages from getAlbums.
	 */
	Handler handler_getalbums = new Handler()	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
				String rsp = (String) msg.obj;
				parseAlbumData(rsp); 
				// page then names the page just appended: starting from 1, the first scroll load
				// asks for page=2 and leaves page at 2.
				page++;
				albumAdapter.notifyDataSetChanged();
				// Scrolls back to the row that was last visible when the load began.
				lv_albums.setSelection(lastitem);
		}
	};
	
	/**
	 * Fetches one page of albums on a new thread with Apache HttpClient, outside the Volley queue,
	 * and hands a 200 body to handler_getalbums as message 2 for parsing on the main thread.
	 */
	void getAlbums(final String url)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet hg = new HttpGet(url);
					HttpResponse response = httpClient.execute(hg);
					// Only a 200 response is delivered. Other statuses and any exception drop the
					// request without a message, and let the page be asked again.
					if ( response.getStatusLine().getStatusCode() == 200) {
							String rsp = EntityUtils.toString(response.getEntity());
							Message msg  = handler_getalbums.obtainMessage(2);
							msg.obj = rsp;
							handler_getalbums.sendMessage(msg) ;
					} else {
						hasmore = "y";
					}
				} catch (Exception e) {
					e.printStackTrace();
					hasmore = "y";
				}
			}
		}).start();
	}

	/**
	 * Callback shape that receives a view together with the bitmap loaded for it.
	 */
	public interface onBitmapLoadedListener
	{
		public void displayImage(ImageView iv, Bitmap bitmap);
	}
	
	
	/**
	 * Fills the header from the type=1 response; a missing key throws JSONException, caught below,
	 * so views after the failing lookup stay unset.
	 */
	private class ReqOk_baseinfo implements Response.Listener<String> {
		@Override
		public void onResponse(String response) {
			 
			try {
				JSONObject obj = new JSONObject(response);
				tv_topic_title.setText(obj.getString("title"));
				tv_title.setText(obj.getString("title"));
				tv_topic_desc.setText( obj.getString("description"));
				// Only an expire value of "y" shows the notice, whose text reads "event ended";
				// otherwise tv_expire keeps its layout visibility.
				if("y".equals(obj.getString("expire"))) {

					tv_expire.setText("活动结束");
					tv_expire.setVisibility(View.VISIBLE);
				}
				
				if(obj.getString("img") !=null && !"".equals(obj.getString("img")) )
				{
					 RequestQueue mQueue = TomoUtil.queue(cxt);
					 // Volley delivers onResponse on the main thread; a max width and height of 0
					 // leave the decoded size unscaled, and RGB_565 is the decode format.
					 ImageRequest imageRequest = new ImageRequest(obj.getString("img"),
							 new Response.Listener<Bitmap>() {
						 @Override
						 public void onResponse(Bitmap response) {
							 WindowManager wm = (WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE);
							 int window_w = wm.getDefaultDisplay().getWidth();
							 int w = response.getWidth();
							 int h = response.getHeight();
							 int new_w = w;
							 int new_h = h;
							 // scale down to the window width, keeping the aspect ratio
							 if(w > window_w) {
								 new_w = window_w;
								 // Example: window 720 wide, image 1080 by 540, r is 0.6667, so
								 // the view becomes 720 by 360; narrower images keep their own
								 // size.
								 float r = (float )window_w / w;
								 new_h = (int) (h * r);
							 }
							 LinearLayout.LayoutParams imagebtn_params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							 imagebtn_params.height = DensityUtil.px2dip(cxt, new_h);
							 imagebtn_params.height = new_h;
							 imagebtn_params.width = DensityUtil.px2dip(cxt, new_w);
							 imagebtn_params.width = new_w;
							 // The same params, ending with the pixel sizes new_w and new_h, size
							 // both the image and its container, which is shown only after the
							 // bitmap is set.
							 siv_topic_img.setLayoutParams(imagebtn_params );
							 topic_img_area .setLayoutParams(imagebtn_params );
							 siv_topic_img.setImageBitmap(response);
							 topic_img_area.setVisibility(View.VISIBLE);
						 }
					 }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
						 @Override
						 public void onErrorResponse(VolleyError error) {
																	}
					 });
					 mQueue.add(imageRequest);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	private class ReqErr_baseinfo implements Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
		}
	}
	
	
	/**
	 * Handles only the first album page from onCreate; unlike handler_getalbums it leaves page at
	 * 1, which already names that page.
	 */
	private class ReqOk_albums implements Response.Listener<String> {
		@Override
		public void onResponse(String response) {
				parseAlbumData(response);
				albumAdapter.notifyDataSetChanged() ;
				// Selects the row onScroll last saw as the last visible one, 0 if no scroll has
				// been reported.
				lv_albums.setSelection(lastitem);
				
		}
	}
	
	private class ReqErr_albums implements Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
		}
	}
	
	/**
	 * Appends one page of albums to data, setting hasmore first so it reflects the page even if an
	 * item fails. A missing key in any item throws and ends the loop: items before it stay in
	 * data, the rest of the page is dropped and the exception is only printed.
	 */
	private void parseAlbumData(String response)
	{
		try {
			JSONObject obj = new JSONObject(response);
			hasmore = obj.getString("hasmore") ;
			JSONArray list = obj.getJSONArray("list");
			for(int i=0;i< list.length();i++)
			{
				JSONObject item = list.getJSONObject(i);
				AlbumListItem albumListItem = new AlbumListItem();
				albumListItem . setNick(item.getString("nick"));
				albumListItem . setHeadimg(item.getString("headimg"));
				albumListItem . setAddr(item.getString("addr"));
				albumListItem . setAward(item.getString("award"));
				albumListItem . setDate(item.getString("date"));
				albumListItem.setFollowed(item.getString("followed"));
				albumListItem . setDesc(item.getString("desc"));
				albumListItem . setComment_num(item.getString("comment_num"));
				albumListItem . setLike_num(item.getString("like_num"));
				albumListItem . setNolike_num(item.getString("nolike_num"));
				
				// Each image is a map with keys "id" and "img"; the adapters read only "img".
				List<Map<String, String>>  imglist = new ArrayList<Map<String, String>>();
				JSONArray imgs = item.getJSONArray("imglist");
				for(int j=0; j < imgs.length(); j++)
				{
					JSONObject imgitem = imgs.getJSONObject(j);
					Map<String, String>  img = new HashMap<String, String>();
					img.put("id", imgitem .getString("id"));
					img.put("img", imgitem .getString("img"));
					imglist.add(img);
				}
				albumListItem . setImgs(imglist);
				data.add(albumListItem);
			}
		} catch (Exception e) { 
			e.printStackTrace();
		} 
	}
	
	/**
	 * Binds one album per list row from data; getItem and getItemId carry no data, so positions
	 * index data directly.
	 */
	private class AlbumAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			return  data.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup viewGroup) {
			 
			 
			// A recycled row keeps its old content, so every view below is looked up and every
			// field set again to overwrite the previous album.
			if(convertView == null)
			{
				convertView = LayoutInflater.from(cxt).inflate(R.layout.topic_albumlist_item, null);
			}
			final AlbumListItem album = data.get(position);
			final SmartImageView siv_headimg = (SmartImageView) convertView.findViewById(R.id.headimg);
			TextView tv_nick = (TextView) convertView.findViewById(R.id.nick);
			TextView tv_award = (TextView) convertView.findViewById(R.id.award);
			TextView tv_date = (TextView) convertView.findViewById(R.id.date);
			TextView tv_addr = (TextView) convertView.findViewById(R.id.addr);
			TextView tv_desc = (TextView) convertView.findViewById(R.id.topic_desc);
			TextView tv_comment_num = (TextView) convertView.findViewById(R.id.comment_num);
			TextView tv_like_num= (TextView) convertView.findViewById(R.id.like_num);
			TextView tv_nolike_num = (TextView) convertView.findViewById(R.id.nolike_num);
			
			tv_nick.setText( album.getNick());
			tv_award.setText("赏金 ￥" + album.getAward());
			tv_date.setText( album.getDate());
			tv_addr.setText( album.getAddr());
			tv_desc.setText( album.getDesc());
			tv_comment_num .setText(album.getComment_num());
			tv_like_num.setText(album.getLike_num());
			tv_nolike_num.setText(album.getNolike_num());
			
			// headimg must not be null, since LruCache throws on a null key.
			final String headimgurl = album.getHeadimg();
			// The row shows what its views are tagged with: a download for the row's earlier album
			// is only cached.
			siv_headimg.setTag(headimgurl);
			if( mCache.get(headimgurl) != null ) {
				siv_headimg.setImageBitmap(mCache.get(headimgurl));
			}
			else {
				// getView runs on the main thread, so this Handler and the ones below deliver
				// there; each captures the URL and view of this bind only.
				final Handler mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						switch (msg.what) {
						case 1:
	                    	Bitmap bitmap = (Bitmap) msg.obj;
	                    	// Cached even if the row now shows another album, so a later bind of
	                    	// this avatar finds it in memory.
	                    	mCache.put(headimgurl, bitmap);
   	  						if (headimgurl.equals(siv_headimg.getTag()))
   	  						siv_headimg.setImageBitmap(mCache.get(headimgurl ));
						}
					}
				};
				executor.execute(new Runnable(){
					@Override
					public void run() {
						try {
							// The avatar is reduced to 46 by 46 and given rounded corners before
							// caching, so the cache holds it already shaped.
							byte[] data = TomoUtil.getImageFromUrl(headimgurl);
							Bitmap bitmap = TomoUtil.BitmapSmall(cxt,data , 46, 46);
							Bitmap bitmap_r = TomoUtil.toRoundCorner(bitmap);
							Message msg = mHandler.obtainMessage(1);
							msg.obj = bitmap_r;
							mHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			
			final List<Map<String, String>> imgs = album . getImgs();
			
			
			final ImageView bigimg = (ImageView) convertView.findViewById(R.id.bigimg);
			// Only the first image of an album appears as the large image; an album without images
			// has none to load.
			final String imguri = imgs.isEmpty() ? "" : imgs.get(0).get("img");
			// Tagged before the lookup, so a download started for an earlier album on this
			// recycled row is cached but not shown here.
			bigimg.setTag(imguri);
			// Lookup order is memory, then a PNG named by the URL's MD5 under the storage path,
			// then the network; a network result is cached, shown if still tagged, and written to
			// that file.
			String imgname = TomoUtil.MD5(imguri);
			if(mCache.get(imguri) != null )
			{
				bigimg.setImageBitmap(mCache.get(imguri));
			}else {
				final  String imgp = TomoUtil.getStoragePath() + imgname + ".png";
				File imgfile = new File(imgp);
				if(imgfile.exists()){
					// A file hit is decoded within img_max_size and cached, so the file is read
					// again only after the entry leaves memory.
					mCache.put(imguri, TomoUtil.BitmapSmall(cxt, imgp, img_max_size, img_max_size));
					bigimg.setImageBitmap(mCache.get(imguri));						
				}else {
					final Handler mHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							switch (msg.what) {
							case 1:
		                    	Bitmap bitmap = (Bitmap) msg.obj;
		                    	mCache.put(imguri, bitmap);
	   	  						if (imguri.equals(bigimg.getTag()))
	   	  						bigimg.setImageBitmap(mCache.get(imguri ));
	   	  						// Saved even when the row no longer shows this image, so the next
	   	  						// bind finds the file.
	   	  						TomoUtil .saveBitmap(imgp, bitmap);								
							}
						}
					};
					executor.execute(new Runnable(){
						@Override
						public void run() {
							try {
								byte[] data = TomoUtil.getImageFromUrl(imguri);
								Bitmap bitmap = TomoUtil.BitmapSmall(cxt,data , img_max_size, img_max_size);
								Message msg = mHandler.obtainMessage(1);
								msg.obj = bitmap;
								mHandler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			
			}
			// Registers the large image under this row's position; a view recycled to another
			// position is added under that key as well.
			List<ImageView> ls_iv = map_item_ivs.get("item" + position);
			if(ls_iv == null) {
				ls_iv = new ArrayList<ImageView>();
				map_item_ivs.put("item" + position , ls_iv);				
			}
			if(! ls_iv.contains(bigimg))
				ls_iv.add(bigimg);
			
			GridView gallery = (GridView) convertView.findViewById(R.id.gallery);
			// One column per image keeps all thumbnails in a single row; a new GalleryAdapter is
			// set on each bind because the images differ per album.
			gallery . setNumColumns(imgs.size());
			gallery.setAdapter(new GalleryAdapter(imgs, position));
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
					final String imguri = imgs.get(position).get("img");
					// Retagging lets the click win: a pending download for the previous large
					// image is cached but not shown.
					bigimg.setTag(imguri);
					String imgname = TomoUtil.MD5(imguri);
					final  String imgp = TomoUtil.getStoragePath() + imgname + ".png";	
					if( mCache.get(imguri) != null )
		
					{
						bigimg.setImageBitmap(mCache.get(imguri));						
					}
					else
					{
						File imgfile = new File(imgp);
						if(imgfile.exists())
						{
							mCache.put(imguri, TomoUtil.BitmapSmall(cxt, imgp, img_max_size, img_max_size));
							bigimg.setImageBitmap(mCache.get(imguri));						
						}
						else {
							final Handler mHandler = new Handler() {
								@Override
								public void handleMessage(Message msg) {
									super.handleMessage(msg);
									switch (msg.what) {
									case 1:
				                    	Bitmap bitmap = (Bitmap) msg.obj;
				                    	mCache.put(imguri, bitmap);
			   	  						if (imguri.equals(bigimg.getTag()))
			   	  						bigimg.setImageBitmap(mCache.get(imguri ));
			   	  						TomoUtil .saveBitmap(imgp, bitmap);								
									}
								}
							};
							executor.execute(new Runnable(){
								@Override
								public void run() {
									try {
										byte[] data = TomoUtil.getImageFromUrl(imguri);
										Bitmap bitmap = TomoUtil.BitmapSmall(cxt,data , img_max_size, img_max_size);
										Message msg = mHandler.obtainMessage(1);
										msg.obj = bitmap;
										mHandler.sendMessage(msg);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							
						}
						
						 
					}
				}
			});

			SmartImageView siv_icon_follow = (SmartImageView)convertView.findViewById(R.id.icon_follow);
			TextView tv_follow = (TextView)convertView.findViewById(R.id.followed);
			// Only "y" counts as followed; the two labels read "followed" and "follow".
			if("y".equals(album.getFollowed()) ){
				siv_icon_follow .setImageResource(R.drawable.icon_follow_now);
				tv_follow .setText("已关注");
			}else {
				siv_icon_follow .setImageResource(R.drawable.icon_follow_add);
				tv_follow .setText("关注");
			}
			return convertView;
		}
	}
	
	/**
	 * Serves the thumbnails of one album; item_pos is its list row position, used as the
	 * map_item_ivs key.
	 */
	private class GalleryAdapter  extends BaseAdapter{
		List<Map<String, String>>  imgs;
		int item_pos ;
		public GalleryAdapter(List<Map<String, String>>  imgs ,int pos) {
			 this. imgs= imgs;
			 item_pos = pos;
		}
		
		@Override
		public int getCount() {
			return  imgs.size();
		}

		@Override
		public Object getItem(int i) {
			 
			return null;
		}

		@Override
		public long getItemId(int i) {
			 
			return 0;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			// A new ImageView per call, ignoring the recycled view, so the download Handler below
			// sets only the view it was made for and needs no tag check.
			final ImageView iv = new ImageView(cxt);
			final String imguri = imgs.get(i).get("img");
			final  String imgname = TomoUtil.MD5(imguri);
			final  String imgp = TomoUtil.getStoragePath() + imgname + ".png";
			File imgfile = new File(imgp);
				// Same memory, file, network order as the large image with the same MD5-named
				// file, so a thumbnail and a large image of one URL share the cache entry and
				// file.
				if( mCache.get(imguri) != null )
				{
					iv.setImageBitmap(mCache.get(imguri));
				}
				else
				{
					if(imgfile.exists()){
						mCache.put(imguri, TomoUtil.BitmapSmall(cxt, imgp, img_max_size, img_max_size)); iv.setImageBitmap(mCache.get(imguri));
					}else {
						final Handler mHandler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
								switch (msg.what) {
								case 1:
			                    	Bitmap bitmap = (Bitmap) msg.obj;
			                    	mCache.put(imguri, bitmap);
		   	  						iv.setImageBitmap(mCache.get(imguri ));
		   	  				        TomoUtil . saveBitmap(imgp, bitmap);
								}
							}
						};
						executor.execute(new Runnable(){
							@Override
							public void run() {
								try {
									byte[] data = TomoUtil.getImageFromUrl(imguri);
									Bitmap bitmap = TomoUtil.BitmapSmall(cxt,data , img_max_size, img_max_size);
									Message msg = mHandler.obtainMessage(1);
									msg.obj = bitmap;
									mHandler.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} 
				}
						
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
			// A 76 dp square cell, with 6 dp of right padding as the gap; dip2px converts both to
			// pixels.
			layoutParams.width = DensityUtil.dip2px(76);
			layoutParams.height = DensityUtil.dip2px(76);
			iv.setPadding(0, 0, DensityUtil.dip2px(6), 0);
			iv.setLayoutParams(layoutParams);
			
			List<ImageView> ls_iv = map_item_ivs.get("item" + item_pos);
			if(ls_iv == null) {
				ls_iv = new ArrayList<ImageView>();
				map_item_ivs.put("item" + item_pos , ls_iv);				
			}
			if(! ls_iv.contains(iv))
				ls_iv.add(iv);
			
			return iv;
		}
	}

	private class OnScrollListener implements AbsListView.OnScrollListener
	{
		@Override
		public void onScrollStateChanged(AbsListView absListView, int i) {

		}

		@Override
		public void onScroll(AbsListView absListView, int first, int visibleCount, int total) {
			// With the header at row 0 and 10 albums, rows run 0 to 10; lastitem > 0 below skips
			// the state where only the header, or nothing, is visible.
			lastitem = first +visibleCount -1;
			// load more albums once the last item becomes visible
			if(lastitem > 0 && albumAdapter !=null){
				// getCount excludes the header, so with 10 albums lastitem == 9 holds when row 9,
				// the ninth album, is the last visible row.
				if(  lastitem == albumAdapter.getCount() -1 && "y".equals(hasmore))
				{
					// Each response is appended to data by parseAlbumData, which sets hasmore
					// again; until then no other page is asked.
					hasmore = "n";
					// Example: page is 1, so page=2 is requested, and handler_getalbums raises
					// page to 2 once that page is parsed.
					getAlbums(url_albums + "&page=" + (page + 1));
				}
			}
		}
	}
	
	
}
