/*
 * Keeps the queue of photos to upload, runs at most three uploads at once, and reports each
 * successful upload to the server. On creation, the single instance loads unfinished rows from the
 * database and empties the table, so the in-memory photos list is the only copy until save writes
 * it back. startUploads moves waiting or failed photos into tasks, and after an upload
 * onUploadSuccess calls notifyServer. The server's confirmation removes the photo, frees its slot
 * and calls startUploads again, and the queue drains through this loop. A listener hears when a
 * photo is confirmed, when every photo of one mvkey is gone, and when no task remains.
 */
package com.dalrara.topic.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.sdk.android.oss.storage.TaskHandler;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.squareup.okhttp.Request;
import com.dalrara.topic.aplication.TomoApp;
import com.dalrara.topic.bean.UpPhotoBean;
import com.dalrara.topic.config.ApiConfig;
import com.dalrara.topic.service.UpImgService;
import com.dalrara.topic.utils.callback.StringCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class UpPhotoManager {

    private Context context;


    /**
     * Cap on entries in tasks; once the map holds this many, startUploads starts nothing more.
     */
    private static int maxUploadCount = 3;

    private static UpPhotoManager instance;


    private static List<String> mvKeys = new ArrayList<>();

    public static List<String> getMvKeys() {
        return mvKeys;
    }

    /**
     * Created once at class loading with the application context, and shared by every read and
     * write here.
     */
    private static final DbUtils database = DbUtils.create(TomoApp.getContext());

    UpPhotoManagerListener listener;
    /**
     * Order matters: startUploads walks it from index 0, and addPhoto inserts at the front.
     */
    final List<UpPhotoBean> photos = new ArrayList<>();
    /**
     * Maps each started photo to its upload handle; a slot is freed only after the server answers
     * in notifyServer.
     */
    final ConcurrentHashMap<UpPhotoBean, TaskHandler> tasks = new ConcurrentHashMap<>(5);

    private UpPhotoManager() {
        this.context = TomoApp.getContext();
        List<UpPhotoBean> list = null;
        try {
            // Unfinished rows come back ordered by state, then every row is deleted, leaving the
            // in-memory list as the sole record. If findAll throws, the table is kept and nothing
            // is loaded.
            list = database.findAll(Selector.from(UpPhotoBean.class).where("state", "<", UpPhotoBean.END).orderBy("state"));
            database.deleteAll(UpPhotoBean.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (list != null) {
            for (UpPhotoBean photo : list) {
                // An upload saved as running (state 0) ended with the last process, so it waits again.
                if (photo.getState() == UpPhotoBean.UP) {
                    photo.setState(UpPhotoBean.WAIT);
                }
            }
            photos.addAll(list);
        }
    }

    /**
     * False while any photo with this mvkey is still in photos, which it leaves only once the
     * server has confirmed it (state 4 comes earlier, with the upload); a key rejected by
     * CommonUtils.isEmpty always gives false.
     */
    private boolean isMvFinished(String mvkey) {
        if (CommonUtils.isEmpty(mvkey)) {
            return false;
        }
        for (UpPhotoBean upPhotoBean : getPhotos()) {
            Log.d("CheckMvEnd", upPhotoBean.toString());
            if (mvkey.equals(upPhotoBean.getMvkey())) {
                return false;
            }
        }
        return true;
    }

    public static UpPhotoManager getInstance() {
        if (instance == null) {
            synchronized (UpPhotoManager.class) {
                if (instance == null) {
                    instance = new UpPhotoManager();
                }
            }
        }
        return instance;
    }

    public UpPhotoBean getPhoto(int entryIdx) {
        return photos.get(entryIdx);
    }

    public void addPhoto(UpPhotoBean photo) {
        // Index 0 puts the newest photo first, so the next startUploads pass starts it before
        // older ones.
        photos.add(0, photo);
    }


    public void setListener(UpPhotoManagerListener listener) {
        this.listener = listener;
    }

    public List<UpPhotoBean> getPhotos() {
        return photos;
    }

    public static interface UpPhotoManagerListener {

        /**
         * Interface fields are implicitly public static final, so all listeners share this one
         * list for the life of the process. It keeps onMvEnd from firing twice for one key.
         */
        List<String> endedMv = new ArrayList<>();

        void onMvEnd(String mvkey);//当一个相册的所有图片都上传完毕时回调 参数为相册id

        void onAllUpEnd();//没有正在上传的任务时回调

        void onUpEnd();//一张图片确认后离开photos时回调
    }


    public void onUploadSuccess(final UpPhotoBean bean){
        Log.d("onSucess", bean.toString());
        // The photo keeps its task slot and UP state until the server answers.
        notifyServer(bean);
    }

    /**
     * Only a "200" code in the JSON reply drops the photo. Other codes or errors free its task slot
     * and leave it in photos as failed (state 3), as a failed upload is, until uploads continue.
     */
    private void notifyServer(final UpPhotoBean bean){
        // Sends the user id, the photo's key and its mvkey.
        String url = ApiConfig.BASE_URL + "504";
        OkHttpUtils.post()
                .url(url).addParams("userid", CommonUtils.getUserId())
                .addParams("image",bean.getKey())
                .addParams("mv_key",bean.getMvkey())
                .build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
                tasks.remove(bean);
                bean.setState(UpPhotoBean.ERROR);
            }

            @Override
            public void onResponse(String response) {
                LogUtils.e(response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if ("200".equals(jsonObject.getString("code"))) {
                        // The slot must be freed before startUploads runs, so that the call can
                        // start the next waiting photo.
                        tasks.remove(bean);
                        photos.remove(bean);
                        if (listener != null) {
                            listener.onUpEnd();
                        }
                        // Its saved row, if any, is marked done (state 4), so a reload skips it.
                        try {
                            if (bean.getId() > 0) {
                                database.replace(bean);
                            }
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        startUploads();
                        // Both confirmations lock on the service class, so two for the same mvkey
                        // cannot both pass the endedMv check.
                        synchronized (UpImgService.class){
                            if (listener != null) {
                                if (isMvFinished(bean.getMvkey())) {//mvkey下所有图片上传成功
                                    if (!listener.endedMv.contains(bean.getMvkey())) {
                                        listener.endedMv.add(bean.getMvkey());
                                        listener.onMvEnd(bean.getMvkey());
                                    }
                                }
                            }
                        }
                    } else {
                        // Any other code, like a reply that is not JSON or has no code field, goes
                        // through onError with a null request and gives the photo state 3.
                        onError(null, new JSONException(response));
                    }
                } catch (JSONException e) {
                    onError(null, e);
                }
            }

        });
    }


    public ConcurrentHashMap<UpPhotoBean, TaskHandler> getTasks() {
        return tasks;
    }

    public int getCount() {
        return photos.size();
    }

    /**
     * Example: with five photos waiting and no tasks, indices 0 to 2 are set to UP and put in
     * tasks, and at index 3 the size is 3, so the loop breaks. UP photos are skipped as running
     * and END ones as done, while any other state, waiting or failed, is restarted. Synchronized
     * so that overlapping calls cannot fill the same free slots.
     */
    public synchronized void startUploads() {
        for (int i = 0; i < photos.size(); i++) {
            UpPhotoBean photo = photos.get(i);
            if (tasks.size() < maxUploadCount) {
                switch (photo.getState()) {
                    case UpPhotoBean.UP:
                    case UpPhotoBean.END://完成
                        break;
                    default:
                        photo.setState(UpPhotoBean.UP);
                        tasks.put(photo, PhotoUploader.upload(photo, true));
                        break;
                }
            } else {
                break;
            }

        }
        if (tasks.size() == 0) {
            if (listener != null) {
                // Posted to the main looper: the calling thread (e.g. UpImgService's) may end first.
                // onAllUpEnd then fires 2000 ms later.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        listener.onAllUpEnd();
                    }
                }, 2000);
            }
        }
    }

    /**
     * Writes every photo that is not finished; ids above 0 go through database.replace, the rest through
     * database.save.
     */
    public void save() throws DbException {
        for (UpPhotoBean upPhotoBean : photos) {
            if (upPhotoBean.getState() != UpPhotoBean.END) {
                if (upPhotoBean.getId() > 0) {
                    database.replace(upPhotoBean);
                } else {
                    database.save(upPhotoBean);
                }
            }
        }
    }
}
