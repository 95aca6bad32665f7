/*
 * Shows the current user's home screen: a profile header plus two tabs, one a grid of albums
 * grouped by creation time and one a sectioned list of topics the user created or joined. Data
 * comes from two Volley GET requests to the same endpoint, with type=1 for the profile and album
 * groups and type=2 for the topic sections. Response listeners parse the JSON into maps held in
 * fields and then install new adapters. Three flags coordinate reloads: isResume makes the album
 * response refresh the profile once per resume, while isFirst and isClick decide whether the album
 * grid is rebuilt. Scroll listeners on both lists tell the surrounding autoScr view through
 * tailIsTop whether the visible list sits at its top.
 */
package com.dalrara.topic.mycenter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.topic.publish.AlbumDetailActivity;
import com.dalrara.topic.publish.MV;
import com.dalrara.topic.publish.MvImgsActivity;
import com.dalrara.topic.publish.PublishTopicActivity;
import com.dalrara.topic.publish.TopicAlbumListActivity;
import com.dalrara.topic.publish.TopicJoinActivity;
import com.dalrara.topic.view.LoadMorelistview.PagingGridView;
import com.dalrara.topic.view.autoScr;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyHomeActivity extends BaseActivity{

    /**
     * Action buttons whose visibility the tab listener swaps: join and mv show on the album tab,
     * fabuhuati on the topic tab.
     */
    private ImageView join, mv, fabuhuati;
    /**
     * Container whose tailIsTop flag is written by the tab listener and by both scroll listeners.
     */
    private autoScr myView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_home);

        // One loader serves the head image and every album cell: the blank drawable shows while a
        // picture loads and defult_topic when loading fails.
        bitmapUtils = new BitmapUtils(this);
        bitmapUtils.configDefaultLoadingImage(R.drawable.blank);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.defult_topic);

        ViewUtils.inject(this);

        // This id is read by set_tab_topic's URL; set_tab_album asks TomoUtil for the user id
        // again on every call.
        userid = TomoUtil.getUserid(context);
        Log.d(tag, "uid:" + userid);
        initData();
    }

    ImageView iv_headimg;
    ImageView sex;
    TextView tv_nick, tv_intro, tv_num_money, tv_num_follow, tv_num_fans, tv_num_msg;

    private void initData() {

        // finish() only marks the activity to close, so the rest of initData still runs and the
        // views are still wired up.
        if(TomoUtil.goLoginReg(context)){
            finish();
        }

        // The order fixes both the section order of the topic list (created, then joined) and the
        // JSON keys ReqOk_topic reads; initData runs once per onCreate, so each key is added once.
        topics_type.add(type_launch);
        topics_type.add(type_join);

        myView = (autoScr) findViewById(R.id.myview);
        toparea = (LinearLayout) findViewById(R.id.toparea);
        layer_album = (LinearLayout) findViewById(R.id.layer_album);
        layer_topic = (LinearLayout)  findViewById(R.id.layer_topic);
        join = (ImageView) findViewById(R.id.join);
        mv = (ImageView) findViewById(R.id.make_mv);
        fabuhuati = (ImageView) findViewById(R.id.fabuhuati);

        iv_headimg = (ImageView) findViewById(R.id.user_headimg);
        tv_nick = (TextView) findViewById(R.id.user_nick);
        tv_intro = (TextView) findViewById(R.id.user_intro);
        tv_num_fans = (TextView) findViewById(R.id.num_fans);
        tv_num_follow = (TextView) findViewById(R.id.num_follow);
        tv_num_money = (TextView) findViewById(R.id.num_money);
        tv_num_msg = (TextView) findViewById(R.id.num_msg);


        lv_cnt = (ListView) findViewById(R.id.lv_cnt);
        gridview_album = (PagingGridView) findViewById(R.id.gridview_album);
        // The header goes onto the album grid here, before ReqOk_album gives the grid its first
        // adapter.
        View head = View.inflate(this, R.layout.my_albums_head, null);
        gridview_album.addHeaderView(head);
        // Each list has its own listener, but both write the same myView flag.
        gridview_album.setOnScrollListener(gridview_listener);
        lv_cnt.setOnScrollListener(listview_listener);
        lv_cnt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes topics_data directly, one row per map. Header rows built in
                // ReqOk_topic hold only "name", so their id lookup yields null; topic rows carry
                // the server id, passed on as "topicid".
                if (!TomoUtil.isBlank(topics_data.get(position).get("id"))) {
                    Intent intent = new Intent(context, TopicAlbumListActivity.class);
                    intent.putExtra("topicid", topics_data.get(position).get("id"));
                    startActivity(intent);
                }
            }
        });

        iv_headimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the head image does the same as the goSetting handler.
                goSetting(v);
            }
        });

        //选项卡
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        mTabHost.setup();
        View tab_album_indicator = getLayoutInflater().inflate(R.layout.userinfo_tabwidget, null);
        TextView tab_album_tv = (TextView) tab_album_indicator.findViewById(R.id.tab_text);
        tab_album_tv.setText("图库");
        View tab_topic_indicator = getLayoutInflater().inflate(R.layout.userinfo_tabwidget, null);
        TextView tab_topic_tv = (TextView) tab_topic_indicator.findViewById(R.id.tab_text);
        tab_topic_tv.setText("主题");
        // The tags "tab_album" and "tab_topic" are what the change listener compares; each tab's
        // content is the layer layout found above.
        mTabHost.addTab(mTabHost.newTabSpec("tab_album").setIndicator(tab_album_indicator).setContent(R.id.layer_album));
        mTabHost.addTab(mTabHost.newTabSpec("tab_topic").setIndicator(tab_topic_indicator).setContent(R.id.layer_topic));
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Set on every tab change, including switches to the topic tab, so the next album
                // response rebuilds the grid even after the first load.
                isClick = true;
                TabWidget tabWidget = mTabHost.getTabWidget();
                // All indicators are first reset to black text and a white underline; then only
                // the current one is painted yellow (0xffd718). This works for any number of tabs.
                for (int i = 0; i < tabWidget.getChildCount(); i++) {
                    View v = tabWidget.getChildAt(i);
                    TextView tv = (TextView) v.findViewById(R.id.tab_text);
                    tv.setTextColor(Color.rgb(0, 0, 0));     //未选中的颜色
                    View iv_bottomline = v.findViewById(R.id.tab_bottomline);
                    iv_bottomline.setBackgroundColor(Color.rgb(255, 255, 255));
                }
                View v_current = tabWidget.getChildAt(mTabHost.getCurrentTab());
                TextView tv = (TextView) v_current.findViewById(R.id.tab_text);
                tv.setTextColor(Color.rgb(0xff, 0xd7, 0x18));   //选中的颜色
                View iv_bottomline = v_current.findViewById(R.id.tab_bottomline);
                iv_bottomline.setBackgroundColor(Color.rgb(0xff, 0xd7, 0x18));//选中的背景

                // Every switch refetches its tab's data: album triggers set_tab_album and shows
                // join and mv, topic triggers set_tab_topic and shows fabuhuati.
                if ("tab_album".equals(tabId)) {
                    set_tab_album();
                    join.setVisibility(View.VISIBLE);
                    mv.setVisibility(View.VISIBLE);
                    fabuhuati.setVisibility(View.GONE);
                }
                else if ("tab_topic".equals(tabId)) {
                    set_tab_topic();
                    join.setVisibility(View.GONE);
                    mv.setVisibility(View.GONE);
                    fabuhuati.setVisibility(View.VISIBLE);
                }
                // After a switch the new list is treated as being at its top until a scroll
                // listener reports otherwise.
                myView.tailIsTop = true;
            }
        });
        // The first addTab already made tab 0 current, before the listener existed, so selecting
        // it again raises no change event; its highlight is painted by hand below in the same
        // colours the listener uses.
        mTabHost.setCurrentTab(0);
        View v_current = mTabHost.getTabWidget().getChildAt(0);
        TextView tv = (TextView) v_current.findViewById(R.id.tab_text);
        tv.setTextColor(Color.rgb(0xff, 0xd7, 0x18));   //选中的颜色
        View iv_bottomline = v_current.findViewById(R.id.tab_bottomline);
        iv_bottomline.setBackgroundColor(Color.rgb(0xff, 0xd7, 0x18));//选中的背景
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isResume is set before the request so the album response refreshes the profile header.
        // The first resume after onCreate also passes here, so the initial profile and grid load
        // starts from this call.
        isResume = true;
        set_tab_album();
    }

    TabHost mTabHost;
    LinearLayout toparea;
    /**
     * isResume marks a pending profile refresh, isFirst stays true until the first album list is
     * parsed, and isClick is raised by the tab listener; ReqOk_album clears all three.
     */
    private boolean isResume = false, isFirst = true, isClick = false;

    private void set_tab_album(){
        // With no network nothing is sent and no flag changes, so a pending profile refresh or
        // first load waits for the next call.
        if(!TomoUtil.isConnNet(this)){
            return;
        }
        // The album layer is forced visible only until the first album list has been parsed.
        if (isFirst) {
            layer_album.setVisibility(View.VISIBLE);
            layer_topic.setVisibility(View.INVISIBLE);
        }

        RequestQueue queue = TomoUtil.queue(this);
        // type=1 returns the "basic" profile object and the "list" of album groups that
        // ReqOk_album reads.
        final String url_album = TomoUtil.host_api + "113&appid=" + TomoUtil.getAppid() + "&userid=" + TomoUtil.getUserid(context) + "&type=1";
        Log.d(tag, "url_album:" + url_album);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url_album, new ReqOk_album(), new ReqErr());
        queue.add(stringRequest);
    }

    private void set_tab_topic(){
        // The layers switch at once; the list content changes only when ReqOk_topic sets its
        // adapter.
        layer_album.setVisibility(View.INVISIBLE);
        layer_topic.setVisibility(View.VISIBLE);

        RequestQueue queue = TomoUtil.queue(this);
        // type=2 returns a "list" object keyed by the entries of topics_type; appid and userid are
        // the fields set at construction and in onCreate.
        final String url_topic = TomoUtil.host_api + "113&appid=" + appid + "&userid=" + userid + "&type=2";
        Log.d(tag, "url_topic:" + url_topic);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url_topic, new ReqOk_topic(), new ReqErr());
        queue.add(stringRequest);
    }

    /**
     * userinfo is replaced on each profile refresh. albums_data is replaced on each grid rebuild;
     * each entry holds a "create_time" string and an "albums" list of maps.
     */
    Map<String, String> userinfo;
    List<Map<String, Object>> albums_data;
    /**
     * 图库TabHost
     */
    class ViewHoler_gridview {
        TextView tv;
        GridView gv;
    }
    /**
     * One row per date group in albums_data; getItem and getItemId return fixed values, and rows
     * are looked up by position.
     */
    private class MyAdapter_album extends BaseAdapter {
        @Override
        public int getCount() {
            return albums_data.size();
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHoler_gridview vh;
            if(convertView == null){
                vh = new ViewHoler_gridview();
                convertView = LayoutInflater.from(MyHomeActivity.this).inflate(R.layout.myhome_albums_item, null);
                vh.tv = (TextView) convertView.findViewById(R.id.create_time);
                vh.gv = (GridView) convertView.findViewById(R.id.gallery);
                convertView.setTag(vh);
            }
            else{
                vh = (ViewHoler_gridview) convertView.getTag();
            }

            Map<String, Object> map = albums_data.get(position);
            String time = (String) map.get("create_time");
            vh.tv.setText(time);

            // The cast relies on ReqOk_album storing a list of string maps under "albums".
            List<Map<String, String>> list_album = (List<Map<String, String>>) map.get("albums");

            // Each row's height is derived from the screen width (MV.getScreenWidth)
            // so that four square cells fit per row. Four cells need five 8dp gaps, and one gap is
            // added back per row. Example: with a 1080px wide screen and dip2px(8) returning 24, the
            // row is (1080 - 120) / 4 + 24 = 264px, and each cell is 264 - 24 = 240px.
            int gv_height = (MV.getScreenWidth(context) - 5*DensityUtil.dip2px(8))/4 + DensityUtil.dip2px(8);

            // Ceiling of size / 4: 9 albums give 9 % 4 = 1, so 2 + 1 = 3 rows and a height of 3 ×
            // gv_height; 8 give 2 rows; 0 give height 0.
            int no_of_rows;
            if(list_album.size()%4 == 0)no_of_rows = list_album.size()/4;
            else no_of_rows = list_album.size()/4 + 1;
            // The nested grid gets a fixed height covering all its rows, so the whole group is
            // laid out inside the outer row.
            ViewGroup.LayoutParams lp = vh.gv.getLayoutParams();
            lp.height = gv_height * no_of_rows;
            vh.gv.setLayoutParams(lp);
            // A fresh inner adapter is made on each bind because a recycled row may show another
            // group; the cell side is the row height minus one 8dp gap.
            vh.gv.setAdapter(new AlbumItemGridviewAdapter(list_album, gv_height - DensityUtil.dip2px(8)));

            return convertView;
        }
    }
    /**
     * Lays out the square cells of one date group; gv_height here is the cell side, not the row
     * height.
     */
    class AlbumItemGridviewAdapter extends BaseAdapter{
        List<Map<String, String>> list_album;
        int  gv_height;
        public AlbumItemGridviewAdapter(List<Map<String, String>> list_album, int gv_height){
            this.list_album = list_album;
            this.gv_height = gv_height;
        }
        @Override
        public int getCount() {
            return list_album.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder_AlbumItem vh_albumItem;
            if(convertView == null){
                vh_albumItem = new ViewHolder_AlbumItem();
                convertView = LayoutInflater.from(context).inflate(R.layout.myhome_albums_item_gridview_item, null);
                // AbsListView.LayoutParams is the params type GridView children take; all cells
                // share one size, so it is set only on inflation.
                convertView.setLayoutParams(new AbsListView.LayoutParams(gv_height, gv_height));
                vh_albumItem.iv = (ImageView) convertView.findViewById(R.id.faceimg);
                convertView.setTag(vh_albumItem);
            }
            else{
                vh_albumItem = (ViewHolder_AlbumItem)convertView.getTag();
            }
            Map<String, String> map = list_album.get(position);
            // album_id rides on the image as its tag, and the listener reads the tag at click
            // time, so a recycled cell opens the album it now shows.
            vh_albumItem.iv.setTag(map.get("album_id"));
            bitmapUtils.display(vh_albumItem.iv, map.get("faceimg"));
            vh_albumItem.iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(tag, v.getTag().toString());
                    // Cells whose album_id is "0" do nothing when tapped.
                    if(!"0".equals(v.getTag().toString())) {
                        Intent intent = new Intent(v.getContext(), AlbumDetailActivity.class);
                        intent.putExtra(TomoUtil.intent_param_albumid, v.getTag().toString());
                        startActivity(intent);
                    }
                }
            });
            return convertView;
        }
    }
    class ViewHolder_AlbumItem{
        ImageView iv;
    }

    /**
     * 主题TabHost
     */
    ListView lv_cnt;
    PagingGridView gridview_album;
    LinearLayout layer_album;
    LinearLayout layer_topic;

    List<String> topics_type = new ArrayList<>();
    List<Map<String, String>> topics_data = new ArrayList<>();
    /**
     * Flat list mixing section headers and topic rows; getView tells them apart only by whether
     * "name" is one of the topics_type keys.
     */
    private class MyAdapter_topic extends BaseAdapter {
        @Override
        public int getCount() {
            return topics_data.size();
        }
        @Override
        public Object getItem(int position) {
            return topics_data.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Map<String, String> item = topics_data.get(position);
            String type_name = item.get("name");
            // A topic whose title is exactly "launch" or "join" is also drawn as a header.
            if(topics_type.contains(type_name)){
                if (type_launch.equals(type_name))type_name = "创建的主题";
                else type_name = "参与的主题";
                // A new view is inflated every time and convertView is ignored, since headers and
                // rows use different layouts and no view type count is declared.
                convertView = LayoutInflater.from(context).inflate(R.layout.userinfo_listview_title, null);
                TextView type_name_tv = (TextView)(convertView.findViewById(R.id.group_title));
                type_name_tv.setText(type_name);
            }
            else {
                convertView = LayoutInflater.from(context).inflate(R.layout.userinfo_listview_item, null);
                ((TextView)convertView.findViewById(R.id.tesk_title)).setText(type_name);
                ((TextView)convertView.findViewById(R.id.task_album_count)).setText(item.get("num") + "张照片 >");
                String award = item.get("award");

                // The award line shows only for a non-blank value other than "0"; both branches
                // set visibility, so reused layouts can't keep a stale state.
                if(!TomoUtil.isBlank(award) && !"0".equals(award)){
                    convertView.findViewById(R.id.award).setVisibility(View.VISIBLE);
                    ((TextView)convertView.findViewById(R.id.award)).setText("赏金 ￥" + award);
                }
                else convertView.findViewById(R.id.award).setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * listview滑动监听==========================================
     */
    AbsListView.OnScrollListener listview_listener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Only the idle state is checked, so the flag reflects where scrolling stopped, not
            // positions passed on the way.
            if (scrollState == SCROLL_STATE_IDLE){
                if(listViewIsTop(lv_cnt))  //listview是否处于最顶部
                    myView.tailIsTop = true;
                else
                    myView.tailIsTop = false;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };
    AbsListView.OnScrollListener gridview_listener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE){
                if(listViewIsTop(gridview_album))  //listview是否处于最顶部
                    myView.tailIsTop = true;
                else
                    myView.tailIsTop = false;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };
    /**
     * 判断listview是否处于最顶部
     */
    private boolean listViewIsTop(PagingGridView listView) {
        // True only when the grid has children, position 0 is the first visible one and its top is
        // at or below the grid's top edge. With the first row scrolled up 12px its top is -12, so
        // the result is false; an empty grid is also false.
        boolean firstItemVisible = false;
        if (listView.getChildCount() > 0) {
            if (listView.getFirstVisiblePosition() == 0)
            {
                View firstVisibleItemView =
                        listView.getChildAt(0);
                if (firstVisibleItemView.getTop() >= 0)
                    firstItemVisible = true;
                else
                    firstItemVisible = false;
            }
        }
        else
            firstItemVisible = false;
        return firstItemVisible;
    }
    /**
     * Same test as the PagingGridView overload, for the topic ListView.
     */
    private boolean listViewIsTop(ListView listView) {
        boolean firstItemVisible = false;
        if (listView.getChildCount() > 0) {
            if (listView.getFirstVisiblePosition() == 0)
            {
                View firstVisibleItemView =
                        listView.getChildAt(0);
                if (firstVisibleItemView.getTop() >= 0)
                    firstItemVisible = true;
                else
                    firstItemVisible = false;
            }
        }
        else
            firstItemVisible = false;
        return firstItemVisible;
    }

    /**
     * 请求回调==========================================
     */
    private class ReqOk_topic implements Response.Listener<String>{
        @Override
        public void onResponse(String jsonStr){
            Log.d(tag, "topic res:" + jsonStr);
            try {
                // Bad JSON or any missing key throws into the catch, which only prints the stack
                // trace and skips setAdapter.
                JSONObject js = new JSONObject(jsonStr);
                JSONObject list = js.getJSONObject("list");
                // Each response rebuilds the rows, right before the list is given its new adapter:
                // the shown list keeps its rows until then.
                topics_data.clear();

                // Each type gets a header map followed by its topics. Example:
                // {"launch":[a,b],"join":[]} yields header launch, a, b, header join, which is
                // four rows.
                for (int i = 0; i < topics_type.size(); i++) {
                    String type_name = topics_type.get(i);
                    Map<String, String> map = new HashMap<>();
                    map.put("name", type_name);
                    topics_data.add(map);
                    JSONArray arr = list.getJSONArray(type_name);
                    for (int j = 0; j < arr.length(); j++) {
                        JSONObject obj = arr.getJSONObject(j);
                        Map<String, String> obj_map = new HashMap<String, String>();
                        obj_map.put("id", obj.getString("id"));
                        obj_map.put("name", obj.getString("title"));
                        obj_map.put("award", obj.getString("award"));
                        obj_map.put("num", obj.getString("num"));
                        topics_data.add(obj_map);
                    }
                }
                // A new adapter per response makes the list redraw from the rebuilt data.
                lv_cnt.setAdapter(new MyAdapter_topic());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private class ReqOk_album implements Response.Listener<String> {
        @Override
        public void onResponse(String jsonStr){
            try {
                Log.d(tag, "album:" + jsonStr);
                //基本资料====================================================================================
                JSONObject obj = new JSONObject(jsonStr);
                // isResume is cleared first, so later album responses in the same resume (from tab
                // switches) leave the header alone.
                if (isResume) {
                    isResume = false;
                    JSONObject basic = obj.getJSONObject("basic");
                    userinfo = new HashMap<String, String>();
                    userinfo.put("id", basic.getString("user_id"));
                    userinfo.put("nick", basic.getString("real_name"));
                    userinfo.put("sex", basic.getString("sex"));
                    userinfo.put("headimg", basic.getString("headimgurl"));
                    userinfo.put("intro", basic.getString("intro"));
                    userinfo.put("money", basic.getString("money"));
                    userinfo.put("fans", basic.getString("fans"));
                    userinfo.put("follow", basic.getString("follow"));
                    userinfo.put("msg", basic.getString("private"));
                    Log.e("sex:", userinfo.get("sex"));
                    tv_nick.setText(userinfo.get("nick").toString());

                    // A missing or blank intro clears the text rather than keeping an older value.
                    if(userinfo.get("intro")!=null && !TomoUtil.isBlank(userinfo.get("intro").toString()))
                        tv_intro.setText(userinfo.get("intro").toString());
                    else
                        tv_intro.setText("");

                    tv_num_money.setText(userinfo.get("money").toString());
                    tv_num_follow.setText(userinfo.get("follow").toString());
                    tv_num_fans.setText(userinfo.get("fans").toString());
                    tv_num_msg.setText(userinfo.get("msg").toString());


                    bitmapUtils.display(iv_headimg, userinfo.get("headimg"));
                    // The head image is tagged "headimg" once its picture is requested.
                    iv_headimg.setTag("headimg");
                }

                // The grid is rebuilt only on the first response or after a tab change; a plain
                // resume refreshes the profile but keeps the grid. Both flags are cleared before
                // parsing, so a failed parse isn't retried until the next tab change.
                if (isFirst || isClick) {
                    isClick = false;
                    isFirst = false;
                    //图库====================================================================================
                    albums_data = new ArrayList<>();
                    JSONArray list = obj.getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject json = list.getJSONObject(i);
                        String create_time = json.getString("create_time");
                        List<Map<String, String>> list_album = new ArrayList<>();
                        // Each group's "album" array becomes maps with "id", "faceimg" and
                        // "album_id"; the grid cell uses faceimg for the picture and album_id for
                        // the click.
                        JSONArray albums = json.getJSONArray("album");
                        for(int j=0; j<albums.length(); j++){
                            JSONObject alb = albums.getJSONObject(j);
                            Map<String, String> map_album = new HashMap<>();
                            map_album.put("id", alb.getString("id"));
                            map_album.put("faceimg", alb.getString("faceimg"));
                            map_album.put("album_id", alb.getString("album_id"));
                            list_album.add(map_album);
                        }

                        Map<String, Object> map_albumdata = new HashMap<>();
                        map_albumdata.put("create_time", create_time);
                        map_albumdata.put("albums", list_album);
                        albums_data.add(map_albumdata);
                    }
                    // The new adapter reads the freshly built albums_data.
                    gridview_album.setAdapter(new MyAdapter_album());
                }
            }catch(Exception e){
                // Profile and grid parsing share this try, so an exception in the profile part
                // also skips the grid rebuild.
                e.printStackTrace();
                Log.e(tag, e.getMessage());
            }
        }
    }
    /**
     * Failures are only logged; views keep their previous content and isResume stays set, so the
     * next successful album response still refreshes the header.
     */
    private class ReqErr implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.d("ReqErr", "err");
        }
    }


    /**
     * Public with a single View parameter, the signature Android requires for handlers named in a
     * layout's onClick attribute; each handler here starts one screen.
     */
    public void goMoney(View v){
        Intent it = new Intent(context, MoneyActivity.class);
        startActivity(it);
    }
    public void goFollow(View v){
        Intent it = new Intent(context, FollowActivity.class);
        startActivity(it);
    }
    public void goFans(View v){
        Intent it = new Intent(context, FansActivity.class);
        startActivity(it);
    }
    public void goUpload(View v){
        Intent it = new Intent(context, PublishTopicActivity.class);
        startActivity(it);
    }
    public void goMsg(View v){
        Intent it = new Intent(context, MyMsgActivity.class);
        startActivity(it);
    }
    public void goSetting(View v){
        Intent it = new Intent(context, MySettingActivity.class);
        startActivity(it);
    }

    public void join(View v){
        Intent it = new Intent(context, TopicJoinActivity.class);
        startActivity(it);
    }
    public void goGenMV(View v){
        Intent it = new Intent(context, MvImgsActivity.class);
        startActivity(it);
    }

    /**
     * Created in onCreate; the adapters and ReqOk_album use it once onCreate has run.
     */
    BitmapUtils bitmapUtils;
    /**
     * Initialized when the activity object is constructed, before onCreate, by the inherited
     * getAppid.
     */
    String appid = getAppid();
    String userid;
    /**
     * These two strings act both as keys into the topic response's "list" object and as the names
     * that mark section header rows.
     */
    final String type_launch = "launch";
    final String type_join = "join";
}
