/*
 * Keeps one shared queue of photo uploads, restoring unfinished ones from a local SQLite table
 * through xUtils DbUtils on first use. It runs at most maxUpNum uploads at once through
 * UpHelper.upFile2ALiBaBa, and holds each running upload's TaskHandler in callbackMap. onSucess
 * posts a finished image's key to the app server with Volley, and PostOk or PostErr handles the
 * reply. A confirmed reply removes the bean from both collections and calls startUpAll so the next
 * waiting bean starts; any other reply marks it ERROR and frees its slot. save must be called for
 * unfinished beans to survive a restart.
 */
package com.dalrara.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alibaba.sdk.android.oss.storage.TaskHandler;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.dalrara.topic.activity11.UpListActivity;
import com.dalrara.topic.application.TomoApp;
import com.dalrara.topic.bean.UpPhotoBean;
import com.dalrara.topic.service.UpImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UpPhotoManager {
	/**
	 * Created lazily by getInstance.
	 */
	private static UpPhotoManager instance;
	private Context context;
	private final List<UpPhotoBean> UpInfoList;
	/**
	 * Holds only running uploads: a bean is put here when its upload starts and removed when it is
	 * stopped or its server reply arrives, so its size is the count checked against maxUpNum.
	 */
	private final ConcurrentHashMap<UpPhotoBean, TaskHandler> callbackMap;
	private static int maxUpNum = 3;
	private static boolean compress = true;
	/**
	 * Only handed out by getMvKeys; this class never adds to it.
	 */
	private static List<String> MvKeys = new ArrayList<String>();
	private static final DbUtils dbUtils = DbUtils.create(TomoApp.getmContext());
	/**
	 * Set true on each confirmed reply and never reset here.
	 */
	public static boolean isRe = false;
	private UpPhotoManagerListener upPhotoManagerListener;

	private UpPhotoManager() {
		context = TomoApp.getmContext();
		// Upload threads ask whether a bean is here (UpPhotoBean's callback) while replies remove them.
		UpInfoList = new CopyOnWriteArrayList<UpPhotoBean>();
		callbackMap = new ConcurrentHashMap<UpPhotoBean, TaskHandler>(5);
		List<UpPhotoBean> savedUpInfoList = null;
		try {
			// Ordering by state puts lower states earlier in the list, so startUpAll reaches them
			// first.
			savedUpInfoList = dbUtils.findAll(Selector.from(UpPhotoBean.class).where("state", "<", UpPhotoBean.END).orderBy("state"));
		} catch (DbException e) {
			// A failed query leaves the queue empty rather than failing construction.
			e.printStackTrace();
		}
		if (savedUpInfoList != null) {
			// No upload runs for a restored row yet: one saved while running waits to start again.
			for (UpPhotoBean upPhotoBean : savedUpInfoList)
				if (upPhotoBean.getState() == UpPhotoBean.UP)
					upPhotoBean.setState(UpPhotoBean.WAIT);
			UpInfoList.addAll(savedUpInfoList);
		}
	}

	public static List<String> getMvKeys() {
		return MvKeys;
	}

	public static void setCompress(boolean isCompress) {
		compress = isCompress;
	}

	public static void setMaxUpNum(int maxUpNum) {
		UpPhotoManager.maxUpNum = maxUpNum;
	}

	public List<UpPhotoBean> getUpInfoList() {
		return UpInfoList;
	}

	public ConcurrentHashMap<UpPhotoBean, TaskHandler> getCallbackMap() {
		return callbackMap;
	}

	public static UpPhotoManager getInstance() {
		if (null == instance) {
			synchronized (UpPhotoManager.class) {
				if (null == instance) {
					instance = new UpPhotoManager();
				}
			}
		}
		return instance;
	}

	public int getUpListCount() {
		return UpInfoList.size();
	}

	public UpPhotoBean getUpInfo(int position) {
		return UpInfoList.get(position);
	}

	/**
	 * Walks the list in order, skipping END and UP beans, and starts the rest until callbackMap is
	 * full. With maxUpNum 3, two running and beans [UP, WAIT, WAIT], the first is skipped, the
	 * second starts, and the third hits the size check and returns.
	 */
	public synchronized void startUpAll() {
		for (int i = 0; i < UpInfoList.size(); i++) {
			UpPhotoBean upPhotoBean = UpInfoList.get(i);
			Log.e("startUpState", upPhotoBean.toString() + " " + callbackMap.size());
			if (callbackMap.size() >= maxUpNum) {
				return;
			}
			if ((upPhotoBean.getState() == UpPhotoBean.END) || (upPhotoBean.getState() == UpPhotoBean.UP)) {
				continue;
			}
			upPhotoBean.setState(UpPhotoBean.UP);
			callbackMap.put(upPhotoBean, UpHelper.upFile2ALiBaBa(upPhotoBean, compress));
		}

		// Reached only when the loop did not return early; with nothing running, the listener
		// hears onAllUpEnd two seconds later on a Handler bound to the calling thread's Looper.
		if ((callbackMap.size() == 0) && (upPhotoManagerListener != null)) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					upPhotoManagerListener.onAllUpEnd();
				}
			}, 2000L);
		}
	}

	public synchronized void startUp(int position) {
		// Unlike startUpAll, this does not check the bean's current state before starting it.
		if (callbackMap.size() <= maxUpNum) {
			UpInfoList.get(position).setState(UpPhotoBean.UP);
			callbackMap.put(UpInfoList.get(position), UpHelper.upFile2ALiBaBa(UpInfoList.get(position), compress));
		}
	}

	public void stopUp(int position) {
		UpPhotoBean upPhotoBean = UpInfoList.get(position);
		stopUp(upPhotoBean);
	}

	/**
	 * The bean stays in UpInfoList as STOP, which startUpAll treats like any waiting bean and can
	 * start again.
	 */
	public void stopUp(UpPhotoBean upPhotoBean) {
		upPhotoBean.setState(UpPhotoBean.STOP);
		TaskHandler taskHandler = callbackMap.get(upPhotoBean);
		callbackMap.remove(upPhotoBean);
		if (taskHandler != null)
			taskHandler.cancel();
	}

	/**
	 * Every listed bean becomes STOP, whether or not it was running.
	 */
	public void stopAllUp() {
		for (UpPhotoBean upPhotoBean : UpInfoList)
			stopUp(upPhotoBean);
	}

	/**
	 * An id above zero means the row was saved before, so it is updated; otherwise a new row is
	 * inserted. Confirmed beans have already left the list and are not written here.
	 */
	public void save() throws DbException {
		for (UpPhotoBean upPhotoBean : UpInfoList)
			if (upPhotoBean.getState() != UpPhotoBean.END)
				if (upPhotoBean.getId() > 0L)
					dbUtils.update(upPhotoBean);
				else
					dbUtils.save(upPhotoBean);
	}

	public void addUp(UpPhotoBean upPhotoBean)
	{
		// Nothing starts until startUpAll or startUp is called.
		UpInfoList.add(upPhotoBean);
	}

	public void onSucess(UpPhotoBean upPhotoBean) {
		Log.d("onSucess", upPhotoBean.toString());
		noti(upPhotoBean);
	}

	// True when no upload with this MV key is left in the list; a bean leaves it once the server
	// has confirmed it (state 4 comes earlier, with the upload)
	private boolean CheckMvEnd(String mvKey)
	{
		// A blank key returns false, so no MV end is reported for it.
		boolean isEnd = false;
		if (!TomoUtil.isBlank(mvKey))
		{
			isEnd = true;
			for (UpPhotoBean upPhotoBean : getUpInfoList())
			{
				Log.d("CheckMvEnd", upPhotoBean.toString());
				if (mvKey.equals(upPhotoBean.getMvkey()))
				{
					isEnd = false;
					break;
				}
			}
		}
		return isEnd;
	}

	private void noti(final UpPhotoBean upPhotoBean) {
		RequestQueue mQueue = TomoUtil.queue(context);
		// Without a topic the image belongs to an MV, otherwise to a topic album
		String api = TomoUtil.isBlank(upPhotoBean.getTask_id()) ? "504" : "204";
		// The chosen suffix is appended directly to host_api.
		String url = TomoUtil.host_api + api;
		// A Volley POST, so getParams is sent as the form body.
		StringRequest rq = new StringRequest(Request.Method.POST, url, new PostOk(upPhotoBean), new PostErr(upPhotoBean)) {
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String,String>();
				map.put("appid", TomoUtil.getAppid());
				map.put("userid", TomoUtil.getUserid(context));
				// The same test as the api choice: an MV post sends the image key and mv_key, a
				// topic post sends topic_id, album_img and desc only when one is set.
				if (TomoUtil.isBlank(upPhotoBean.getTask_id())) {
					map.put("image", upPhotoBean.getKey());
					map.put("mv_key", upPhotoBean.getMvkey());
				} else {
					if (upPhotoBean.getDescribe() != null)
						map.put("desc", upPhotoBean.getDescribe());
					map.put("topic_id", upPhotoBean.getTask_id());
					map.put("album_img", upPhotoBean.getKey());
				}
				return map;
			}
		};
		mQueue.add(rq);
	}

	public void setUpPhotoManagerListener(UpPhotoManagerListener listener) {
		upPhotoManagerListener = listener;
	}

	/**
	 * On a network or HTTP failure the bean becomes ERROR and frees its slot but stays in the
	 * list; no next upload is started from here.
	 */
	private class PostErr implements Response.ErrorListener {
		private UpPhotoBean upPhotoBean;

		public PostErr(UpPhotoBean upPhotoBean) {
			this.upPhotoBean = upPhotoBean;
		}

		public void onErrorResponse(VolleyError error) {
			error.printStackTrace();
			Log.d("tag", "err");
			upPhotoBean.setState(UpPhotoBean.ERROR);
			callbackMap.remove(upPhotoBean);
		}
	}

	private class PostOk implements Response.Listener<String> {
		private UpPhotoBean upPhotoBean;

		public PostOk(UpPhotoBean upPhotoBean) {
			this.upPhotoBean = upPhotoBean;
		}

		public void onResponse(String response) {
			Log.e("上传结果", response + upPhotoBean.toString());
			try {
				JSONObject object = new JSONObject(response);
				String code = object.getString("code");
				// A confirmed upload's saved row is marked done (state 4), so a restart does not restore it.
				if (("1".equals(code) || "200".equals(code)) && upPhotoBean.getId() > 0) {
					try {
						dbUtils.update(upPhotoBean);
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
				// Both removals come before startUpAll so the freed slot is counted and this bean
				// is not started again. Missing money or msg fields throw JSONException, which the
				// catch below turns into ERROR.
				if ("1".equals(code)) {
					isRe = true;
					callbackMap.remove(upPhotoBean);
					UpInfoList.remove(upPhotoBean);
					if (upPhotoManagerListener != null) {
						upPhotoManagerListener.onUpEnd();
					}
					startUpAll();
					synchronized (UpListActivity.class) {
						if (upPhotoManagerListener != null) {
							upPhotoManagerListener.onAlbumEnd(object.getString("money"), object.getString("msg"), upPhotoBean.getTask_id());
						}
					}
				}
				// Code "200" marks an MV image and code "1" a topic album image; any other code is
				// a failure, as an unreadable reply is below.
				if ("200".equals(code)) {
					isRe = true;
					callbackMap.remove(upPhotoBean);
					UpInfoList.remove(upPhotoBean);
					if (upPhotoManagerListener != null) {
						upPhotoManagerListener.onUpEnd();
					}
					startUpAll();
					// CheckMvEnd runs after this bean's removal, so the last image of an MV finds
					// none left; endedMv then keeps onMvEnd from firing twice for one key.
					synchronized (UpImage.class) {
						if (upPhotoManagerListener != null && CheckMvEnd(upPhotoBean.getMvkey())) {
							if (!UpPhotoManagerListener.endedMv.contains(upPhotoBean.getMvkey())) {
								Log.e("onMvEnd", upPhotoBean.toString());
								UpPhotoManagerListener.endedMv.add(upPhotoBean.getMvkey());
								upPhotoManagerListener.onMvEnd(upPhotoBean.getMvkey());
							}
							else
							{
								Log.e("onMvEnd", "true");
							}
						}
						else
						{
							Log.e("onMvEnd", "false");
						}
					}
				}
				// Any other code frees the slot but keeps the bean in the list as ERROR.
				if (!"1".equals(code) && !"200".equals(code)) {
					upPhotoBean.setState(UpPhotoBean.ERROR);
					callbackMap.remove(upPhotoBean);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				upPhotoBean.setState(UpPhotoBean.ERROR);
				callbackMap.remove(upPhotoBean);
			}
		}
	}

	/**
	 * Callbacks that PostOk and startUpAll make on the single registered listener.
	 */
	public interface UpPhotoManagerListener {
		/**
		 * As an interface field it is static and final, so one list is shared by every listener;
		 * keys are only ever added.
		 */
		List<String> endedMv = new ArrayList<String>();

		void onAlbumEnd(String money, String msg, String taskId);

		void onAllUpEnd();

		void onMvEnd(String mvKey);

		// A confirmed upload has left UpInfoList.
		void onUpEnd();
	}
}
