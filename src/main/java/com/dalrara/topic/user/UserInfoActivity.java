/*
 * Shows another user's profile page with two tabs, a paged photo grid and a list of tasks the user
 * launched or joined, and lets the viewer follow them, message them or open their follow and fan
 * lists. onCreate sends the viewer to the main screen when the target is themselves; otherwise it
 * wires the views and tabs and sends the first album request. Each album response both fills the
 * profile header and supplies a page of photos. The grid's view tag holds the page number, and
 * isGetAlbum blocks overlapping album requests until a response or error clears it. The task tab
 * fetches once into a flat list of section headers and items. Both scroll listeners tell the root
 * view whether the active list is scrolled to its top.
 */
package com.dalrara.topic.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.topic.activity11.AlbumBigImgActivity;
import com.dalrara.topic.activity11.TaskDetil;
import com.dalrara.topic.application.TomoApp;
import com.dalrara.topic.mycenter.FansActivity;
import com.dalrara.topic.mycenter.MyMsgDetailActivity;
import com.dalrara.topic.publish.MV;
import com.dalrara.topic.publish.MainActivity;
import com.dalrara.topic.publish.TopicAlbumListActivity;
import com.dalrara.topic.view.LoadMorelistview.PagingBaseAdapter;
import com.dalrara.topic.view.LoadMorelistview.PagingGridView;
import com.dalrara.topic.view.autoScr;
import com.dalrara.util.BitmapUtilsHelper;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户信息页面
 */

public class UserInfoActivity extends BaseActivity {

    String appid = TomoUtil.getAppid();
    /**
     * Viewer's id from TomoUtil.getUserid; target_userid below is the profile being shown, taken
     * from the "userid" intent extra.
     */
    String userid;
    String target_userid;
    /**
     * Filled from real_name in the album response; until then it is null, so go2fans titles start
     * with "null".
     */
    String target_username;

    int width;

    ImageView  iv_headimg;
    ImageView  user_bg;
    TextView   tv_nick;
    TextView   tv_intro;
    ListView   lv_cnt;
    LinearLayout toparea;

    PagingGridView gridview_album;
    TextView btn_sendmsg;

    LinearLayout layer_album;
    LinearLayout layer_topic;

    TabHost  mTabHost ;

    String tag_headimg = "headimg";

    MyAdapter_topic myAdapter_topic;

    /**
     * Profile state filled by ReqOk_album; the code treats the value "y" in isfollow as "already
     * following", and guanzhu sets it to "y" after a successful follow.
     */
    String himg = "";
    String isfollow = "";
    String isfollowed = "";

    /**
     * Photo rows with keys id, img (small image) and bimg (large image); MyAdapter_album takes
     * this same list object as its items.
     */
    List<Map<String, String>> albums_data = new ArrayList<Map<String, String>>();

    /**
     * These two strings are both the section keys read from the topic response's list object and
     * the marker names of header rows in topics_data.
     */
    final String type_launch = "launch";
    final String type_join = "join";

    /**
     * The order of topics_type fixes the section order in the task list: launched tasks first,
     * then joined ones.
     */
    List<String> topics_type = new ArrayList<String>();
    /**
     * Flat list for the task ListView: a header map holding only name (a topics_type value),
     * followed by item maps with id, name, award and num, for each section in turn.
     */
    List<Map<String, String>> topics_data = new ArrayList<Map<String, String>>();


    /**
     * Root view whose tailIsTop flag is written by both scroll listeners and by the tab change
     * listener.
     */
    private autoScr activity_user_info_root;

