/*
 * Shows a paged list of users fetched as JSON through Volley and lets the viewer follow or
 * unfollow each one. onCreate sets up the list and requests the first page, and the PagingListView
 * callback requests later pages. Each list reply is parsed by ReqOk into row maps that are
 * appended to datas, which MyAdapter draws. follow uses the row index tagged on the tapped view to
 * send a request, and a reply with code 1 flips that row's stored is_follow value. The callbacks
 * share page, hasmore, datas and isFollowing.
 */
package com.dalrara.topic.mycenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalrara.topic.R;
import com.dalrara.topic.user.UserInfoActivity;
import com.dalrara.topic.view.EmptyViewTuiJian;
import com.dalrara.topic.view.LoadMorelistview.PagingListView;
import com.dalrara.util.BitmapUtilsHelper;
import com.dalrara.util.TomoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 粉丝
 *
 */
public class FansActivity extends Activity {
    /**
     * Intent extra keys, both read only when URL is present: URL replaces the built-in list
     * address and TITLE fills the title view.
     */
    public static final String TITLE = "title";
    public static final String URL = "url";
    String tag = "[FansActivity]";
    final String host = TomoUtil.host_api;
    PagingListView lv;
    MyAdapter myAdapter;
    List<Map<String, String>> datas;
    String url;
    /**
     * Paging state: page is the next page to ask for, starting at 1 and advanced by each list
     * reply, and hasmore keeps the server's flag, where only the exact string "y" permits another
     * request.
     */
    int perpage_num = 10;
    int page = 1;
    String hasmore = "y";
    String userid;
    String appid = TomoUtil.getAppid();

    /**
     * Set while a follow request is in flight; follow drops taps until ReqOk or ReqErr clears it.
     */
    private boolean isFollowing;
    Context context;
    String title;

    EmptyViewTuiJian emptyView;

