/*
 * Shows a one-to-one message thread between the logged-in user and the user given in the "uid"
 * extra: it loads the thread page by page, polls for new messages and sends replies. Every network
 * reply goes to one ReqOk listener, which puts pages from getData at the front of datas and polled
 * messages from getNew at its end. MsgAdapter draws that same list. The handler runs the timed
 * work: message 3 calls getNew and posts itself again every 10 seconds until onDestroy clears the
 * queue. lastData carries the newest time from one request to the next, isdoing allows one page
 * request at a time, and myNew holds sent messages shown locally until the next merge.
 */
package com.dalrara.topic.mycenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationModel;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.topic.avalidations.MsgValidation;
import com.dalrara.topic.user.UserInfoActivity;
import com.dalrara.util.BitmapUtilsHelper;
import com.dalrara.util.TomoUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMsgDetailActivity extends BaseActivity {
    String tag = "[MyMsgDetailActivity]";
    final String host = TomoUtil.host_api;
    /**
     * Starts as the current time in epoch seconds. It is sent as "time" by getNew and replaced by
     * the newest message time of the first page and of each poll.
     */
    private String lastData = "" + System.currentTimeMillis() / 1000;

    SwipeRefreshLayout swipeRefreshLayout;
    private int page = 1;

    ListView lv;
    LinearLayout bottomarea;
    EditText et_msg;

    List<Map<String, String>> datas;

    MsgAdapter adapter;
    private String userid;
    private String appid;
    private String targetid;
    private TextView tv_msg_send;

    private EditTextValidator editTextValidator;
    private String targetheading;
    /**
     * Set from each page reply's "has_more"; any value other than "y" stops getData from sending
     * more page requests.
     */
    private String hasMore = "y";
    /**
     * Runs on the main thread, so the background refresh thread can hand UI work to it by message
     * number: 1 stops the spinner, 2 reloads page 1, and 3 polls and schedules the next poll 10000
     * ms later. This forms a loop that only removeCallbacksAndMessages in onDestroy ends.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    swipeRefreshLayout.setRefreshing(false);
                    break;
                case 2:
                    getData(1);
                    break;
                case 3:
                    getNew();
                    mHandler.sendEmptyMessageDelayed(3, 10000);
                    break;
            }
        }
    };
    String headimg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_msg_detail);
        userid = TomoUtil.getUserid(getApplicationContext());
        appid = TomoUtil.getAppid();
        headimg = TomoUtil.getLocalUserinfo(context).getHeadimg();
        // An avatar path that does not start with "http" is treated as relative and prefixed with
        // TomoUtil.HTTP_URL; this URL is shown on messages the user sends.
        headimg = headimg.startsWith("http") ? headimg : TomoUtil.HTTP_URL + headimg;
        Intent intent = getIntent();
        // The partner's id is the sender in every query and the receiver of every sent message.
        targetid = intent.getStringExtra("uid");
        targetheading = intent.getStringExtra("heading");
        init();
    }

    private void init() {
        lv = (ListView) findViewById(R.id.lv);
        bottomarea = (LinearLayout) findViewById(R.id.bottomarea);
        et_msg = (EditText) findViewById(R.id.et_msg);
        et_msg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Grows the box, and the bar holding it, to fit the text, counting one character
                // per text-size width. With width 600 and text size 40, 15 characters fit a line,
                // so 32 characters need 32/15 = 2.13, rounded up to 3 lines. That gives 3*40 + 3*9
                // = 147 px for the box and 157 px for the bar. While the text fits in one line,
                // the heights are left as they are.
                String contents = et_msg.getText().toString();
                int len = contents.length();
                int width = et_msg.getWidth();
                int height = et_msg.getHeight();
                float px = et_msg.getTextSize();//单位是px
                float lineSpace = et_msg.getLineSpacingExtra();
                double length = Math.floor(width / px);
                Log.d(tag, "内容长度:" + len + ", 控件宽度:" + width + ", 字体大小:" + px + ", 行间距:" + lineSpace + ", length:" + length);
                if (len > length) {//需要的行数
                    ViewGroup.LayoutParams lp = et_msg.getLayoutParams();
                    int line = len % length == 0 ? (int) (len / length) : (int) (len / length) + 1;
                    int need_h = (int) (line * px) + line * 9;
                    Log.d(tag, "需要行数：" + line + ", 需要高度：" + need_h);
                    lp.height = need_h;
                    et_msg.setLayoutParams(lp);


                    ViewGroup.LayoutParams lp_bottom = bottomarea.getLayoutParams();
                    lp_bottom.height = need_h + 10;
                    bottomarea.setLayoutParams(lp_bottom);

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The adapter holds this same list, so every change to datas followed by
        // notifyDataSetChanged shows up in the ListView.
        datas = new ArrayList<>();
        adapter = new MsgAdapter(datas);
        lv.setAdapter(adapter);
        tv_msg_send = (TextView) findViewById(R.id.tv_msg_send);

        // Binds the send view to a check of et_msg with MsgValidation; dosend asks the validator
        // again before anything is sent.
        editTextValidator = new EditTextValidator(this)
                .setButton(tv_msg_send)
                .add(new ValidationModel(et_msg, new MsgValidation()))
                .execute();
        editTextValidator.setEnabled(false);

        initRefresh();
        // Starts the polling loop; the first getNew runs 10 seconds after the screen is built.
        mHandler.sendEmptyMessageDelayed(3, 10000);
    }

    private void initRefresh() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        // 顶部刷新的样式
        swipeRefreshLayout.setProgressViewOffset(true, 0, 50);
        swipeRefreshLayout.setDistanceToTriggerSync(50);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each pull asks for the next older page; getData moves page on only when
                        // it sends the request. This runs off the main thread, so the spinner is
                        // stopped through the main-thread handler.
                        getData(page + 1);
                        mHandler.sendEmptyMessage(1);
                    }
                }).start();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first page is loaded here, while nothing is shown yet. Once it is shown or a
        // pull has advanced page, coming back to the activity does not reload.
        if (page == 1 && datas.isEmpty()) {
            getData(1);
        }
    }


    /**
     * 获得最新数据
     */
    void getNew() {
        // Sends the same thread query as getData, but always page 1, with up to 50 items and the
        // lastData time; ReqOk merges the reply at the end of datas. It is not guarded by isdoing,
        // so a poll can overlap a page request.
        String url = host + "125&appid=" + appid + "&userid=" + userid + "&userid_send="
                + targetid + "&userid_recieve=" + userid
                + "&page=1&num=50&time=" + lastData;
        Log.e(tag + "拉取", url);

        RequestQueue queue = TomoUtil.queue(MyMsgDetailActivity.this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new ReqOk(GET_NEW),
                new ReqErr());
        queue.add(stringRequest);
    }

    /**
     * Polled messages collected for one merge and emptied after it.
     */
    private List<Map<String, String>> news = new ArrayList<>();
    /**
     * Items that sendMsg added locally since the last merge with existing data; that merge removes
     * them from datas before it appends the polled ones.
     */
    private List<Map<String, String>> myNew = new ArrayList<>();
    /**
     * These values tell ReqOk which kind of request a reply belongs to.
     */
    private final int GET_MSG = 1;
    private final int GET_NEW = 2;

    /**
     * True from the moment getData sends a page request until its reply is parsed or any request
     * fails; while it is set, further getData calls do nothing.
     */
    boolean isdoing;

    void getData(int page) {
        // A call made while a page request is out, or after the server has reported no more pages,
        // is dropped without changing page.
        if ("y".equals(hasMore) && !isdoing) {
            isdoing = true;
            this.page = page;
            String url = host + "125&appid=" + appid + "&userid=" + userid + "&userid_send="
                    + targetid + "&userid_recieve=" + userid
                    + "&page=" + page + "&num=5";
            Log.e(tag + "获取", url);

            RequestQueue queue = TomoUtil.queue(MyMsgDetailActivity.this);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new ReqOk(GET_MSG),
                    new ReqErr());
            queue.add(stringRequest);
        }
    }

    /**
     * 回应消息处理
     */
    private class ReqOk implements Response.Listener<String> {
        private int type;

        ReqOk(int type) {
            this.type = type;
        }

        @Override
        public void onResponse(String response) {
            Log.e(tag, response + type);

            // Both request kinds share one reply layout: "list" holds groups, each with a "time"
            // and a "msg" array, and the messages are flattened into maps with the same keys.
            switch (type) {
                case GET_MSG:// 获得消息
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        hasMore = jsonObject.getString("has_more");
                        JSONArray info = new JSONArray(jsonObject.getString("list"));
                        for (int i = 0; i < info.length(); i++) {
                            JSONObject obj = info.getJSONObject(i);
                            String time = obj.getString("time");
                            JSONArray msgs = new JSONArray(obj.getString("msg"));
                            for (int j = 0; j < msgs.length(); j++) {
                                JSONObject msginfo = msgs.getJSONObject(j);
                                Map<String, String> item = new HashMap<>();
                                item.put("userid_send", msginfo.getString("userid_send"));
                                item.put("userid_recieve",
                                        msginfo.getString("userid_recieve"));
                                item.put("create_time", msginfo.getString("create_time"));
                                // Content equal to the fixed string that sendMsg uses for a typed
                                // "0" is shown as "0" again.
                                if ("65a1c95e0d7ef939".equals(msginfo.getString("content"))) {
                                    item.put("content", "0");
                                } else {
                                    item.put("content", msginfo.getString("content"));
                                }
                                item.put("img", msginfo.getString("img"));
                                // The time of page 1's very first message (the newest) becomes the
                                // cursor for the next poll; older pages leave it.
                                if (page == 1 && i == 0 && j == 0) {
                                    lastData = msginfo.getString("time");
                                }
                                // Only the first message of each group carries the group's time,
                                // which the adapter shows as a date line; the other messages hide
                                // it.
                                if (j == 0) {
                                    item.put("time", time);
                                }
                                // Putting each item at index 0 reverses the reply order and places
                                // an older page above what is already shown.
                                datas.add(0, item);

                            }
                        }

                    } catch (Exception e) {
                        // A malformed reply stops parsing, but messages added before the failure
                        // stay in datas. isdoing is still cleared below, so the next pull can run.
                        e.printStackTrace();
                    }

                    Log.d("total", datas.size() + "");

                    if (datas.size() > 0) {
                        adapter.notifyDataSetChanged();
                    }

                    isdoing = false;
                    break;
                case GET_NEW:
                    // A blank reply is ignored, and lastData keeps its value.
                    if (!TomoUtil.isBlank(response)) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray info = new JSONArray(jsonObject.getString("list"));
                            for (int i = 0; i < info.length(); i++) {
                                JSONObject obj = info.getJSONObject(i);
                                String time = obj.getString("time");
                                JSONArray msgs = new JSONArray(obj.getString("msg"));
                                for (int j = 0; j < msgs.length(); j++) {
                                    JSONObject msginfo = msgs.getJSONObject(j);
                                    Map<String, String> item = new HashMap<>();
                                    item.put("userid_send", msginfo.getString("userid_send"));
                                    item.put("userid_recieve",
                                            msginfo.getString("userid_recieve"));
                                    item.put("create_time", msginfo.getString("create_time"));
                                    if ("65a1c95e0d7ef939".equals(msginfo.getString("content"))) {
                                        item.put("content", "0");
                                    } else {
                                        item.put("content", msginfo.getString("content"));
                                    }
                                    item.put("img", msginfo.getString("img"));
                                    // Unlike a page reply, every poll reply with messages moves
                                    // the cursor to the time of its first message.
                                    if (i == 0 && j == 0) {
                                        lastData = msginfo.getString("time");
                                    }

                                    news.add(0, item);

                                }
                            }

                            // Each message went in front, so after all groups (newest first)
                            // news stands oldest first; it is merged once and emptied.
                            if (datas.size() > 0 && news.size() > 0) {
                                // The local copies of messages sent since the last merge are
                                // dropped before the polled messages are appended.
                                datas.removeAll(myNew);
                                datas.addAll(news);

                                news.clear();
                                myNew.clear();

                                adapter.notifyDataSetChanged();
                                lv.setSelection(lv.getBottom());// 滚动到最底部
                            } else if (datas.size() == 0 && news.size() > 0) {
                                datas.addAll(news);
                                news.clear();

                                adapter.notifyDataSetChanged();
                                lv.setSelection(lv.getBottom());// 滚动到最底部
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    break;
            }
        }
    }

    /**
     * 错误消息处理
     */
    private class ReqErr implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Page requests and polls share this listener, so a failed poll also clears isdoing.
            Log.d("ReqErr", "err");
            isdoing = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Removing every pending message ends the 10-second poll loop; otherwise message 3 would
        // keep posting itself and calling getNew after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void dosend(View view) {
        // Click handler for the send view; nothing is sent unless the validator accepts the text.
        if (editTextValidator.validate()) {
            sendMsg(et_msg.getText().toString());
        }
    }

    private void sendMsg(String msg) {
        AjaxParams params = new AjaxParams();
        params.put("appid", TomoUtil.getAppid());
        params.put("userid", userid);
        params.put("user_sendee", targetid);
        // A message of exactly "0" is sent as a fixed string, which ReqOk turns back into "0".
        params.put("content", "0".equals(msg) ? "65a1c95e0d7ef939" : msg);

        FinalHttp fh = new FinalHttp();
        fh.post(TomoUtil.host_api + "126", params, new AjaxCallBack() {
            @Override
            public void onLoading(long count, long current) {
            }

            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                try {
                    JSONObject obj = new JSONObject(result.toString());
                    int code = obj.getInt("code");
                    // Only code 1 adds the message locally. It goes at the end of datas with the
                    // user's avatar and no time, and into myNew, so the next merge of polled
                    // messages removes it. Its content is read from the box when the reply
                    // arrives, and then the box is cleared.
                    if (1 == code) {
                        Map<String, String> item = new HashMap<>();
                        item.put("userid_send", userid);
                        item.put("userid_recieve", targetid);
                        item.put("content", et_msg.getText().toString());
                        item.put("img", headimg);
                        datas.add(item);
                        myNew.add(item);

                        et_msg.setText("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d("total", datas.size() + "");
                // The list is redrawn and scrolled even when the send was not accepted.
                adapter.notifyDataSetChanged();
                lv.setSelection(lv.getBottom());// 滚动到最底部
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                super.onFailure(t, strMsg);
            }
        });

    }

    /**
     * Draws datas, which it shares by reference with the activity, using the right-hand layout for
     * the user's own messages and the left-hand one for the partner's. getItem and getItemId carry
     * no data.
     */
    private class MsgAdapter extends BaseAdapter {
        List<Map<String, String>> msg_datas;

        public MsgAdapter(List<Map<String, String>> datas) {
            msg_datas = datas;
        }

        @Override
        public int getCount() {
            return msg_datas.size();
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
        public View getView(int i, View view, ViewGroup viewGroup) {

            Map<String, String> item = msg_datas.get(i);

            String time = item.get("time");

            final String userid_send = item.get("userid_send");
            Log.d(tag, "getView userid_send:" + userid_send + "userid:" + userid);
            String content = item.get("content");

            if (userid.equals(userid_send)) {
                // A new row is inflated on every call; the view passed in is not reused.
                view = LayoutInflater.from(MyMsgDetailActivity.this).inflate(R.layout.mymsg_detail_item_r, null);
            } else {
                view = LayoutInflater.from(MyMsgDetailActivity.this).inflate(R.layout.mymsg_detail_item_l, null);
            }

            TextView msg_date = (TextView) view.findViewById(R.id.msg_date);
            if (time != null && !"".equals(time)) {
                msg_date.setVisibility(View.VISIBLE);
                msg_date.setText(time);
            } else {
                // INVISIBLE keeps the date line's space in rows without a time, unlike GONE.
                msg_date.setVisibility(View.INVISIBLE);
            }

            ImageView headimg = (CircleImageView) view.findViewById(R.id.headimg);
            // Tapping the avatar opens UserInfoActivity for that row's sender.
            headimg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MyMsgDetailActivity.this.context, UserInfoActivity.class);
                    intent.putExtra("userid", userid_send);
                    startActivity(intent);
                }
            });
            BitmapUtilsHelper.display(headimg, item.get("img"), false);

            TextView contentView = (TextView) view.findViewById(R.id.content);
            contentView.setText(content);

            return view;
        }
    }
}