    /**
     * Scroll listener for the task list; only the idle state matters, so onScroll is left empty.
     */
    AbsListView.OnScrollListener listview_listener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                // Runs once scrolling stops. tailIsTop is true only when the list has
                // children and its first child is at position 0 with a top of at least 0.
                // Evaluation order keeps getChildAt(0) from being reached when there are no
                // children.
                if (lv_cnt.getChildCount() <= 0 || (lv_cnt.getFirstVisiblePosition() > 0)
                        || (lv_cnt.getChildAt(0).getTop() < 0)) {
                    activity_user_info_root.tailIsTop = false;
                } else {
                    activity_user_info_root.tailIsTop = true;
                }
            }
        }


        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

        }
    };

    /**
     * Grid version of the list listener: same top-of-list test, applied to gridview_album.
     */
    AbsListView.OnScrollListener gridview_listener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                // Same rule as for the list: tailIsTop is true only when the grid has children,
                // shows position 0 first and that child's top is not above the grid.
                if (gridview_album.getChildCount() <= 0 || (gridview_album.getFirstVisiblePosition() > 0)
                        || (gridview_album.getChildAt(0).getTop() < 0)) {
                    activity_user_info_root.tailIsTop = false;
                } else {
                    activity_user_info_root.tailIsTop = true;
                }
            }
        }


        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userid = TomoUtil.getUserid(context);
        target_userid = getIntent().getStringExtra("userid");
        // One third of MV.getScreenWidth after subtracting dip2px(12). If those return 1920 and
        // 36, the result is 628.
        width = (MV.getScreenWidth(context) - DensityUtil.dip2px(12))/3;

        // Viewing one's own profile opens MainActivity with main_page set to 3 and finishes, so
        // none of the views below are created.
        if(userid.equals(target_userid)){
            Intent intent = new Intent(this,MainActivity.class);
            TomoApp.main_page = 3;
            startActivity(intent);
            finish();
        }else{
            setContentView(R.layout.activity_user_info);
            activity_user_info_root = (autoScr)findViewById(R.id.activity_user_info_root);
            Log.d(tag,"userid:"+userid);
            Log.d(tag,"target_userid:"+target_userid);
            topics_type.add(type_launch);
            topics_type.add(type_join);

            toparea = (LinearLayout)findViewById(R.id.toparea);

            layer_album = (LinearLayout)findViewById(R.id.layer_album);
            layer_topic = (LinearLayout)findViewById(R.id.layer_topic);
            iv_headimg = (ImageView)findViewById(R.id.user_headimg);

            // The header image's tag holds the head image URL set by ReqOk_album; before that
            // response the tag is unset and the extra is null.
            iv_headimg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,AlbumBigImgActivity.class);
                    intent.putExtra("URL",(String)iv_headimg.getTag());
                    startActivity(intent);
                }
            });

            tv_nick = (TextView)findViewById(R.id.user_nick);
            tv_intro = (TextView)findViewById(R.id.user_intro);
            lv_cnt = (ListView)findViewById(R.id.lv_cnt);
            gridview_album = (PagingGridView)findViewById(R.id.gridview_album);
            // The grid's tag stores the next page number to request as an Integer, starting at 1;
            // ReqOk_album casts it back and increments it.
            gridview_album.setTag(1);
            btn_sendmsg = ((TextView)findViewById(R.id.btn_sendmsg));
            btn_sendmsg.setTag("sendto"+userid);
            user_bg = (ImageView)findViewById(R.id.user_bg);

            MyAdapter_album myAdapter_album = new MyAdapter_album();
            gridview_album.setAdapter(myAdapter_album);
            gridview_album.setOnScrollListener(gridview_listener);
            // No load-more until the first response; onFinishLoading later passes has_more from
            // the server.
            gridview_album.setHasMoreItems(false);
            // Load-more requests come through set_tab_album, whose isGetAlbum flag keeps a second
            // request from starting while one is pending.
            gridview_album.setPagingableListener(new PagingGridView.Pagingable()
            {
                @Override
                public void onLoadMoreItems() {
                    set_tab_album(gridview_album);
                }
            });

            lv_cnt.setOnScrollListener(listview_listener);
            myAdapter_topic = new MyAdapter_topic();
            lv_cnt.setAdapter(myAdapter_topic);

            lv_cnt.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Header rows are built without an id entry; only rows with a non-blank id
                    // open the task detail screen.
                    if(TomoUtil.isBlank(topics_data.get(position).get("id"))){

                    }else{
                        Intent intent = new Intent(context,TaskDetil.class);
                        intent.putExtra("TASKID",topics_data.get(position).get("id"));
                        startActivity(intent);
                    }
                }
            });

