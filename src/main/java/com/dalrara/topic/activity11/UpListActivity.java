/*
 * Lists the photos still waiting to upload, using the queue held by the UpPhotoManager that
 * UpImage returns. Each row shows a thumbnail and a progress bar. Upload progress arrives on a
 * background thread and reaches the bars through a Handler that runs on the main thread. The
 * manager listener reacts to upload events: it refreshes the list as uploads finish, closes the
 * screen when all are done, and hands off to MV or to an album-publish screen. The continue button
 * restarts every queued upload.
 */
package com.dalrara.topic.activity11;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.sdk.android.oss.model.OSSException;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dalrara.topic.CallBack.UpImageCallBack;
import com.dalrara.topic.R;
import com.dalrara.topic.bean.UpPhotoBean;
import com.dalrara.topic.publish.MV;
import com.dalrara.topic.service.UpImage;
import com.dalrara.util.TomoUtil;
import com.dalrara.util.UpPhotoManager;

import org.json.JSONException;
import org.json.JSONObject;

public class UpListActivity extends AppCompatActivity {
    private ListView up_list;
    private BitmapUtils bitmapUtils;
    private UpPhotoManager upPhotoManager;
    /**
     * Created while the activity is being set up, so it handles messages on the main thread. Each
     * message carries the progress value in what and the target NumberProgressBar in obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            NumberProgressBar progressBar = (NumberProgressBar) msg.obj;
            progressBar.setProgress(msg.what);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_up_list);

        up_list = (ListView) findViewById(R.id.up_list);
        bitmapUtils = new BitmapUtils(this);

        // The manager comes from UpImage rather than being created here, so the queue, and the
        // listener set below, are shared with that class.
        upPhotoManager = UpImage.getUpPhotoManager();
        upPhotoManager.setUpPhotoManagerListener(new UpPhotoManager.UpPhotoManagerListener() {
            @Override
            public void onAllUpEnd() {
                // Fires once every queued upload has ended, which closes this screen.
                if (UpListActivity.this != null) {
                    finish();
                }
            }

            @Override
            public void onMvEnd(String mvKey) {
                getIds(mvKey);
            }

            @Override
            public void onUpEnd() {
                // The list shows the rows the queue still holds.
                if (up_list.getAdapter() != null) {
                    ((BaseAdapter) up_list.getAdapter()).notifyDataSetChanged();
                }
            }

            @Override
            public void onAlbumEnd(String award, String albumid, String task_id) {
                Intent intent = new Intent();
                // The award string picks the screen. For example, "0" opens
                // AlbumPublishNoAwardActivity with no AWARD extra, while "5" opens
                // AlbumPublishAwardActivity with AWARD="5". Both screens receive ALBUMID and
                // TASKID.
                if ("0".equals(award)) {
                    intent.setClass(UpListActivity.this, AlbumPublishNoAwardActivity.class);
                } else {
                    intent.setClass(UpListActivity.this, AlbumPublishAwardActivity.class);
                    intent.putExtra("AWARD", award);
                }
                intent.putExtra("ALBUMID", albumid);
                intent.putExtra("TASKID", task_id);
                startActivity(intent);
            }
        });
        // When the queue is empty at creation, no adapter is attached. onUpEnd's null check then
        // skips the refresh.
        if (upPhotoManager.getUpListCount() > 0) {
            up_list.setAdapter(new UpAdaper());
        }
    }

    /**
     * Asks the server for the photo ids of a finished MV key using an xUtils GET request. Only a
     * response whose code is "200" opens MV, passing photos_ids as the "ids" extra, and then
     * closes this screen. Any other code, a network failure or bad JSON leaves the screen open.
     */
    private void getIds(String mvKey) {
        HttpUtils http = new HttpUtils();
        String url = TomoUtil.host_api + "505&mv_key=" + mvKey + "&userid=" + TomoUtil.getUserid(this);
        Log.e("getIds", url);
        http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("getIds.onSuccess", responseInfo.result);
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if ("200".equals(jsonObject.getString("code"))) {
                        Intent intent = new Intent(getApplicationContext(), MV.class);
                        intent.putExtra("ids", jsonObject.getString("photos_ids"));
                        startActivity(intent);
                        finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {

            }
        });
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.go_back:
                finish();
                break;
            case R.id.btn_continue:
                // Hands every queued upload back to the manager to start again.
                upPhotoManager.startUpAll();
                break;
            default:
                break;
        }
    }

    class UpAdaper extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 when there is no manager, so an empty list is drawn instead of the call
            // failing.
            return upPhotoManager != null ? upPhotoManager.getUpListCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            return upPhotoManager.getUpInfo(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            UpPhotoBean upPhotoBean = upPhotoManager.getUpInfo(position);
            Log.e("upPhotoBean", upPhotoBean.toString());
            final ViewHoler viewHoler;
            // View-holder pattern: the image view and the progress bar are looked up once per
            // inflated row, with the bar colours set then, and are reused through the view's tag.
            if (convertView == null) {
                viewHoler = new ViewHoler();
                convertView = View.inflate(UpListActivity.this, R.layout.up_list_item, null);
                viewHoler.imageView = (ImageView) convertView.findViewById(R.id.up_image);
                viewHoler.progressBar = (NumberProgressBar) convertView.findViewById(R.id.up_progress);
                viewHoler.progressBar.setReachedBarColor(Color.rgb(67, 74, 84));
                viewHoler.progressBar.setUnreachedBarColor(Color.rgb(232, 234, 240));
                convertView.setTag(viewHoler);
            } else {
                viewHoler = (ViewHoler) convertView.getTag();
            }
            // Each bind replaces the bean's callback. Progress for this upload therefore goes to
            // the holder of the row that last drew it. Only onProgress does anything.
            upPhotoBean.setUpImageCallBack(new UpImageCallBack() {
                @Override
                public void onSuccess(String uploadFilePath) {
                }

                @Override
                public void onFailure(String uploadFilePath, OSSException exception) {
                }

                @Override
                public void onProgress(String uploadFilePath, int currentSize,
                                       int totalSize) {
                    // Updates are dropped while this row's position is off screen, so a bar is
                    // only redrawn for a visible row.
                    if (!(up_list.getFirstVisiblePosition() <= position && up_list.getLastVisiblePosition() >= position)) {
                        return;
                    }
                    //注意:onProgress以及onSuccess和onFailure回调函数是在子线程中被执行，因此如需要更新UI，需要在主线程(UI线程)中运行。
                    Message msg = handler.obtainMessage();
                    // Sends the bean's stored progress value, not one computed from currentSize
                    // and totalSize.
                    msg.what = upPhotoBean.getProcess();
                    msg.obj = viewHoler.progressBar;
                    handler.sendMessage(msg);
                }
            });
            bitmapUtils.display(viewHoler.imageView, upPhotoBean.getPath());
            // Sets the current progress right away, so a recycled row does not keep showing the
            // previous photo's value until the next callback arrives.
            viewHoler.progressBar.setProgress(upPhotoBean.getProcess());
            return convertView;
        }

        class ViewHoler {
            ImageView imageView;
            NumberProgressBar progressBar;
        }
    }
}
