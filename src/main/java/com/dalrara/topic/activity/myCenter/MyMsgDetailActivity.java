/*
 * Shows a one-to-one conversation between the signed-in user and another user: it loads history
 * pages from the server, polls for newer messages and sends new ones. onCreate reads both user IDs
 * and calls initViews, which binds MsgAdapter to the shared msgs list, sets up the send validator
 * and pull-to-refresh, and starts a Handler loop that calls pollLatest every 10 seconds. loadPage
 * puts older messages in front of msgs and, for page 1, records lastTime, which pollLatest sends
 * so that it asks only for later messages. sendMessage appends each sent message locally and to
 * sentMsgs, and pollLatest later swaps these for the server's copies. Each message is a string map
 * with keys such as userid_send, content, img and an optional time label.
 */
package com.dalrara.topic.activity.myCenter;

import android.content.Context;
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

import com.cndemoz.avalidations.EditTextValidator;
import com.squareup.okhttp.Request;
import com.dalrara.topic.R;
import com.dalrara.topic.activity.BaseActivity;
import com.dalrara.topic.activity.UserInfoActivity;
import com.dalrara.topic.bean.CommentBean;
import com.dalrara.topic.config.ApiConfig;
import com.dalrara.topic.utils.CommonUtils;
import com.dalrara.topic.utils.HttpClient;
import com.dalrara.topic.utils.ImageLoader;
import com.dalrara.topic.utils.ToastUtil;
import com.dalrara.topic.utils.callback.CommentCallback;
import com.dalrara.topic.utils.callback.StringCallback;
import com.cndemoz.avalidations.ValidationModel;
import com.dalrara.topic.avalidations.MsgValidation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMsgDetailActivity extends BaseActivity {
    /**
     * The other party's user ID, read from the "uid" extra. It is the sender filter when loading
     * and the recipient when sending.
     */
    String targetUid;
    private String heading;
    String myUid;
    private String myAppId;
    String myHeadImg;
    /**
     * Log tag used by getView.
     */
    String tag = "[MyMsgDetailActivity]";
    /**
     * ListView对象
     */
    ListView msgList;

    /**
     * 装填数据list
     */
    List<Map<String, String>> msgs;

    /**
     * 自定义适配器
     */
    MsgAdapter msgAdapter;
    /**
     * True while a loadPage request is out. loadPage returns early while it is set, so only one
     * page request runs at a time. Both onError and onResponse clear it.
     */
    boolean loading;
    SwipeRefreshLayout refreshLayout;
    final String baseUrl = ApiConfig.BASE_URL;
    /**
     * Starts as the current Unix time in seconds: 1700000000123 ms becomes "1700000000". A poll
     * that runs before page 1 arrives therefore asks only for messages from this moment on.
     */
    String lastTime = "" + System.currentTimeMillis()/1000;
    /**
     * Highest page asked for by pull-to-refresh. onRefresh increments it before each call, so the
     * first pull asks for page 2.
     */
    int pageNo = 1;
    /**
     * Overwritten from has_more by every loadPage response. Any value other than "y" makes
     * loadPage return at once.
     */
    String hasMore = "y";
    private TextView sendButton;
    private EditTextValidator inputController;
    /**
     * Dispatches by what: 1 stops the refresh spinner, 2 loads page 1, and 3 polls and posts
     * itself again. This keeps a single poll chain running until onDestroy removes all messages.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case refreshDoneWhat:
                    refreshLayout.setRefreshing(false);
                    break;
                case loadFirstWhat:
                    loadPage(1);
                    break;
                case 3:
                    // polls for new messages every 10 seconds
                    pollLatest();
                    handler.sendEmptyMessageDelayed(3, 10000);
                    break;
                default:
                    break;
            }
        }


    };
    LinearLayout bottomArea;
    EditText inputEdit;

    /**
     * Puts the target user ID under "uid" and the title under "heading", the keys that onCreate
     * reads back.
     */
    public static void start(Context context, String uid, String heading) {
        Intent starter = new Intent(context, MyMsgDetailActivity.class);
        starter.putExtra("uid", uid);
        starter.putExtra("heading", heading);
        context.startActivity(starter);
    }

    /**
     * Holds messages parsed by pollLatest until they are merged into msgs in one step, then it is
     * cleared.
     */
    List<Map<String, String>> newMsgs = new ArrayList<>();
    /**
     * Messages that sendMessage added locally and that no poll has yet returned. pollLatest
     * removes them from msgs when the server copies arrive.
     */
    List<Map<String, String>> sentMsgs = new ArrayList<>();

    /**
     * Posts to endpoint "126" with this user as sender and targetUid as recipient. On code "1" it
     * appends a local map that has no create_time or time, so that row shows no date label.
     */
    private void sendMessage(String content) {
        String url = ApiConfig.BASE_URL + "126";
        HttpClient
                .post()
                .url(url)
                .addParams("userid", myUid)
                .addParams("user_sendee", targetUid)
                // a bare "0" is sent as this token and mapped back when loading
                .addParams("content", "0".equals(content) ? "65a1c95e0d7ef939" : content)
                .build()
                .execute(new CommentCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // Shows a toast saying the send failed. Nothing is added to the lists and
                        // the input text is kept.
                        ToastUtil.show("发送失败");
                    }

                    @Override
                    public void onResponse(CommentBean response) {
                        if ("1".equals(response.getCode())) {
                            Map<String, String> msg = new HashMap<>();
                            msg.put("userid_send", myUid);
                            msg.put("userid_recieve", targetUid);
                            // The content is read from the input field as it is when the response
                            // arrives, not taken from the content argument.
                            msg.put("content", inputEdit.getText().toString());
                            msg.put("img", myHeadImg);

                            // The same map object goes into both lists, so that pollLatest's
                            // removeAll can take it out of msgs later.
                            msgs.add(msg);
                            sentMsgs.add(msg);

                            // The input is cleared only after the map has copied its text, because
                            // the map reads its content from this field.
                            inputEdit.setText("");
                            msgAdapter.notifyDataSetChanged();
                            msgList.setSelection(msgList.getBottom());
                        }
                    }
                });
    }

    private void initViews() {
        msgList = (ListView) findViewById(R.id.lv);
        bottomArea = (LinearLayout) findViewById(R.id.bottomarea);
        inputEdit = (EditText) findViewById(R.id.et_msg);

        // grows the input field and bottom area as the text wraps onto more lines
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int textLength = inputEdit.getText().toString().length();
                int width = inputEdit.getWidth();
                int height = inputEdit.getHeight();
                float size = inputEdit.getTextSize();


                // Estimates characters per line as width divided by text size, for example 600 px
                // / 40 px = 15.
                double pitchNum = Math.floor(width / size);

                // Heights are set here only while the text is longer than one estimated line.
                if (textLength > pitchNum) {
                    ViewGroup.LayoutParams layoutParams = inputEdit.getLayoutParams();
                    int lineNum = 0;
                    // lineNum is the ceiling of textLength / pitchNum. At 15 characters per line,
                    // 30 characters give 2 lines and 31 give 3.
                    if (textLength % pitchNum == 0) {
                        lineNum = (int) (textLength / pitchNum);
                    } else {
                        lineNum = (int) (textLength / pitchNum) + 1;
                    }

                    // Each line gets the text size plus 9 px. For 3 lines at 40 px this is 120 +
                    // 27 = 147 px.
                    layoutParams.height = (int) (size * lineNum) + lineNum * 3 * 3;

                    inputEdit.setLayoutParams(layoutParams);

                    ViewGroup.LayoutParams bottomParams = bottomArea.getLayoutParams();
                    // Keeps the bottom area 10 px taller than the input, for example 157 px.
                    bottomParams.height = layoutParams.height + 10;
                    bottomArea.setLayoutParams(bottomParams);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The adapter holds this same list object, so later additions to msgs appear after
        // notifyDataSetChanged.
        msgs = new ArrayList<>();
        msgAdapter = new MsgAdapter(msgs);
        msgList.setAdapter(msgAdapter);


        sendButton = (TextView) findViewById(R.id.tv_msg_send);

        // The validator ties the send button to MsgValidation on the input field. dosend calls
        // validate on it before sending.
        inputController = new EditTextValidator(this)
                .setButton(sendButton)
                .add(new ValidationModel(inputEdit, new MsgValidation()))
                .execute();

        inputController.setEnabled(false);

        initRefresh();

        // Posts the first poll 10 seconds after the views are set up. Each poll then schedules the
        // next one.
        handler.sendEmptyMessageDelayed(3, 10000);
    }

    private void initRefresh() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        // the normal spinner size
        refreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        // The spinner appears between offsets 0 and 50, and a 50 px pull triggers a refresh.
        refreshLayout.setProgressViewOffset(true, 0, 50);
        refreshLayout.setDistanceToTriggerSync(50);
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // loadPage runs on a new thread. The spinner is then stopped by posting
                        // refreshDoneWhat to the handler rather than by touching the view from
                        // this thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // pageNo advances even when loadPage returns early because a
                                // request is out or hasMore is not "y".
                                loadPage(++pageNo);
                                handler.sendEmptyMessage(refreshDoneWhat);
                            }
                        }).start();
                    }
                }
        );
    }

    /**
     * Requests 5 messages of the given page from endpoint "125", sent by targetUid to this user.
     * The response has has_more and a list of groups, each with a time and a msg array. Each
     * parsed item is inserted at index 0 of msgs, so earlier pages end up above the messages
     * already shown.
     */
    void loadPage(final int page){
        // Without this guard, two pulls in quick succession could load and insert the same page
        // twice.
        if (!"y".equals(hasMore) || loading) return;
        loading = true;
        String url = baseUrl + "125&appid=" + myAppId + "&userid=" + myUid
                + "&userid_send=" + targetUid + "&userid_recieve=" + myUid
                + "&page=" + page + "&num=5";

        HttpClient
                .get()
                .url(url)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        loading = false;
                    }

                    @Override
                    public void onResponse(String response) {
                        try
                        {
                            JSONObject json = new JSONObject(response);
                            // hasMore is updated before the list is parsed, so it changes even if
                            // parsing the list fails later.
                            hasMore = json.getString("has_more");
                            JSONArray groups = new JSONArray(json.getString("list"));

                            for (int i = 0; i < groups.length(); i++) {
                                JSONObject group = groups.getJSONObject(i);
                                String time = group.getString("time");
                                JSONArray groupMsgs = new JSONArray(group.getString("msg"));
                                for (int j = 0; j < groupMsgs.length(); j++) {
                                    JSONObject item = groupMsgs.getJSONObject(j);

                                    Map<String, String> msgItem = new HashMap<>();
                                    msgItem.put("userid_send", item.getString("userid_send"));
                                    msgItem.put("userid_recieve", item.getString("userid_recieve"));
                                    msgItem.put("create_time", item.getString("create_time"));
                                    if ("65a1c95e0d7ef939".equals(item.getString("content"))) {
                                        msgItem.put("content", "0");
                                    } else {
                                        msgItem.put("content", item.getString("content"));
                                    }
                                    msgItem.put("img", item.getString("img"));

                                    // The first message of page 1's first group (the newest) sets
                                    // lastTime, which pollLatest sends as its time parameter to ask
                                    // only for messages after that point.
                                    if (page == 1 && i == 0 && j == 0) {
                                        lastTime = item.getString("time");
                                    }
                                    // Only the first item of each group gets the group's time, so
                                    // each group shows one date label.
                                    if (j == 0) {
                                        msgItem.put("time", time);
                                    }

                                    msgs.add(0, msgItem);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d("total", "" + msgs.size());
                        // The adapter is notified only when there is something to show.
                        if (msgs.size() > 0) {
                            msgAdapter.notifyDataSetChanged();
                        }
                        loading = false;
                    }
                });
    }

    /**
     * Sends the current input text only when the validator accepts it.
     */
    public void dosend(View v) {
        if (inputController.validate()) {
            sendMessage(inputEdit.getText().toString());
        }
    }

    /**
     * Any click routed to this handler closes the screen.
     */
    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_msg_detail);

        // The user data is read before initViews, because the adapter and the request URLs use
        // myUid, myAppId and myHeadImg.
        myUid = CommonUtils.getUserId();
        myAppId = CommonUtils.getAppId();
        myHeadImg = CommonUtils.getUser().getHeadimg();
        targetUid = getIntent().getStringExtra("uid");
        heading = getIntent().getStringExtra("heading");
        initViews();
    }

    /**
     * Handler message codes; the poll uses the literal 3.
     */
    final private int refreshDoneWhat = 1;
    final private int loadFirstWhat = 2;

    @Override
    protected void onDestroy() {
        // Removing all pending messages ends the poll chain, which otherwise keeps posting itself
        // every 10 seconds after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Page 1 is requested on resume only while no pull-to-refresh has advanced pageNo and no
        // message is shown yet, so coming back to the screen does not add page 1 a second time.
        if (pageNo == 1 && msgs.isEmpty()) {
            loadPage(1);
        }
    }

    /**
     * Asks for up to 50 messages newer than lastTime and parses them the same way as loadPage. The
     * first item's time becomes the new lastTime, so the next poll starts from there. Errors are
     * ignored, and the next poll retries 10 seconds later.
     */
    void pollLatest() {
        String url = baseUrl + "125&appid=" + myAppId + "&userid=" + myUid
                + "&userid_send=" + targetUid + "&userid_recieve=" + myUid
                + "&page=" + 1 + "&num=50"
                + "&time=" + lastTime;

        HttpClient
                .get()
                .url(url)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {

                    }

                    @Override
                    public void onResponse(String response) {
                        // An empty response leaves the lists and lastTime unchanged.
                        if (CommonUtils.isEmpty(response)) {
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject(response);
                            JSONArray groups = new JSONArray(json.getString("list"));

                            for (int i = 0; i < groups.length(); i++) {
                                JSONObject group = groups.getJSONObject(i);
                                String time = group.getString("time");
                                JSONArray groupMsgs = new JSONArray(group.getString("msg"));
                                for (int j = 0; j < groupMsgs.length(); j++) {
                                    JSONObject item = groupMsgs.getJSONObject(j);

                                    Map<String, String> msgItem = new HashMap<>();
                                    msgItem.put("userid_send", item.getString("userid_send"));
                                    msgItem.put("userid_recieve", item.getString("userid_recieve"));
                                    msgItem.put("create_time", item.getString("create_time"));
                                    if ("65a1c95e0d7ef939".equals(item.getString("content"))) {
                                        msgItem.put("content", "0");
                                    } else {
                                        msgItem.put("content", item.getString("content"));
                                    }
                                    msgItem.put("img", item.getString("img"));

                                    if (i == 0 && j == 0) {
                                        lastTime = item.getString("time");
                                    }

                                    // New items are collected here, each in front, so that after
                                    // all groups (newest first) they stand oldest first, and are
                                    // merged into msgs once.
                                    newMsgs.add(0, msgItem);

                                }
                            }

                            // replaces the locally added sent messages with the server's copies
                            if (msgs.size() > 0 && newMsgs.size() > 0) {
                                msgs.removeAll(sentMsgs);
                                msgs.addAll(newMsgs);
                                newMsgs.clear();
                                sentMsgs.clear();
                                msgAdapter.notifyDataSetChanged();
                                msgList.setSelection(msgList.getBottom());
                            } else if (msgs.size() ==0 && newMsgs.size() > 0) {
                                msgs.addAll(newMsgs);
                                newMsgs.clear();
                                msgAdapter.notifyDataSetChanged();
                                msgList.setSelection(msgList.getBottom());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

    }


    /**
     * 列表适配器类
     */
    class MsgAdapter extends BaseAdapter {

        /**
         * This is the same list as the activity's msgs, so changes made there are what getCount
         * and getView read.
         */
        List<Map<String, String>> items;

        public MsgAdapter(List<Map<String, String>> items) {

            this.items = items;
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // The adapter reads items directly, so getItem and getItemId are not used by
            // getView.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            Map<String, String> curMsg = items.get(position);
            String time = curMsg.get("time");
            // Final so that the avatar click listener below can capture the sender ID.
            final String sendId = curMsg.get("userid_send");
            Log.d(tag, "getView userid_send:" + sendId + "userid:" + myUid);
            String content = curMsg.get("content");

            // The bubble layout depends on who sent the message, so a fresh view is inflated each
            // time instead of reusing convertView, which could have the other layout.
            if (myUid.equals(sendId)) {
                convertView = LayoutInflater.from(MyMsgDetailActivity.this).inflate(R.layout.mymsg_detail_item_r, null);

            } else {
                convertView = LayoutInflater.from(MyMsgDetailActivity.this).inflate(R.layout.mymsg_detail_item_l, null);
            }

            TextView timeTV = (TextView) convertView.findViewById(R.id.msg_date);


            // A missing or empty time hides the label with INVISIBLE, so the row keeps the label's
            // space.
            if (time == null || ("").equals(time)) {
                timeTV.setVisibility(View.INVISIBLE);
            } else {
                timeTV.setVisibility(View.VISIBLE);
                timeTV.setText(time);
            }



            ImageView headImg = (ImageView) convertView.findViewById(R.id.headimg);
            // Tapping the avatar opens the profile of that message's sender.
            headImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserInfoActivity.start(MyMsgDetailActivity.this, sendId);
                }
            });
            ImageLoader.loadAvatar(headImg, curMsg.get("img"));


            TextView contentTV = (TextView) convertView.findViewById(R.id.content);

            // For a message stored as the token, content already holds "0", because it was mapped
            // back while loading.
            contentTV.setText(content);

            return convertView;
        }


    }

}