/**********************tab_view**********************************/
            mTabHost = (TabHost)findViewById(android.R.id.tabhost);
            mTabHost.setup();
            View tab_album_indicator = getLayoutInflater().inflate(R.layout.userinfo_tabwidget, null);
            ((TextView) tab_album_indicator.findViewById(R.id.tab_text)).setText("照片");

            View tab_topic_indicator = getLayoutInflater().inflate(R.layout.userinfo_tabwidget, null);
            ((TextView) tab_topic_indicator.findViewById(R.id.tab_text)).setText("任务");

            // Both tab indicators inflate the same layout; the tab ids "tab_album" and "tab_topic"
            // are what onTabChanged compares against.
            mTabHost.addTab(mTabHost.newTabSpec("tab_album").setIndicator(tab_album_indicator).setContent(R.id.layer_album));
            mTabHost.addTab(mTabHost.newTabSpec("tab_topic").setIndicator(tab_topic_indicator).setContent(R.id.layer_topic));


            mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    TabWidget tabWidget = mTabHost.getTabWidget();
                    // Every indicator is first reset to the grey text and white underline, then
                    // the current tab alone gets the dark colors.
                    for (int i = 0; i < tabWidget.getChildCount(); i++) {
                        View view = tabWidget.getChildAt(i);
                        ((TextView) view.findViewById(R.id.tab_text)).setTextColor(Color.rgb(188, 196, 202));
                        view.findViewById(R.id.tab_bottomline).setBackgroundColor(Color.rgb(255, 255, 255));
                    }
                    View view = tabWidget.getChildAt(mTabHost.getCurrentTab());
                    ((TextView) view.findViewById(R.id.tab_text)).setTextColor(Color.rgb(67, 74, 84));
                    view.findViewById(R.id.tab_bottomline).setBackgroundColor(Color.rgb(67, 74, 84));

                    if ("tab_album".equals(tabId)) {
                        layer_album.setVisibility(View.VISIBLE);
                        layer_topic.setVisibility(View.INVISIBLE);
                        // Albums are requested on tab switch only while nothing has been loaded;
                        // set_tab_album's guard covers a request already in flight.
                        if (albums_data.size() == 0) {
                            set_tab_album(gridview_album);
                        }
                    } else if ("tab_topic".equals(tabId)) {
                        // set_tab_topic switches the layer visibility itself and requests tasks
                        // only when topics_data is empty.
                        set_tab_topic();
                    }
                    // After any tab switch the root is told the visible list is at its top.
                    activity_user_info_root.tailIsTop =true;
                }
            });

            // The first album request is sent before the tabs are shown; its response also fills
            // the profile header, so the task tab relies on it for the header too.
            set_tab_album(gridview_album);
            mTabHost.setCurrentTab(0);

            // Gives the first tab the selected colors directly, the same colors the change
            // listener applies.
            View view = mTabHost.getTabWidget().getChildAt(0);
            ((TextView) view.findViewById(R.id.tab_text)).setTextColor(Color.rgb(67, 74, 84));
            view.findViewById(R.id.tab_bottomline).setBackgroundColor(Color.rgb(67, 74, 84));
            // initView looks up the follow button and counters that ReqOk_album and guanzhu write
            // to, so it must run before those callbacks use them.
            initView();
        }
    }
    /**
     * True from sending an album request until ReqOk_album or ReqErr clears it; ReqErr clears it
     * for failed task requests as well.
     */
    private boolean isGetAlbum ;
    private void set_tab_album(PagingGridView gridview_album) {
        if (isGetAlbum)
            return;
        isGetAlbum = true;
        RequestQueue queue = TomoUtil.queue(this);
        // Album call: endpoint 116 with type=1 and 30 items per page, for example
        // ...&type=1&num=30&page=1 on first load and page=2 after a non-empty first page.
        String url_album = TomoUtil.host_api + "116&appid=" + appid +
                "&userid=" + userid +
                "&target_userid=" + target_userid+
                "&type="+1+"&num="+30+"&page="+gridview_album.getTag();

        Log.d(tag, "url_album:" + url_album);

        StringRequest stringRequest = new StringRequest(url_album, new ReqOk_album(), new ReqErr());
        queue.add(stringRequest);

    }

    private void set_tab_topic() {

        layer_album.setVisibility(View.INVISIBLE);
        layer_topic.setVisibility(View.VISIBLE);

        if (topics_data.size() == 0) {
            RequestQueue queue = TomoUtil.queue(this);
            // Task call: same endpoint 116 with type=2 and no paging, so every task arrives in a
            // single response.
            String url_topic = TomoUtil.host_api + "116&appid=" + appid +
                    "&userid=" + userid +
                    "&target_userid=" + target_userid+
                    "&type="+2;

            Log.d(tag, "url_topic:" + url_topic);

            StringRequest stringRequest = new StringRequest(url_topic, new ReqOk_topic(), new ReqErr());
            queue.add(stringRequest);
        }
    }

    /**
     * Uses a cached bitmap when getImgFromCache has one; otherwise it shows the blank drawable and
     * loads the URL asynchronously at a square width by width size.
     */
    void setGridViewImg(final ImageView iv, String url, String tag_img,int width) {
        Bitmap bitmap = getImgFromCache(url);
        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
        } else {
            iv.setImageResource(R.drawable.blank);
            BaseAsyncLoadimgTask task = new BaseAsyncLoadimgTask(iv, tag_img,width,width);
            task.execute(url);
        }
    }

    /**
     * Replaces v's layout params with LinearLayout params built from a copy of its current margins
     * and a top margin of y; v must already have layout params.
     */
    public static void setLayoutY(View v, int y){
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(v.getLayoutParams());
        margin.setMargins(margin.leftMargin, y, margin.rightMargin,
                margin.height + y);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(margin);
        v.setLayoutParams(layoutParams);
    }

    public void goTopicAlbumlist(View view){
        Intent intent = new Intent(context, TopicAlbumListActivity.class);
        // The clicked view's tag must hold the topic id; toString throws if the tag is null.
        intent.putExtra("topicid",view.getTag().toString());
        startActivity(intent);
    }
    public void sendmsg(View view) {

        // Messaging is allowed only when isfollow is "y"; otherwise a toast asks the viewer to
        // follow first.
        if(!"y".equals(isfollow)){
            //不是关注状态
            Toast.makeText(getApplicationContext(), "您还没有关注TA哦", Toast.LENGTH_SHORT).show();
        }else{
            Intent intent = new Intent(context, MyMsgDetailActivity.class);
            intent.putExtra("uid", target_userid);
            // The head image URL goes along as the "heading" extra; it is empty until the album
            // response sets himg.
            intent.putExtra("heading", himg);
            startActivity(intent);
        }
    }

    private TextView guanzhu;
    private TextView num_fans;
    private TextView num_follow;

    private void initView() {
        guanzhu = (TextView)findViewById(R.id.follow);
        num_fans = (TextView)findViewById(R.id.num_fans);
        num_follow = (TextView)findViewById(R.id.num_follow);
    }
    public void guanzhu(View v){
        // Follow state is read from isfollow, which the album response and a successful follow
        // set. The follow request is sent only when that state is not "y".
        if("y".equals(isfollow)){
            //已关注状态
        }else{
            // Follow call: endpoint 106 with the viewer as userid and the target as followed_id,
            // sent through FinalHttp rather than the Volley queue.
            String gzurl=TomoUtil.host_api + "106&appid=" + TomoUtil.getAppid() + "&userid="+userid+"&followed_id="+target_userid;
            FinalHttp fh = new FinalHttp();
            fh.get(gzurl, new AjaxCallBack<String>() {

                @Override
                public void onSuccess(String response) {
                    super.onSuccess(response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        // Only code "1" counts as success and changes the button and isfollow; the
                        // server's msg is toasted whatever the code.
                        if ("1".equals(obj.getString("code"))) {
                            guanzhu.setText("已关注");
                            isfollow = "y";
                        }
                        Toast.makeText(UserInfoActivity.this.context, obj.getString("msg"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable t, String strMsg) {
                    super.onFailure(t, strMsg);
                    // A failure toast appears only when the library supplies a non-blank message.
                    if(!TomoUtil.isBlank(strMsg)){
                        Toast.makeText(UserInfoActivity.this.context, "关注失败"+strMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }


    /** The profile layout shared with the newer profile screen calls onClick; its buttons lead here. */
    @Override
    public void onClick(View v) {
        // Both counter buttons share go2fans, which tells them apart by view id; unknown ids go to
        // BaseActivity's handler.
        switch (v.getId()) {
            case R.id.user_gz:
            case R.id.user_fs:
                go2fans(v);
                break;
            case R.id.follow:
                guanzhu(v);
                break;
            case R.id.send_msg:
                sendmsg(v);
                break;
            default:
                super.onClick(v);
        }
    }

    public void go2fans(View v){
        Intent intent = new Intent(this,FansActivity.class);
        if(v.getId() == R.id.user_gz){
            // Endpoint 129 lists whom the target follows and 130 lists the target's fans;
            // FansActivity receives the complete URL.
            intent.putExtra("url", TomoUtil.host_api + "129&appid=" + appid+"&userid="+userid+"&target_userid="+target_userid);
            intent.putExtra("title", target_username+ "的关注");
        }else if(v.getId() == R.id.user_fs){
            intent.putExtra("url", TomoUtil.host_api + "130&appid=" + appid+"&userid="+userid+"&target_userid="+target_userid);
            intent.putExtra("title", target_username+ "的粉丝");
        }
        startActivity(intent);
    }



/* ====================================interior_class=========================*/



    private class MyAdapter_topic extends BaseAdapter {

        @Override
        public int getCount() {
            return topics_data.size();
        }

        @Override
        public Object getItem(int i) {
            // Rows are read from topics_data directly, so getItem is not used by the click
            // handler.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View obj_view;
            // Each call inflates a new view, choosing the title layout for header rows and the
            // item layout otherwise, since the two kinds of row differ in layout.
            Map<String, String> map = topics_data.get(i);
            String name = map.get("name");

            // A row counts as a header when its name is one of the section keys; item rows hold
            // task titles in name.
            if(topics_type.contains(name)){

                if (type_launch.equals(name))
                    name = "创建的任务";
                else
                    name = "参与的任务";

                obj_view = LayoutInflater.from(context).inflate(R.layout.userinfo_listview_title, null);
                TextView group_title = (TextView) obj_view.findViewById(R.id.group_title);
                group_title.setText(name);

            }else{
                obj_view = LayoutInflater.from(context).inflate(R.layout.userinfo_listview_item, null);
                TextView task_name = (TextView) obj_view.findViewById(R.id.tesk_title);
                task_name.setText(name);
                TextView task_album_count = (TextView) obj_view.findViewById(R.id.task_album_count);
                // num is the photo count for the task, shown for example as "12张照片 >".
                task_album_count.setText(map.get("num")+"张照片 >");

            }

            return obj_view;
        }
    }
    /**
     * Profile fields parsed from the latest album response; fans and follow are "0" when blank.
     */
    Map<String,Object> userinfo;

    private class MyAdapter_album extends PagingBaseAdapter {

        public MyAdapter_album(){
            // items starts as the same list object as albums_data, so the tab listener's size
            // check reads the adapter's rows.
            items = albums_data;

        }
        @Override
        public int getCount() {
            return items.size();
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

            ViewHoler_gridview vh_gridview;
            // The holder and the click listener are created only when a new view is inflated;
            // recycled views reuse both through the view tag.
            if(view==null){
                vh_gridview = new ViewHoler_gridview();
                view = LayoutInflater.from(UserInfoActivity.this).inflate(R.layout.userinfo_gridview_item,null);
                vh_gridview.iv = (ImageView) view.findViewById(R.id.photo);
                vh_gridview.iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(context,AlbumBigImgActivity.class);
                        // The photo's tag holds the large image URL set below; the click opens
                        // that URL.
                        intent.putExtra("URL",v.getTag().toString());
                        startActivity(intent);
                    }
                });
                view.setTag(vh_gridview);
            }else{
                vh_gridview = (ViewHoler_gridview) view.getTag();
            }

            Map<String, String> map = (Map<String, String>) items.get(i);
            String id = map.get("id");
            String url = map.get("img");
            String bimg = map.get("bimg");
            // The image loads only when the row's small-image URL differs from what this holder
            // last showed; the holder starts with "", so a fresh holder loads any non-empty URL.
            if(!vh_gridview.url.equals(url)){
                vh_gridview.url = url;
                vh_gridview.iv.setTag(bimg);
                BitmapUtilsHelper.display(vh_gridview.iv,url);
            }
            return view;
        }


    }

    class ViewHoler_gridview {
        ImageView iv;
        String url = "";
    }


    private class ReqOk_topic implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            try {
                JSONObject obj = new JSONObject(response);
                JSONObject list = obj.getJSONObject("list");

                // For each section key, one header row is added and then one row per task in
                // list[key]; a missing key throws and ends the parse.
                for (int i = 0; i < topics_type.size(); i++) {
                    String type_name = topics_type.get(i);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("name", type_name);
                    topics_data.add(map);
                    JSONArray arr = list.getJSONArray(type_name);
                    for (int j = 0; j < arr.length(); j++) {
                        JSONObject item = arr.getJSONObject(j);
                        Map<String, String> map_item = new HashMap<String, String>();
                        map_item.put("id", item.getString("id"));
                        map_item.put("name", item.getString("title"));
                        map_item.put("award", item.getString("award"));
                        map_item.put("num", item.getString("num"));
                        topics_data.add(map_item);
                    }
                }

                // Refresh runs only if both sections parsed; an exception skips it.
                myAdapter_topic.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ReqOk_album implements Response.Listener<String> {
        @Override
        public void onResponse(String response)
        {
            // The flag is cleared before parsing, so a malformed response still lets the next
            // load-more send a request.
            isGetAlbum = false;
            try {
                Log.d(tag,"album:"+response);
                JSONObject obj = new JSONObject(response);
                JSONObject info = obj.getJSONObject("basic");

                userinfo = new HashMap<String, Object>();
                userinfo.put("nick",info.getString("real_name"));
                userinfo.put("headimg",info.getString("headimgurl"));
                userinfo.put("intro",info.getString("intro"));
                userinfo.put("province",info.getString("province"));
                // Blank counts become "0"; a missing key makes getString throw, and the catch
                // below then ends the update.
                userinfo.put("fans",TomoUtil.isBlank(info.getString("fans"))?"0":info.getString("fans"));
                userinfo.put("follow",TomoUtil.isBlank(info.getString("follow"))?"0":info.getString("follow"));
                isfollow = info.getString("is_follow");
                isfollowed = info.getString("is_followed");

                userinfo.put("is_follow", isfollow);
                userinfo.put("sex", info.get("sex"));

                target_username = info.getString("real_name");

                // The button text changes only toward "already following"; a response with
                // is_follow other than "y" leaves the text as it is.
                if("y".equals(isfollow)){
                    guanzhu.setText("已关注");
                }
                num_follow.setText(TomoUtil.isBlank(info.getString("follow"))?"0":info.getString("follow"));
                num_fans.setText(TomoUtil.isBlank(info.getString("fans"))?"0":info.getString("fans"));
                tv_nick.setText(userinfo.get("nick").toString());

                // A blank intro keeps the text view's existing content.
                if (!TomoUtil.isBlank(userinfo.get("intro").toString())) {
                    tv_intro.setText(userinfo.get("intro").toString());
                }

                himg = userinfo.get("headimg").toString();

                Log.d(tag,"himg:"+himg);
                // The header click listener reads this tag to open the full-size head image.
                iv_headimg.setTag(himg);

                BitmapUtilsHelper.display(iv_headimg,himg,false);
                BitmapUtilsHelper.display(user_bg,info.getString("background"));
                JSONArray list = obj.getJSONArray("list");
                List<Map<String, String>> photos = new ArrayList<Map<String, String>>();

                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);

                    Map<String, String> map = new HashMap<String, String>();
                    map.put("id", item.getString("id"));
                    map.put("img", item.getString("simg"));
                    map.put("bimg", item.getString("bimg"));
                    photos.add(map);
                }
                // Page number and grid update only on a non-empty page; with no photos neither the
                // tag nor the grid's has-more state changes. For example, tag 1 and 30 photos make
                // tag 2, and has_more "y" keeps load-more enabled.
                if(photos.size()>0){
                    int page =(Integer)gridview_album.getTag();
                    page++;
                    gridview_album.setTag(page);
                    gridview_album.onFinishLoading("y".equals(obj.getString("has_more")),photos);
                }
            } catch (Exception e) {
                Log.e(tag, String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
        }
    }



    private class ReqErr implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Shared error handler for album and task requests; it only clears the album guard and
            // logs.
            isGetAlbum = false;
            Log.d("ReqErr","err");
        }


    }
}
