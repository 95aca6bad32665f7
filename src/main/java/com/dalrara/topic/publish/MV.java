/*
 * Lets the user pick a template for a set of images and shows the result in a WebView. getMoban
 * fetches the template list, fills the shared datas list behind the horizontal RecyclerView, and
 * then calls makeMv with the first entry's id. Tapping another item sets moban_id and calls makeMv
 * again. makeMv sends moban_id, img_ids (built in initData from the launching intent) and
 * topic_id; the URL in the reply's msg field is kept in weburl and loaded. The share handlers
 * start WXEntryActivity with weburl, and only show a toast while it is still blank.
 */
package com.dalrara.topic.publish;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.topic.wxapi.WXEntryActivity;
import com.dalrara.util.BitmapUtilsHelper;
import com.dalrara.util.TomoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MV extends BaseActivity {

    public String tag="["+getClass().getName()+"]";
    /**
     * Pixels per dp of the system display, used to turn the 80dp item width into pixels.
     */
    public static final float scale = Resources.getSystem().getDisplayMetrics().density;
    private RecyclerView my_recycler_view;
    private MyAdapter adapter;
    /**
     * Same list object the adapter holds as mDataset, so entries added by getMoban appear once
     * notifyDataSetChanged runs; onBindViewHolder also reads it directly through this field.
     */
    List<Map<String, String>> datas;
    /**
     * Template id sent by makeMv; it is set from the first list entry and then from each tapped
     * item.
     */
    private String moban_id;
    private String[] ids = {"-1", "-1", "-1", "-1", "-1", "-1"};
    private WebView wv_mv;
    private String topic_id;
    private String task_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mv);
        // getMoban is started before initData and initView, which set datas, img_ids and adapter;
        // its success callback and makeMv use all three.
        getMoban();
        initData();
        initView();
    }

    private void getMoban() {
        // Every argument goes in the URL, so params stays empty.
        String url = TomoUtil.host_api + "501&appid=" + TomoUtil.getAppid() + "&userid=" + TomoUtil.getUserid(getApplicationContext());
        Log.e(tag,url);
        RequestParams params = new RequestParams();
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.d(tag, responseInfo.result);
                JSONArray jsonArray = null;
                try {
                    jsonArray = new JSONArray(responseInfo.result);
                    // Each entry becomes a map of four strings. A missing key throws
                    // JSONException, which ends the loop, skips notifyDataSetChanged and makeMv,
                    // and is only printed.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = (JSONObject) jsonArray.get(i);
                        Map<String, String> map = new HashMap<>();
                        map.put("id", json.getString("id"));
                        // The first entry is the template requested at start, which matches the
                        // adapter's lastClick of 0.
                        if (i == 0) {
                            moban_id = map.get("id");
                            Log.e(tag,moban_id);
                        }
                        map.put("name", json.getString("name"));
                        map.put("faceimg", json.getString("faceimg"));
                        map.put("order_num", json.getString("order_num"));
                        datas.add(map);
                    }
                    adapter.notifyDataSetChanged();
                    makeMv();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Collects image ids into img_ids. An ids extra is used as given; otherwise id0, id1 and so on
     * up to id19 are joined with commas, stopping at the first one missing. Example: id0=7, id1=9
     * and no id2 gives 7,9, then 7,9 after the trim.
     */
    private void initData() {
        datas = new ArrayList<Map<String, String>>();
        Intent intent = getIntent();
        topic_id = intent.getStringExtra("topic_id");
        task_name = intent.getStringExtra("TASK_NAME");
        if (intent.hasExtra("ids")) {
            img_ids = intent.getStringExtra("ids");
        } else {
            for (int i = 0; i < 20; i++) {
                if (intent.hasExtra("id" + i)) {
                    Log.d("tag", intent.getStringExtra("id" + i));
                    // img_ids holds "" from its field initializer, so this branch is taken even
                    // for the first id.
                    if (img_ids != null) {
                        img_ids += intent.getStringExtra("id" + i) + ",";
                    } else {
                        img_ids = intent.getStringExtra("id" + i) + ",";
                    }
                } else {
                    break;
                }
            }
            // Drops the trailing comma ("a," becomes "a"). With no id extras img_ids stays "".
            if (img_ids.length() > 1) {
                img_ids = img_ids.substring(0, img_ids.length() - 1);
            }

            Log.d("tag", img_ids);
        }
    }

    private String img_ids = "";

    private void makeMv() {
        // tid falls back to 0 when topic_id is blank, and img_ids goes into the URL as it stands.
        String url = TomoUtil.host_api + "502&appid=" + TomoUtil.getAppid() + "&userid=" + TomoUtil.getUserid(getApplicationContext()) + "&themeid=" + moban_id +
                "&img="+img_ids+"&tid=" + (TomoUtil.isBlank(topic_id) ? "0" : topic_id);
        Log.d("res mv:",url);
        RequestParams params = new RequestParams();
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.d(tag, responseInfo.result);
                JSONObject json = null;
                try {
                    // The reply is a JSON object whose msg field holds the page URL; setting
                    // weburl here is what lets the share handlers proceed.
                    json = new JSONObject(responseInfo.result);
                    weburl = json.getString("msg");
                    Log.e("TAg",weburl);
                    wv_mv.loadUrl(weburl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Targets API 17 because setMediaPlaybackRequiresUserGesture was added in JELLY_BEAN_MR1.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void initView() {
        my_recycler_view = (RecyclerView) findViewById(R.id.my_recycler_view);
        wv_mv = (WebView) findViewById(R.id.wv_mv);
        wv_mv.getSettings().setJavaScriptEnabled(true);
        wv_mv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Caching is off, so each makeMv result page loads from the network.
        wv_mv.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        wv_mv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        wv_mv.getSettings().setMediaPlaybackRequiresUserGesture(true);
        wv_mv.setHorizontalScrollBarEnabled(false);
        wv_mv.setVerticalScrollBarEnabled(false);

        // Keeps the WebView's default user-agent string and appends " Rong/2.0" to it.
        wv_mv.getSettings().setUserAgentString(wv_mv.getSettings().getUserAgentString()+" Rong/2.0");

        wv_mv.getSettings().setSupportZoom(false);
        wv_mv.getSettings().setBuiltInZoomControls(true);

        wv_mv.getSettings().setLoadWithOverviewMode(true);
        wv_mv.getSettings().setUseWideViewPort(true);
        wv_mv.getSettings().setDefaultTextEncodingName("utf-8");
        wv_mv.getSettings().setAllowFileAccess(true);
        // Links inside the page load in this same WebView; returning true marks the URL as handled
        // here.
        wv_mv.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.generateLayoutParams(layoutManager.generateDefaultLayoutParams());
        my_recycler_view.setLayoutManager(layoutManager);
        adapter = new MyAdapter(datas);
        my_recycler_view.setAdapter(adapter);
    }

    /**
     * Share panel, looked up on the first share call; cancel_share expects share to have run
     * first.
     */
    FrameLayout bottomshare;

    public void cancel_share(View view) {
        bottomshare.setVisibility(View.GONE);
    }

    public void share(View view) {
        if (bottomshare == null)
            bottomshare = (FrameLayout) findViewById(R.id.bottomshare);
        if (bottomshare.getVisibility() != View.VISIBLE)
            bottomshare.setVisibility(View.VISIBLE);
    }

    private String weburl;

    /**
     * Passes weburl, TASK_NAME and award_type 4 to WXEntryActivity, then hides the panel.
     */
    public void share2weixin(View view) {
        if (TomoUtil.isBlank(weburl)) {
            Toast.makeText(context, "mv还没有生成呢，再等下分享吧", Toast.LENGTH_SHORT).show();
        } else {
            Log.e("TAG", " share2weixin()");
            Intent it = new Intent(context, WXEntryActivity.class);
            it.putExtra("action_flag", "share2weixin");
            it.putExtra("weburl", weburl);
            it.putExtra("TASK_NAME",task_name);
            it.putExtra("award_type", "4");
            startActivity(it);
            cancel_share(view);
        }
    }

    /**
     * Same as share2weixin except for the action_flag value.
     */
    public void share2pengyouquan(View view) {
        if (TomoUtil.isBlank(weburl)) {
            Toast.makeText(context, "mv还没有生成呢，再等下分享吧", Toast.LENGTH_SHORT).show();
        } else {
            Log.e("TAG", " share2pengyouquan()");
            Intent it = new Intent(context, WXEntryActivity.class);
            it.putExtra("action_flag", "share2pengyouquan");
            it.putExtra("weburl", weburl);
            it.putExtra("award_type", "4");
            it.putExtra("TASK_NAME", task_name);
            startActivity(it);
            cancel_share(view);
        }
    }

    @Override
    public void zhezhao(View view) {
        cancel_share(view);
    }

    /**
     * Shows each template's faceimg in a row and turns taps into new makeMv calls. lastClick
     * records the last position sent and starts at 0, because getMoban already requested entry 0.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        private List<Map<String, String>> mDataset;
        private int lastClick = 0;

        public MyAdapter(List<Map<String, String>> myDataset) {
            mDataset = myDataset;
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = View.inflate(getApplicationContext(), R.layout.activity_mv_item, null);
            return new ViewHolder(v);
        }

        @SuppressLint("NewApi")
        @Override
        public void onBindViewHolder(final MyAdapter.ViewHolder holder, final int position) {
            // When every item fits on screen, the first item's left padding centres the row. Each
            // item takes 80dp rounded to pixels plus 30px of padding: at scale 2 that is 190px. On
            // a 1080px screen 5 items fit, and with 3 items marginW is 1080 - 570 = 510, giving a
            // left padding of 255 + 15 = 270.
            if (position == 0 && getItemCount() <= getVisibilityCount(getApplicationContext())) {
                int marginW = getScreenWidth(getApplicationContext()) - getItemCount() * ((int) (80 * scale + 0.5f) + 30);
                Log.e("TAG", marginW / 2 + "编剧");
                holder.root.setPadding(marginW / 2 + 15, 0,15,0);
            }

            BitmapUtilsHelper.display(holder.mImageView, datas.get(position).get("faceimg"));

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the item already shown sends no request; moban_id is changed before
                    // makeMv reads it.
                    if (lastClick != position) {
                        moban_id = datas.get(position).get("id");
                        makeMv();
                        lastClick = position;
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public View root;
            public ImageView mImageView;

            public ViewHolder(View v) {
                super(v);
                root = v;
                // These 15px on each side are the 30px added to every item width in the layout
                // sums.
                root.setPadding(15,0,15,0);
                mImageView = (ImageView) root.findViewById(R.id.iv_mv_icon);
            }
        }
    }

    /**
     * Number of whole items that fit across the screen, using the same item width as
     * onBindViewHolder; integer division drops a partial item, so 1080 / 190 gives 5.
     */
    public static int getVisibilityCount(Context context) {
        Log.e("TAG", getScreenWidth(context) / (((int) (80 * scale + 0.5f) + 30)) + "个");
        return getScreenWidth(context) / (((int) (80 * scale + 0.5f) + 30));
    }

    /**
     * Returns the display width in pixels.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        Log.e("TAG", outMetrics.widthPixels + "屏幕宽度");
        return outMetrics.widthPixels;
    }

    @Override
    public void goback(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Destroys the WebView before the activity itself is torn down.
        wv_mv.destroy();
        super.onDestroy();
    }
}
