/*
 * Shows a paged list of the users the viewer follows and lets each one be unfollowed after a
 * confirmation dialog. onCreate sets up the list and requests the first page, and the
 * PagingListView callback requests later pages. ReqOk type 1 appends each reply's users to datas
 * for MyAdapter to draw. unfollow reads the row index tagged on the tapped button, asks for
 * confirmation, and sends the 107 request only when the user confirms. A reply with code 1 removes
 * that row from datas. page, hasmore, datas and isUnfollowing are shared across these callbacks.
 */
package com.dalrara.topic.mycenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowActivity extends Activity {
    String tag = "[FollowActivity]";
    final String host = TomoUtil.host_api;
    PagingListView lv;
    MyAdapter myAdapter;
    List<Map<String, String>> datas;
    int perpage_num = 10;
    /**
     * page is the next page to ask for, starting at 1 and advanced by each list reply. hasmore
     * keeps the server's flag, and only "y" permits another request.
     */
    int page = 1;
    String hasmore = "y";
    String userid;
    String appid = TomoUtil.getAppid();

    EmptyViewTuiJian emptyView;

    int lastitem = 0;
    /**
     * Set when the user confirms an unfollow and cleared by the reply or by ReqErr. While it is
     * set, unfollow only shows a toast.
     */
    private boolean isUnfollowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);

        userid = TomoUtil.getUserid(this);
        datas = new ArrayList<Map<String, String>>();
        lv = (PagingListView) findViewById(R.id.followlist);
        View head = LayoutInflater.from(this).inflate(R.layout.empty_view_head, null);
        TextView tuijian_text = (TextView) head.findViewById(R.id.tuijian_text);
        ImageView tuijian_icon = (ImageView) head.findViewById(R.id.tuijian_icon);
        tuijian_text.setText("关注更多火星图神...");
        tuijian_icon.setImageResource(R.mipmap.tuijian_fans_icon);
        // The non-selectable header shifts list positions by one, which is why the click handler
        // uses id instead of position.
        lv.addHeaderView(head, null, false);
        emptyView = new EmptyViewTuiJian(this, 2);
        ((ViewGroup) lv.getParent()).addView(emptyView);
        emptyView.setBackgroundColor(Color.rgb(245, 245, 245));
        myAdapter = new MyAdapter();
        lv.setAdapter(myAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent it = new Intent(FollowActivity.this,UserInfoActivity.class);
                // id comes from getItemId, which returns the index into datas, while position also
                // counts the header.
                it.putExtra("userid",datas.get((int)id).get("user_id"));
                startActivity(it);
            }
        });
        // The footer stays idle until the first reply says whether more pages exist.
        lv.setHasMoreItems(false);
        lv.setPagingableListener(new PagingListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                // With no more pages, no request will be made to clear the loading state, so it is
                // cleared here.
                if ("y".equals(hasmore)) {
                    getData();
                } else {
                    lv.setIsLoading(false);
                }

            }
        });
        // First page request, allowed because hasmore starts as "y".
        getData();
    }

    /**
     * Builds the current page's URL and queues a GET that ReqOk type 1 handles; with the defaults
     * the first URL ends in "&num=10&page=1". It sends nothing once hasmore is anything but "y".
     */
    void getData() {
        if ("y".equals(hasmore)) {
            String url = host + "121&appid=" + appid + "&userid=" + userid + "&num=" + perpage_num + "&page=" + page;
            Log.e("TAG", url);
            RequestQueue rq = TomoUtil.queue(this);
            StringRequest req = new StringRequest(Request.Method.GET, url, new ReqOk(1), new ReqErr());
            rq.add(req);
        }
    }

    /**
     * Row views cached in the row's tag so recycled rows reuse them without findViewById.
     */
    class ViewHolder {
        ImageView iv;
        TextView tv;
        FrameLayout cancel_guanzhu;
    }

    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int i) {
            return datas.get(i);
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
                convertView = LayoutInflater.from(FollowActivity.this).inflate(R.layout.follow_item, null);
                holder.iv = (ImageView) convertView.findViewById(R.id.follow_headimg);
                holder.tv = (TextView) convertView.findViewById(R.id.follow_nick);
                holder.cancel_guanzhu = (FrameLayout) convertView.findViewById(R.id.cancel_guanzhu);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Map<String, String> data = datas.get(i);
            // toString throws on a missing key, but the list parser stores all four keys for every
            // row it adds.
            String imgurl = data.get("headimg").toString();
            String userid = data.get("user_id").toString();
            holder.iv.setTag(userid);
            BitmapUtilsHelper.display(holder.iv, imgurl);
            holder.tv.setText(data.get("nick").toString());

            // unfollow casts this tag to Integer, so it must be called with this button or a view
            // tagged the same way.
            holder.cancel_guanzhu.setTag(i);
            return convertView;
        }
    }

    /**
     * List and unfollow requests share this listener, so any failure releases the unfollow lock
     * and stops the list's loading state.
     */
    private class ReqErr implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.d("ReqErr", "err");
            if (isUnfollowing) {
                isUnfollowing = false;
            }
            lv.setIsLoading(false);
        }
    }

    /**
     * Confirms before unfollowing. The lock is checked on tap but set only when the user confirms,
     * so it blocks taps while a request is outstanding, not while the dialog is open.
     */
    public void unfollow(final View v) {
        if (isUnfollowing) {
            Toast.makeText(this, "点的太快了", Toast.LENGTH_SHORT).show();
        } else {
            final int position = (Integer) v.getTag();
            // The button labels are styled text: 是 in gray and 否 in #e60044, both 18 dp converted
            // to pixels. Each span covers the single character, from 0 to 1.
            SpannableStringBuilder sb = new SpannableStringBuilder("是");
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(153, 153, 153));
            sb.setSpan(fcs, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            AbsoluteSizeSpan bs = new AbsoluteSizeSpan(DensityUtil.dip2px(18));
            sb.setSpan(bs, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableStringBuilder sbno = new SpannableStringBuilder("否");
            sbno.setSpan(new ForegroundColorSpan(Color.parseColor("#e60044")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sbno.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            View cnt_view = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
            TextView cnt = (TextView) cnt_view.findViewById(R.id.alert_cnt);
            cnt.setText("确定取消关注：" + datas.get(position).get("nick"));
            // The 是 button sends the 107 request for the captured row. 否 has no listener, so it
            // only closes the dialog.
            new AlertDialog.Builder(this)
                    .setPositiveButton(sb, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The lock is taken only here, once the user confirms.
                            isUnfollowing = true;
                            String url = host + "107&appid=" + appid + "&userid=" + userid + "&followed_id=" + datas.get(position).get("user_id").toString();
                            Log.e(tag, url);
                            RequestQueue rq = TomoUtil.queue(FollowActivity.this);
                            StringRequest req = new StringRequest(Request.Method.GET, url, new ReqOk(2, position), new ReqErr());
                            rq.add(req);
                        }
                    })
                    .setNegativeButton(sbno, null).setView(cnt_view).show();
        }
    }

    public void goback(View v) {
        finish();
    }

    private class ReqOk implements Response.Listener<String> {
        //1：获取列表，2：取消关注
        private int type;
        /**
         * Row index captured when the request is sent; only the unfollow reply uses it.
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
                        // page advances before parsing, so a reply that fails to parse still moves
                        // the next request on to the following page.
                        page++;
                        JSONObject res = new JSONObject(resp);
                        hasmore = res.getString("hasmore");
                        JSONArray list = res.getJSONArray("list");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject user = list.getJSONObject(i);
                            Map<String, String> map = new HashMap<String, String>();
                            // Every field here is required. If one is missing, getString throws
                            // and the loop stops, leaving that page's earlier users in datas, and
                            // the catch still attaches the empty view.
                            map.put("user_id", user.getString("user_id"));
                            map.put("nick", user.getString("real_name"));
                            map.put("headimg", user.getString("headimgurl"));
                            map.put("is_follow", user.getString("is_follow"));
                            datas.add(map);
                        }
                        // The empty view is attached only after a reply, and the list shows it
                        // whenever datas is empty.
                        lv.setEmptyView(emptyView);
                        myAdapter.notifyDataSetChanged();
                        lv.setIsLoading(false);
                        // More pages are offered only while the server reports "y".
                        lv.setHasMoreItems("y".equals(hasmore));

                    } catch (Exception e) {
                        lv.setEmptyView(emptyView);
                        e.printStackTrace();
                    }
                    break;
                case 2:

                    // Released before parsing, so a malformed reply cannot leave unfollow blocked.
                    isUnfollowing = false;
                    try {
                        JSONObject data = new JSONObject(resp);
                        String flag = data.getString("code");
                        // On code "1" the row is removed and later rows shift down by one.
                        // notifyDataSetChanged reruns getView, which re-tags each button with its
                        // new index. Any other code leaves the list as it was.
                        if ("1".equals(flag)) {
                            datas.remove(position);
                            lv.setEmptyView(emptyView);
                            myAdapter.notifyDataSetChanged();

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }

        }
    }
}
