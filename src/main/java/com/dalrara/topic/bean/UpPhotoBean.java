/*
 * Stores one image upload as a database row through xUtils annotations and owns the OSS
 * SaveCallback that follows that upload. The callback updates process and state, then reports
 * success to, or on failure drops the bean from, whichever of two managers holds it: UpImage's
 * when its upInfoList contains the bean, otherwise UpImgService's. A listener set through
 * setUpImageCallBack, if there is one, hears of progress, failure and success after that.
 */
package com.dalrara.topic.bean;

import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;
import com.dalrara.topic.CallBack.UpImageCallBack;
import com.dalrara.topic.service.UpImage;
import com.dalrara.topic.service.UpImgService;

public class UpPhotoBean  {
    @Id
    private int Id;
    @Column
    private String key;
    @Column
    private String Mvkey;
    @Column
    private String path;
    /**
     * Each new bean starts at WAIT (1) from this initializer, whichever constructor is used;
     * onFailure sets ERROR (3) and onSuccess sets END (4), and nothing in this class sets UP or
     * STOP.
     */
    @Column
    private int state = WAIT;// 文件状态
    public static final int UP = 0;// 正在上传
    public static final int WAIT = 1;// 等待上传
    public static final int STOP = 2;// 暂停上传
    public static final int ERROR = 3;// 上传失败
    public static final int END = 4;// 上传完成
    @Column
    private int process;// 进度
    @Column
    private String task_id;
    /**
     * Only its own accessors and toString touch it; the callbacks never read or change it.
     */
    private String describe;

    @Override
    public String toString() {
        return "UpPhotoBean{" +
                "Id=" + Id +
                ", key='" + key + '\'' +
                ", Mvkey='" + Mvkey + '\'' +
                ", path='" + path + '\'' +
                ", state=" + state +
                ", process=" + process +
                ", task_id='" + task_id + '\'' +
                ", describe='" + describe + '\'' +
                '}';
    }

    public String getMvkey() {

        return Mvkey;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public String getTask_id() {
        return task_id;
    }

    public void setTask_id(String task_id) {
        this.task_id = task_id;
    }

    public void setUpImageCallBack(UpImageCallBack upImageCallBack) {
        this.upImageCallBack = upImageCallBack;
    }

    /**
     * Leaves key, task_id and describe null and Id at 0, while state still starts at WAIT.
     */
    public UpPhotoBean(String path, String Mvkey) {
        this.path = path;
        this.Mvkey = Mvkey;
    }

    /**
     * Every field keeps its default here, with state at WAIT.
     */
    public UpPhotoBean() {
    }

    @Transient
    private UpImageCallBack upImageCallBack;
    @Transient
    private SaveCallback saveCallback;

    /**
     * Builds the SaveCallback once and returns that same object on every later call, so it always
     * updates process and state on this bean, however many times it is fetched.
     */
    public SaveCallback getCallback() {
        if (saveCallback == null) {
            saveCallback = new SaveCallback() {
                @Override
                public void onProgress(String objectKey, int byteCount, int totalSize) {
                    // Integer percent: 512 of 2048 bytes gives 25. byteCount * 100 is long math, so
                    // large files do not wrap. A totalSize of 0 throws.
                    process = (int) (byteCount * 100L / totalSize);
                    if (upImageCallBack != null) {
                        upImageCallBack.onProgress(objectKey,byteCount,totalSize);
                    }
                }

                @Override
                public void onFailure(String objectKey, OSSException e) {
                    e.printStackTrace();
                    // Dropped from its queue's callback map (the older screens' queue or, under its
                    // lock, the newer one's) before the state changes and before the listener hears
                    // of the failure; the lock makes a failure told at once wait until startUploads
                    // has stored the handle it removes.
                    if (UpImage.getUpPhotoManager().getUpInfoList().contains(UpPhotoBean.this)) {
                        UpImage.getUpPhotoManager().getCallbackMap().remove(UpPhotoBean.this);
                        state = ERROR;
                    } else synchronized (UpImgService.getPhotoManager()) {
                        UpImgService.getPhotoManager().getTasks().remove(UpPhotoBean.this);
                        state = ERROR;
                    }
                    if (upImageCallBack != null) {
                        upImageCallBack.onFailure(objectKey ,e);
                    }
                }

                @Override
                public void onSuccess(String objectKey) {
                    // State is END before the bean's queue and the listener are told, so both see
                    // the finished state.
                    state = END;
                    // contains relies on equals, which this class does not override, so only this
                    // same instance counts; a copy loaded from the database with the same path
                    // goes to UpImgService's manager instead.
                    if (UpImage.getUpPhotoManager().getUpInfoList().contains(UpPhotoBean.this)) {
                        UpImage.getUpPhotoManager().onSucess(UpPhotoBean.this);
                    } else {
                        UpImgService.getPhotoManager().onUploadSuccess(UpPhotoBean.this);
                    }
                    if (upImageCallBack != null) {
                        upImageCallBack.onSuccess(objectKey);
                    }
                }
            };
        }
        return saveCallback;
    }

    // Only sets the callback if none has been set yet
    public boolean setCallback(SaveCallback callback) {
        // Returns true only when the slot was empty; once getCallback has run, it returns false
        // and the built-in callback stays.
        if (saveCallback == null) {
            saveCallback = callback;
            return true;
        }
        return false;
    }

    public int getProcess() {
        return process;
    }

    public void setProcess(int process) {
        this.process = process;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }
}
