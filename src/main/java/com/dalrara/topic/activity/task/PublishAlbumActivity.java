/*
 * Collects a description for a task's album and publishes it in two stages: the image at the path
 * given to launch is uploaded through UploadUtils, and on success the album is posted to the
 * server. The upload field holds the bean both stages share and also guards against repeat taps,
 * while retries counts upload attempts left. A successful post refreshes two list fragments and
 * opens AlbumPublishDoneActivity with or without an award, by the money the server returns; each
 * failure clears upload so publishing can be tried again.
 */
package com.dalrara.topic.activity.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.lidroid.xutils.util.LogUtils;
import com.squareup.okhttp.Request;
import com.dalrara.topic.R;
import com.dalrara.topic.activity.BaseActivity;
import com.dalrara.topic.bean.CommentBean;
import com.dalrara.topic.bean.UpPhotoBean;
import com.dalrara.topic.config.ApiConfig;
import com.dalrara.topic.fragment.gridIm.FragmentTaskDetil;
import com.dalrara.topic.fragment.listIm.FragmentWDTaskList;
import com.dalrara.topic.utils.AppUtils;
import com.dalrara.topic.utils.HttpUtils;
import com.dalrara.topic.utils.ToastUtils;
import com.dalrara.topic.utils.UploadUtils;
import com.dalrara.topic.utils.callback.ResultCallback;

public class PublishAlbumActivity extends BaseActivity {


    private String taskId;
    private EditText descInput;

    /**
     * The path is the local image to upload; all three extras are read back in readIntentExtras.
     */
    public static void launch(Context context, String taskId, String taskTitle, String path) {
        Intent intent = new Intent(context, PublishAlbumActivity.class);
        intent.putExtra("com.dalrara.topic.Constants.task_id", taskId);
        intent.putExtra("com.dalrara.topic.Constants.task_title", taskTitle);
        intent.putExtra("com.dalrara.topic.activity.task.PublishAlbumActivity.path", path);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_album);
        descInput = (EditText) findViewById(R.id.album_desc);
        // Must follow setContentView, because readIntentExtras writes the title into a view from
        // that layout.
        readIntentExtras();
    }

    private String path;

    private void readIntentExtras() {
        Intent intent = getIntent();
        taskId = intent.getStringExtra("com.dalrara.topic.Constants.task_id");
        taskTitle = intent.getStringExtra("com.dalrara.topic.Constants.task_title");
        path = intent.getStringExtra("com.dalrara.topic.activity.task.PublishAlbumActivity.path");
        ((TextView) findViewById(R.id.task_title)).setText(taskTitle);
        LogUtils.e(toString());
    }

    UpPhotoBean upload;

    /** Upload retries left for the current tap. */
    int retries;

    String taskTitle;

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.publish_album_done:
                submitPublish();
                break;
            case R.id.go_back:
                finish();
                break;
        }
    }

    private void submitPublish() {
        // The non-null upload acts as a submit guard. A failed upload or post clears it, so the
        // next tap starts again.
        if (upload == null) {
            // Reset on each new attempt: starting at 3, the post-decrement check in onFailure
            // allows three uploads after the first, four tries in all, while the network stays up.
            retries = 3;
            upload = new UpPhotoBean();
            upload.setState(UpPhotoBean.WAIT);
            upload.setPath(path);//原图
            upload.setDescribe(descInput.getText().toString());//日志口述
            upload.setTask_id(taskId);//任务ID


            // Every path that ends the attempt (final upload failure, post error, post response)
            // dismisses this progress dialog.
            uploadAlbumPhoto();
            showProgress("正在上传中...", true);
        }
    }

    private void uploadAlbumPhoto() {
        // The callback is set on the bean before the first upload, so each retry through
        // UploadUtils.upload reuses it.
        upload.setCallback(new SaveCallback() {
            @Override
            public void onSuccess(String objectKey) {
                postAlbumToServer();
            }

            // With no network the && short-circuits, retries is not decremented and the failure
            // branch runs at once; that branch uses runOnUiThread so the dialog and toast are
            // touched on the main thread.
            @Override
            public void onFailure(String objectKey, OSSException ossException) {
                //网络可用时重试上传, 至多三次; 否则提示失败, 可再点发布
                if (AppUtils.isNetworkAvailable(context) && retries-- > 0) UploadUtils.upload(upload, true);
                else runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing upload lets the next publish tap build a new bean and start
                        // over.
                        upload = null;
                        dismissProgress();
                        ToastUtils.show("上传失败");
                    }
                });
            }

            @Override
            public void onProgress(String objectKey, int byteCount, int totalSize) {
            }
        });
        UploadUtils.upload(upload, true);
    }

    /**
     * Reached only after a successful upload, so upload is non-null and carries the description,
     * task id and key sent as params.
     */
    final void postAlbumToServer() {
    String url = ApiConfig.BASE_URL + "204";
        HttpUtils.newRequest().url(url)
                .tag(this)
                .param("userid", AppUtils.getUserId())
                .param("desc", upload.getDescribe())
                .param("topic_id", upload.getTask_id())
                .param("album_img", upload.getKey())
                .build().enqueue(new ResultCallback<CommentBean>() {
            // A request error ends the attempt the same way a failed upload does.
            @Override
            public void onError(Request request, Exception e) {
                upload = null;
                dismissProgress();
                ToastUtils.show("上传失败");
            }

            @Override
            public void onResponse(CommentBean commentBean) {
                LogUtils.e(commentBean.toString());
                // Both lists refresh before the code is checked, so they reload even when the
                // server rejects the album.
                FragmentTaskDetil.refresh();
                FragmentWDTaskList.refresh();
                dismissProgress();
                // On code "1" the server's msg is what gets passed on as the album id.
                if ("1".equals(commentBean.getCode())) {
                    // Empty money or exactly "0" means no award; any other string, such as "5",
                    // goes to the award screen.
                    if (AppUtils.isEmpty(commentBean.getMoney()) || "0".equals(commentBean.getMoney()))
                    {
                        AlbumPublishDoneActivity.launchWithoutAward(context, commentBean.getMsg(), upload.getPath(),
                                taskTitle,//标题
                                upload.getDescribe());//日志口述
                        // This screen closes after handing off, so upload is not cleared on
                        // success.
                        finish();
                    }else {
                        AlbumPublishDoneActivity.launchWithAward(context,
                                commentBean.getMsg(),
                                commentBean.getMoney(),
                                upload.getPath(),
                                taskTitle,//标题
                                upload.getDescribe());//日志口述
                        finish();
                    }
                }
                else {
                    // Clearing upload on a rejected post means the next tap repeats the image
                    // upload as well, not just the post.
                    upload = null;
                    ToastUtils.show(commentBean.getMsg());
                }
            }
        });


    }

    @Override
    public String toString() {
        // Used by the log call in readIntentExtras to record the extras read from the intent.
        return "PublishAlbumActivity{" +
                "task_id='" + taskId + '\'' +
                ", task_title='" + taskTitle + '\'' +
                ", path='" + path + '\'' +
                '}';
    }
}