    int lastitem = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fans);
        userid = TomoUtil.getUserid(this);

        context = this;
        datas = new ArrayList<Map<String, String>>();
        lv = (PagingListView) findViewById(R.id.fanslist);
        View head = LayoutInflater.from(this).inflate(R.layout.empty_view_head, null);
        TextView tuijian_text = (TextView) head.findViewById(R.id.tuijian_text);
        ImageView tuijian_icon = (ImageView) head.findViewById(R.id.tuijian_icon);
        tuijian_text.setText("关注你的图粉如下：");
        tuijian_icon.setImageResource(R.mipmap.tuijian_guanzhu_icon);
        // The header is added before setAdapter and is not selectable, so list positions run one
        // ahead of indexes into datas.
        lv.addHeaderView(head, null, false);
        emptyView = new EmptyViewTuiJian(context, 1);
        ((ViewGroup) lv.getParent()).addView(emptyView);
        emptyView.setBackgroundColor(Color.rgb(245, 245, 245));
        Intent intent = getIntent();
        // Without the URL extra, url stays null, getData uses the built-in address, and the title
        // view keeps its layout text.
        if (intent.hasExtra(URL)) {
            url = intent.getStringExtra(URL);

            TextView tv = (TextView) findViewById(R.id.title);
            tv.setText(intent.getStringExtra(TITLE));
        }
        myAdapter = new MyAdapter();
        lv.setAdapter(myAdapter);
        // The footer stays idle until the first reply says whether more pages exist.
        lv.setHasMoreItems(false);
        lv.setPagingableListener(new PagingListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                // With no more pages, no request is made, so loading is switched off here instead
                // of in a reply handler.
                if ("y".equals(hasmore)) {
                    getData();
                } else {
                    lv.setIsLoading(false);
                }
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                Intent it = new Intent(context, UserInfoActivity.class);
                // id is the adapter id (getItemId returns the data index), which excludes the
                // header. index counts the header, so index 1 maps to id 0.
                it.putExtra("userid", datas.get((int) id).get("user_id"));
                startActivity(it);
            }
        });
        // First page request, allowed because hasmore starts as "y".
        getData();

    }

    /**
     * Queues a GET for the current page whose reply goes to ReqOk type 1, and sends nothing once
     * hasmore is not "y". With the defaults the first request ends in "&num=10&page=1". page moves
     * to 2 only when that reply arrives, so a call made before then asks for page 1 again.
     */
    void getData() {
        if ("y".equals(hasmore)) {
            // url stays the list's address without num and page; each page adds its own.
            String url_page;
            if (TomoUtil.isBlank(url)) {
                url_page = host + "120&appid=" + appid + "&userid=" + userid + "&num=" + perpage_num + "&page=" + page;
                Log.e("wangb", url_page);
            } else {
                url_page = url + "&num=" + perpage_num + "&page=" + page;
                Log.e("wangb", url_page);
            }
            RequestQueue rq = TomoUtil.queue(this);
            StringRequest req = new StringRequest(Request.Method.GET, url_page, new ReqOk(1), new ReqErr());
            rq.add(req);
        }
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView iv;
        TextView tv;
        FrameLayout follow_root;
        CheckBox is_followed;
    }

    /**
     * Draws rows straight from datas. getItem returns null, so code that needs a row looks it up
     * through getItemId, which is the index into datas.
     */
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(FansActivity.this).inflate(R.layout.fans_item, null);
                holder.iv = (ImageView) convertView.findViewById(R.id.fans_headimg);
                holder.tv = (TextView) convertView.findViewById(R.id.fans_nick);
                holder.follow_root = (FrameLayout) convertView.findViewById(R.id.follow_root);
                holder.is_followed = (CheckBox) convertView.findViewById(R.id.fans_is_followed);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            Map<String, String> data = datas.get(i);
            String imgurl = data.get("headimg");
            String userid = data.get("user_id");
            BitmapUtilsHelper.display(holder.iv, imgurl, false);
            holder.tv.setText(data.get("nick"));
            // The viewer's own entry gets no checkbox. Other rows are checked only when is_follow
            // is exactly "y", so a missing key shows as not followed.
            if (FansActivity.this.userid.equals(data.get("user_id"))) {
                holder.is_followed.setVisibility(View.GONE);
            } else {
                holder.is_followed.setVisibility(View.VISIBLE);
                holder.is_followed.setChecked("y".equals(data.get("is_follow")));
            }
            // follow reads this index back by casting the tag to Integer, so it must be called
            // with this checkbox or a view tagged the same way.
            holder.is_followed.setTag(i);
            return convertView;
        }
    }

    /**
     * Sends the 107 request when the row's is_follow is "y" and the 106 request otherwise, with
     * the row's user id as followed_id. Only one request runs at a time: a tap while isFollowing
     * is set does nothing and gives no feedback.
     */
    public void follow(View v) {
        if (!isFollowing) {
            isFollowing = true;
            int position = (Integer) v.getTag();
            String url;
            if ("y".equals(datas.get(position).get("is_follow"))) {
                url = host + "107&appid=" + appid + "&userid=" + userid + "&followed_id=" + datas.get(position).get("user_id").toString();
            } else {
                url = host + "106&appid=" + appid + "&userid=" + userid + "&followed_id=" + datas.get(position).get("user_id").toString();
            }
            Log.e(tag, url);
            RequestQueue rq = TomoUtil.queue(this);
            StringRequest req = new StringRequest(Request.Method.GET, url, new ReqOk(2, position), new ReqErr());
            rq.add(req);
        }
    }

    public void goback(View v) {
        finish();
    }

    /**
     * List and follow requests share this listener, so a failure of either releases the follow
     * lock and stops the list's loading state.
     */
    private class ReqErr implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.d("ReqErr", "err");
            if (isFollowing) {
                isFollowing = false;
            }
            lv.setIsLoading(false);
        }
    }

    private class ReqOk implements Response.Listener<String> {
        //1：获取列表，2：关注/取消关注
        private int type;
        /**
         * Index into datas captured when the follow request is sent. This class only appends to
         * datas, so the index still names the same row when the reply arrives.
         */
        private int position;

        ReqOk(int type) {
            this.type = type;
        }

        ReqOk(int type, int position) {
            this(type);
            this.position = position;
        }

        @Override
        public void onResponse(String resp) {
            switch (type) {
                case 1:
                    try {
                        // page advances before the body is parsed, so a reply that fails to parse
                        // still moves the next request on to the following page.
                        page++;
                        JSONObject res = new JSONObject(resp);
                        hasmore = res.getString("hasmore");
                        JSONArray list = res.getJSONArray("list");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject user = list.getJSONObject(i);
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("user_id", user.getString("user_id"));
                            map.put("nick", user.getString("real_name"));
                            map.put("headimg", user.getString("headimgurl"));
                            // is_follow is optional. A row without it shows unchecked, and tapping
                            // it sends the 106 request.
                            if (user.has("is_follow")) {
                                map.put("is_follow", user.getString("is_follow"));
                            }
                            datas.add(map);
                        }
                        // The empty view is attached only after a reply, and the list shows it
                        // whenever datas is empty, because the header does not count as content.
                        lv.setEmptyView(emptyView);
                        myAdapter.notifyDataSetChanged();
                        lv.setIsLoading(false);
                        // More pages are offered only while the server reports "y".
                        lv.setHasMoreItems("y".equals(hasmore));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:

                    // The lock is released before parsing, so a malformed reply cannot leave
                    // follow blocked.
                    isFollowing = false;
                    try {
                        JSONObject data = new JSONObject(resp);
                        String flag = data.getString("code");
                        // Only code "1" flips the stored flag, turning "y" into "n" and anything
                        // else into "y". notifyDataSetChanged then sets each checkbox from the
                        // map, so the checkbox always ends up matching the stored flag.
                        if ("1".equals(flag))
                            datas.get(position).put("is_follow", "y".equals(datas.get(position).get("is_follow")) ? "n" : "y");
                        lv.setEmptyView(emptyView);
                        myAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

        }
    }
}
