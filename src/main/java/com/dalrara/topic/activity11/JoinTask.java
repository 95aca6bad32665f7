/*
 * Publishes a photo to a task. The photo path and task id come from the intent and the description
 * from the text box. A publish tap builds an UpPhotoBean and uploads the file through
 * UpHelper.upFile2ALiBaBa with a SaveCallback, retrying failures. A successful upload calls noti,
 * which POSTs the bean's key, description and task id, then opens the award or no-award screen
 * depending on the returned money and closes this one. The upPhotoBean field doubles as a busy
 * flag, and one progress dialog spans both the upload and the POST.
 */
package com.dalrara.topic.activity11;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalrara.topic.R;
import com.dalrara.topic.bean.UpPhotoBean;
import com.dalrara.util.TomoUtil;
import com.dalrara.util.UpHelper;
import com.dalrara.util.UpPhotoManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinTask extends Activity implements View.OnClickListener {

    private String path;
    private String task_id;
    private EditText desc;
    private String task_title;
    /**
     * The SaveCallback captures this same bean, so every retry reuses its path and callback.
     */
    UpPhotoBean upPhotoBean;
    /** Upload retries left for the current tap. */
    int retries;
    /**
     * Dismissed on each end of a publish: the last upload failure, a server response, or a network
     * error.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_task);
        init();
    }
    private void init(){
        desc = (EditText) findViewById(R.id.album_desc);
        task_id = getIntent().getStringExtra("TASKID");
        path = getIntent().getStringExtra("PATH");
        task_title = getIntent().getStringExtra("TASK_TITLE");
        ((TextView)findViewById(R.id.task_title)).setText("任务名称：" + getIntent().getStringExtra("TASK"));
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back:
                finish();
                break;
            // The bean is set while a publish is on its way and cleared when it fails, so repeat
            // taps meanwhile start nothing new.
            case R.id.publish_album_done:
                if(upPhotoBean==null){
                    // Reset on each new publish so that retries used by a failed one don't carry
                    // over. The post-decrement test passes for 3, 2 and 1, giving three retries
                    // and four attempts in all.
                    retries = 3;
                    upPhotoBean = new UpPhotoBean();
                    upPhotoBean.setState(UpPhotoBean.WAIT);
                    upPhotoBean.setPath(path);
                    upPhotoBean.setDescribe(desc.getText().toString());
                    upPhotoBean.setTask_id(task_id);
                    startUp(upPhotoBean);
                    // The three-argument show makes a dialog that cannot be cancelled, so the user
                    // cannot close it with back while the upload runs.
                    mProgressDialog = ProgressDialog.show(this,null,"正在上传中...");

                }
                break;
        }
    }
    private void startUp(final UpPhotoBean upPhotoBean){
        // The callback is attached before the first upload, so every attempt, retries included,
        // reports to it.
        upPhotoBean.setCallback(new SaveCallback() {
            @Override
            public void onSuccess(String k) {
                // The same bean goes to noti, whose request sends its getKey() as album_img.
                noti(upPhotoBean);
            }

            @Override
            public void onProgress(String k, int currentSize, int totalSize) {

            }

            @Override
            public void onFailure(String k, OSSException ossException) {
                // retry the upload, at most three times; then, told on the upload's thread, the
                // dialog closes and publish may be tapped again
                if (retries-- > 0) UpHelper.upFile2ALiBaBa(upPhotoBean,true);
                else runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                        JoinTask.this.upPhotoBean = null;
                        Toast.makeText(JoinTask.this, "上传失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        UpHelper.upFile2ALiBaBa(upPhotoBean, true);
    }
    private void noti(final UpPhotoBean upPhotoBean){
        RequestQueue mQueue = TomoUtil.queue(this);
        // POST to host_api with 204 appended; the parameters go in the form body that getParams
        // builds.
        String url = TomoUtil.host_api+"204";
        final StringRequest request = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                mProgressDialog.dismiss();
                Log.e("hahaha",s);
                JSONObject json;
                try {
                    json = new JSONObject(s);
                    Intent intent = new Intent();
                    // A missing money field or the exact value "0" routes to the no-award screen.
                    // Any other string, for example "5", opens the award screen and passes "5" as
                    // AWARD.
                    if(json.has("money") && !"0".equals(json.getString("money"))){
                        intent.setClass(JoinTask.this,AlbumPublishAwardActivity.class);
                        intent.putExtra("AWARD",json.getString("money"));
                    }
                    else {
                        intent.setClass(JoinTask.this,AlbumPublishNoAwardActivity.class);
                    }
                    // The msg field is passed on as the album id; if it is absent, getString
                    // throws and the catch path runs instead of the screen change.
                    intent.putExtra("ALBUMID",json.getString("msg"));
                    intent.putExtra("TASKID",task_id);
                    startActivity(intent);
                    // Set only after a parsable response, once the next screen has been started.
                    UpPhotoManager.isRe = true;
                    // On a JSONException the dialog is already gone and this screen stays open, ready
                    // to publish again.
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    JoinTask.this.upPhotoBean = null;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                // On a network error the dialog closes and upPhotoBean is cleared, so tapping
                // publish again sends it again.
                mProgressDialog.dismiss();
                JoinTask.this.upPhotoBean = null;
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> map = new HashMap<String, String>();
                map.put("appid", TomoUtil.getAppid());
                map.put("userid",TomoUtil.getUserid(JoinTask.this));
                // A null description is left out of the body; an empty text box still gives "" and
                // is sent.
                if(upPhotoBean.getDescribe()!=null)
                    map.put("desc",upPhotoBean.getDescribe());
                // topic_id carries the id from the TASKID extra.
                map.put("topic_id",upPhotoBean.getTask_id());
                map.put("album_img",upPhotoBean.getKey());
                return map;
            }
        };
        mQueue.add(request);
    }
}
