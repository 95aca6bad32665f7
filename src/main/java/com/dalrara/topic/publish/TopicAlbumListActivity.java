/*
 * Shows one topic: a header with its title, description, visit and album counts and optional
 * reward, followed by a paged list of the albums submitted to it. Each album row has a large
 * image, a horizontal thumbnail strip, and like, dislike, follow, comment and reward actions.
 * onCreate either asks for the topic password first or calls init directly. init wires up
 * pull-to-refresh, paging and the header, then fetches the basic info on a background thread.
 * Album pages come from getAlbums, reach handler_albums as raw JSON, and parseAlbumData appends
 * them to the shared data list that AlbumAdapter renders. The share and report actions open a
 * bottom panel or a dialog that cancel and zhezhao close.
 */
package com.dalrara.topic.publish;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.PauseOnScrollListener;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.topic.bean.AlbumListItem;
import com.dalrara.topic.user.UserInfoActivity;
import com.dalrara.topic.view.LoadMorelistview.PagingListView;
import com.dalrara.topic.wxapi.WXEntryActivity;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every network call runs off the main thread, on a plain Thread, an AsyncTask or FinalHttp.
 * Results that touch views come back through Handler fields or AjaxCallBack methods. The data
 * list, page and hasmore are shared between the loading, parsing and rendering paths.
 */
public class TopicAlbumListActivity extends BaseActivity {

    /**
     * Filled in by ViewUtils.inject in init. Stays null until then, so it must not be used before
     * init runs.
     */
    @ViewInject(R.id.activity_topic_album_list_root)
    private FrameLayout activity_topic_album_list_root;
    /**
     * Pull-to-refresh container around the album list, also injected in init. onResume checks it
     * for null because init may still be waiting on the password dialog.
     */
    @ViewInject(R.id.lv_albums_head)
    private PtrClassicFrameLayout lv_albums_head;
    Context cxt;
    BitmapUtils bitmapUtils;
    String appid = TomoUtil.getAppid();
    String userid;
    String topic_id;
    /**
     * Reward amount for the topic. It starts as "0", can be replaced by the intent extra, and is
     * overwritten by a non-blank "award" from the basic info. "0" means no reward in the share and
     * adapter checks.
     */
    String award="0";
    /**
     * Copied from the basic info. The share intents only send it when award is not "0".
     */
    String award_type="0";
    /**
     * One-based page index sent to the server. handler_albums advances it after each response, and
     * a pull-to-refresh sets it back to 1.
     */
    int page = 1;
    /**
     * Page size sent as the num query parameter.
     */
    int num = 10;
    AlbumAdapter albumAdapter;
    List<AlbumListItem> data=new ArrayList<>();
    PagingListView lv_albums;
    /**
     * lastitem, start and end are written by MyOnScrollListener. start and end mark the visible
     * adapter positions that loadimgs walks, with end exclusive.
     */
    int lastitem=0;
    int start=0;
    int end=0;
    /**
     * Used by getBitmapFromMemoryCaches and addBitmapToMemoryCaches, keyed by image URL.
     */
    private LruCache<String, Bitmap> mMemoryCaches;
    FrameLayout topic_img_area;

    /**
     * Maximum width and height, in pixels, passed to TomoUtil.BitmapSmall when getBitmapFromUrl
     * downsamples a thumbnail.
     */
    final int max_scope=250;
    boolean isFirst=true;
    /**
     * Guards getAlbums against starting a new request while one is in flight. It is set inside the
     * worker thread and cleared by handler_albums.
     */
    boolean isDoing;
    int MSG_BASEINFO=1;
    TextView tv_topic_title,tv_title,album_num,num_click;
    TextView tv_topic_desc,money;
    /**
     * Server flag read by parseAlbumData. Only the exact string "y" lets paging load further
     * pages.
     */
    String hasmore="y";
    /**
     * Remaining retries for the password dialog. Because of the post-decrement it goes 3, 2, 1 and
     * then 0, so four wrong entries end the activity.
     */
    int count=3;
    /**
     * Expected password hash from the intent, compared in lowercase. It is cleared to "" once the
     * right password is entered.
     */
    String pwd;
    CheckBox checkBox;
    private RelativeLayout topic_award;
    View head;

    /**
     * When a password extra is present, the list is not built until the dialog succeeds. Otherwise
     * init runs now and the first page is loaded by the autoRefresh in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_album_list);
        cxt=this;
        // ALPHA_8 is set as the default bitmap config for every image this BitmapUtils displays.
        // Placeholder and failure drawables and a fade-in animation are configured as well.
        bitmapUtils = new BitmapUtils(this);
        bitmapUtils
                .configDefaultBitmapConfig(Bitmap.Config.ALPHA_8)
                .configDefaultLoadFailedImage(R.drawable.blank2)
                .configDefaultLoadingImage(R.drawable.blank)
                .configDefaultImageLoadAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha0_1));
        userid=TomoUtil.getUserid(context);
        Log.e("userid",userid);
        Intent intent = getIntent();
        // Topic id used in every request URL and passed on to the join, video and share screens.
        topic_id=intent.getStringExtra(TomoUtil.intent_param_topicid);
        pwd=intent.getStringExtra("pwd");
        // The intent value only seeds award. handler_baseinfo replaces it when the server returns
        // a non-blank award.
        if (intent.hasExtra(TomoUtil.intent_param_money)){
            award = intent.getStringExtra(TomoUtil.intent_param_money);
        }

        if (!TomoUtil.isBlank(pwd)){
            showPwdDialog("密码");
        }else {
            init();
        }
    }
    /**
     * lv_albums is still null while the password dialog is pending, so nothing happens then. After
     * init, every resume triggers autoRefresh, which calls onRefreshBegin, which clears the data
     * and reloads page 1. That is how the first page gets loaded on the normal path.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (lv_albums!=null){
            Log.e("wangb","onResume");
            // The header is removed before autoRefresh and added back afterwards. Only the header,
            // not the data, is reattached on each resume.
            lv_albums.removeHeaderView(head);
            if (lv_albums_head!=null)
                lv_albums_head.autoRefresh();
            lv_albums.addHeaderView(head);
        }
    }

    /**
     * Builds a password dialog. hint is shown in the input field, and after a failed attempt it
     * carries the remaining-attempts message. A wrong entry opens a fresh dialog through a
     * recursive call rather than reusing this one.
     */
    private void showPwdDialog(String hint) {
        // The confirm label is coloured and sized with spans over characters 0 to 2. The cancel
        // label below gets the same treatment in grey.
        SpannableStringBuilder ssb = new SpannableStringBuilder("进入");
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e60044")), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder no = new SpannableStringBuilder("取消");
        no.setSpan(new ForegroundColorSpan(Color.rgb(153, 153, 153)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        no.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        View cnt_view = LayoutInflater.from(TopicAlbumListActivity.this).inflate(R.layout.alert_dialog, null);
        TextView tv_cnt = (TextView) cnt_view.findViewById(R.id.alert_cnt);
        tv_cnt.setText("请输入任务密码：");
        final EditText et = (EditText) cnt_view.findViewById(R.id.alert_edt);
        et.setVisibility(View.VISIBLE);
        et.setHint(hint);
        // Combining TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD masks the typed characters.
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(cnt_view).
                setPositiveButton(ssb, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The typed text is hashed with TomoUtil.MD5 and lowercased before the
                        // comparison, so pwd has to hold the lowercase hex form.
                        if (pwd.equals(TomoUtil.MD5(et.getText().toString()).toLowerCase())){
                            // getAlbums is called explicitly here because onResume already ran
                            // while lv_albums was null. Its handler fires only after this click
                            // handler returns, and by then init has created albumAdapter and the
                            // list.
                            pwd="";
                            getAlbums();
                            init();
                        } else {
                            // Example: on the first miss count is 3, the hint says 3 and count
                            // becomes 2. Further misses show 2 and then 1. With count at 0 the
                            // next miss calls finish.
                            if (count>0){
                                showPwdDialog("密码错误，您还有" + count-- + "次机会");
                            }else{
                                finish();
                            }
                        }
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Sets up the list, the header and the listeners, then requests the topic's basic info. It
     * must run only once, because each call adds another header and starts another request.
     */
    void init(){
        // Runs before inject and uses findViewById directly, so it does not depend on the injected
        // fields.
        checkIsFirst();
        // Fills lv_albums_head and the root layout from their @ViewInject annotations. It must
        // come before setPtrHandler below, or that call would hit a null field.
        ViewUtils.inject(this);
        lv_albums = (PagingListView) findViewById(R.id.lv_albums);//分页listView
        lv_albums_head.setPtrHandler(new PtrHandler() {//下拉刷新监听
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The list is emptied before reloading because parseAlbumData only ever appends.
                if (data.size() > 0) {
                    data.clear();
                }
                // the thumbnails picked belong to the rows cleared
                picked_img_index.clear();
                // Resetting the page makes the refresh request ask for the first page again.
                page=1;
                getAlbums();
            }
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        head = LayoutInflater.from(cxt).inflate(R.layout.topic_albumlist_header, null);
        // Added before setAdapter. ListView on older Android versions accepts header views only
        // before an adapter is set.
        lv_albums.addHeaderView(head);
        albumAdapter = new AlbumAdapter();
        lv_albums.setAdapter(albumAdapter);
        tv_topic_title = (TextView) findViewById(R.id.topic_title);
        // PauseOnScrollListener controls BitmapUtils loading during scrolling and passes scroll
        // events on to MyOnScrollListener, which tracks the visible range.
        lv_albums.setOnScrollListener(new PauseOnScrollListener(bitmapUtils, false, true,new MyOnScrollListener()));
        // Paging stays off until handler_albums has seen the server's hasmore flag.
        lv_albums.setHasMoreItems(false);
        lv_albums.setPagingableListener(new PagingListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                // When there are no more pages, only the loading indicator is cleared so the
                // footer does not spin forever.
                if ("y".equals(hasmore)) {
                    getAlbums();
                } else {
                    lv_albums.setIsLoading(false);
                }
            }
        });
        tv_title = (TextView) head.findViewById(R.id.title);
        tv_topic_desc = (TextView) head.findViewById(R.id.topic_desc);
        topic_img_area = (FrameLayout) findViewById(R.id.topic_img_area);
        money = (TextView) head.findViewById(R.id.money);
        album_num = (TextView) head.findViewById(R.id.album_num);
        num_click = (TextView) head.findViewById(R.id.num_click);
        topic_award = (RelativeLayout) head.findViewById(R.id.topic_award);
                // The basic info is fetched on a raw thread and handed to the main thread through
                // handler_baseinfo, because views may only be changed there.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the same endpoint as getAlbums, but with type=1 and the tid and uid
                        // parameters instead of paging.
                        String baseurl = TomoUtil.host_api + "206&appid=" + appid + "&tid=" + topic_id + "&uid=" + userid+"&type=1";
                        Log.d(tag, "base : " + baseurl);
                        String res = TomoUtil.req_get(baseurl);
                        Log.d(tag, "base res : " + res);
                        Message msg = handler_baseinfo.obtainMessage(MSG_BASEINFO);
                        msg.obj = res;
                        handler_baseinfo.sendMessage(msg);
                    }
                }).start();
    }
    /**
     * Topic author id from the basic info. AlbumAdapter compares it with userid to decide whether
     * to offer the reward button and how to word the reward label.
     */
    String authorid;
    String authorname;
    /**
     * Created while the activity is being built on the main thread, so it handles messages on the
     * main looper. It expects msg.obj to be the raw response string, with a "basic" object inside.
     */
    Handler handler_baseinfo=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String res = (String)msg.obj;
            Log.e("wangb",res);
            try {

                JSONObject obj = new JSONObject(res);
                // Any missing key throws. The catch below then logs it and leaves the header
                // fields that were not yet set unchanged.
                obj = obj.getJSONObject("basic");
                authorid=obj.getString("user_id");
                authorname=obj.getString("real_name");
                topic_title=obj.getString("title");
                tv_topic_title.setText(obj.getString("title"));
                tv_title.setText(obj.getString("title"));
                // Stored on the activity so the share methods can send it along.
                TopicAlbumListActivity.this.award_type=obj.getString("award_type");
                num_click.setText(obj.getString("visit_num"));
                album_num.setText(obj.getString("album_num"));
                // A blank award keeps the reward row hidden and leaves award at its earlier value.
                if (!TomoUtil.isBlank(obj.getString("award"))){
                    topic_award.setVisibility(View.VISIBLE);
                    award = obj.getString("award");
                    money.setText(obj.getString("award"));
                }
                if(!TomoUtil.isBlank(obj.getString("description"))) {
                    tv_topic_desc.setVisibility(View.VISIBLE);
                    tv_topic_desc.setText(obj.getString("description"));
                }
                // "0" albums shows the empty placeholder area straight away, before any album page
                // has arrived.
                if ("0".equals(obj.getString("album_num")))
                    topic_img_area.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e(tag, "baseinfo err:" + e.getMessage());
                e.printStackTrace();
            }

        }
    };

    /**
     * 打开第一次加入作品
     */
    private void checkIsFirst() {
        // Reads "IsFirstTopic" from the "tomo_leaded" preferences, defaulting to false. The hint
        // overlay therefore shows until the user dismisses it with the checkbox ticked.
        SharedPreferences preferences=getSharedPreferences("tomo_leaded", Context.MODE_PRIVATE);
        boolean leaded=preferences.getBoolean("IsFirstTopic",false);
        if (!leaded) {
            checkBox = (CheckBox) findViewById(R.id.checkbox);
            showSplash(preferences);
        }
    }
    /**
     * Shows the full-screen hint and loads its image from assets through a separate BitmapUtils.
     * preferences is captured so the dismiss click can store the flag.
     */
    private void showSplash(final SharedPreferences preferences) {
        final FrameLayout page_splash = (FrameLayout) findViewById(R.id.page_splash);
        ImageView page_splash_cancel = (ImageView) findViewById(R.id.page_splash_cancel);
        page_splash.setVisibility(View.VISIBLE);
        BitmapUtils bu = new BitmapUtils(this);
        bu.display(page_splash_cancel, "assets/wel/hinttopic.png");
        page_splash_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unticked checkbox only hides the overlay for this visit. The flag is written
                // only when the box is ticked.
                if (checkBox.isChecked()){
                    SharedPreferences.Editor editor=preferences.edit();
                    editor.putBoolean("IsFirstTopic",true);
                    editor.commit();
                }
                page_splash.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Starts a request for the current page unless one is already running. The response is passed
     * as a string to handler_albums on the main thread, which parses it and advances page.
     */
    void getAlbums() {
        if (!isDoing) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isDoing = true;
                    // page and num are read when the thread runs, so a refresh that resets page
                    // before this line takes effect.
                    String url_albums = TomoUtil.host_api + "206&type=2&page=" + page + "&num=" + num+"&tid="+topic_id+"&appid="+appid+"&userid="+userid;
                    Log.d(tag, "url_albums:" + url_albums);
                    String res = TomoUtil.req_get(url_albums);
                    Log.d(tag, "url_albums res:" + res);
                    Message msg = handler_albums.obtainMessage();
                    msg.obj = res;
                    handler_albums.sendMessage(msg);
                }
            }).start();
        }
    }

    /**
     * Prefixes for the tags that AlbumAdapter sets on the follow text and follow icon. dofollow
     * strips the text prefix to get the row index back.
     */
    String tag_pre_follow_txt = "follow_uid_";
    String tag_pre_follow_icon = "followicon_uid_";

    /**
     * Runs on the main thread for every album response. It parses the response, updates the empty
     * placeholder and the adapter, closes the paging and refresh indicators, and moves page
     * forward.
     */
    Handler handler_albums = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = (String) msg.obj;
            Log.d(tag, "albums:" + response);
            // Appends the new items to data and updates hasmore before the adapter and paging
            // state are refreshed from them.
            parseAlbumData(response);
            // The placeholder is shown only while the adapter has no items and is hidden again
            // once it does. Each branch checks the current visibility so it only changes when
            // needed.
            if (albumAdapter.isEmpty() && topic_img_area.getVisibility()==View.GONE)
                topic_img_area.setVisibility(View.VISIBLE);
            else if (!albumAdapter.isEmpty()&&topic_img_area.getVisibility()==View.VISIBLE)
                topic_img_area.setVisibility(View.GONE);
            albumAdapter.notifyDataSetChanged();
            isDoing = false;
            // Paging is re-enabled only when hasmore is exactly "y".
            lv_albums.setHasMoreItems("y".equals(hasmore));
            lv_albums.setIsLoading(false);
            lv_albums_head.refreshComplete();
            // Advancing after the response means the next getAlbums asks for the following page.
            // For example, after page 1 arrives page becomes 2.
            page++;
        }
    };

    /**
     * Maps a row position in data to the thumbnail index the user picked in that row's strip.
     * getView uses it to show the picked large image again when the row is rebound.
     */
    Map<Integer,Integer> picked_img_index=new HashMap<>();
    /**
     * msg.what 3 carries a ready-made toast string. 1 and 2 carry a String array of the position
     * and the raw response for a like or a dislike.
     */
    Handler handler_hitlike=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (3==what){
                Toast.makeText(context,(String)msg.obj,Toast.LENGTH_SHORT).show();
                return;
            }
            // res[0] is the data position as text and res[1] is the server JSON. Both are built in
            // cai.
            String[] res=(String[])msg.obj;
            int position=Integer.parseInt(res[0]);
            try {
                JSONObject obj = new JSONObject(res[1]);
                String code = obj.getString("code");
                String msgs = obj.getString("msg");
                // Only code "1" changes the local counts. Any other code just shows the server's
                // msg.
                if ("1".equals(code)) {
                    if (what==1){
                        Toast.makeText(getApplicationContext(), "赞+1", Toast.LENGTH_SHORT).show();
                        // The count is kept as a string. For example, "4" is parsed, incremented
                        // and stored as "5". The row is then marked "n", and cai reads "n" as
                        // already done.
                        data.get(position).setLike_num(Integer.parseInt(data.get(position).getLike_num()) + 1 + "");
                        data.get(position).setIs_like("n");
                    }
                    if (what==2){
                        Toast.makeText(getApplicationContext(), "踩+1", Toast.LENGTH_SHORT).show();
                        data.get(position).setNolike_num(Integer.parseInt(data.get(position).getNolike_num()) + 1 + "");
                        data.get(position).setIs_nolike("n");
                    }
                } else {
                    Toast.makeText(getApplicationContext(), msgs, Toast.LENGTH_SHORT).show();
                }
                albumAdapter.notifyDataSetChanged();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };
    /**
     * Any code other than "400" takes the dislike branch; the adapter passes "402". The local
     * flags are checked first, and a request is only sent when neither flag is "n". Otherwise a
     * what 3 message with a reason is posted.
     */
    void cai(final String code,final String album_id,final int position){
        // goLoginReg decides whether to finish this screen instead of acting. The same pattern is
        // used by follow, join, share and report.
        if (TomoUtil.goLoginReg(context))
            finish();
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = handler_hitlike.obtainMessage();
                    // When a flag blocks the action, the worker thread makes no request and only
                    // posts the toast text.
                    if ("400".equals(code)) {//如果是赞
                        if ("n".equals(data.get(position).getIs_like())){
                            msg.obj="已经赞过啦,不能再赞了";
                            msg.what=3;
                        }
                        else if ("n".equals(data.get(position).getIs_nolike())){
                            msg.obj="您踩过该作品哦，就不能赞了";
                            msg.what=3;
                        }
                        else{
                            // The code value is appended right after host_api, so it picks the
                            // endpoint. album_id identifies the row's album on the server.
                            String url = TomoUtil.host_api + code + "&appid=" + appid + "&userid=" + userid + "&album_id=" + album_id;
                            String res = TomoUtil.req_get(url);
                            String[] info={position+"",res};
                            msg.obj=info;
                            msg.what=1;
                        }
                    }
                    else {//是踩
                        Log.e("wangb","n".equals(data.get(position).getIs_nolike())+"   "+data.get(position).getIs_nolike());
                        if ("n".equals(data.get(position).getIs_like())){
                            msg.obj="您赞过该作品哦，就不能踩了";
                            msg.what=3;
                        }
                        else if ("n".equals(data.get(position).getIs_nolike())){
                            msg.obj="已经踩过啦，不能再踩了";
                            msg.what=3;
                        }
                        else{
                            msg.what=2;
                            String url = TomoUtil.host_api + code + "&appid=" + appid + "&userid=" + userid + "&album_id=" + album_id;
                            String res = TomoUtil.req_get(url);
                            String[] info={position+"",res};
                            msg.obj=info;
                        }
                    }
                    handler_hitlike.sendMessage(msg);
                }
            }).start();
        }
    }

    /**
     * 关注该条作品的作者，位置取自关注文字的tag
     * @param view
     */
    public void dofollow(View view) {
        // Called from a click on a follow_root layout. The clicked view must be a ViewGroup whose
        // second child carries the follow text tag that getView set. Example: the tag
        // "follow_uid_7" becomes position "7".
        if (TomoUtil.goLoginReg(context))
            finish();
        else {
            final String position = ((ViewGroup) view).getChildAt(1).getTag().toString().replace(tag_pre_follow_txt, "");
            // The position from the tag indexes data to get the album author's user_id, which is
            // sent as followed_id.
            String url = TomoUtil.host_api+ "106&appid=" + TomoUtil.getAppid() + "&userid=" + userid + "&followed_id=" + data.get(Integer.parseInt(position)).getUser_id();
            FinalHttp fh = new FinalHttp();
            fh.get(url, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String o) {
                    super.onSuccess(o);
                    try {
                        JSONObject obj = new JSONObject(o);
                        // Code "1" marks the row as followed and re-renders it. The server msg is
                        // shown as a toast either way.
                        if ("1".equals(obj.getString("code"))){
                            data.get(Integer.parseInt(position)).setFollowed("y");
                            albumAdapter.notifyDataSetChanged();
                        }
                        Toast.makeText(context, obj.getString("msg"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(Throwable t, String strMsg) {
                    super.onFailure(t, strMsg);
                    if (!TomoUtil.isBlank(strMsg))
                        Toast.makeText(context, "关注失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * 加载可见条目的首张小图，缓存中有则直接设置，否则异步下载
     */
    void loadimgs(){
        // Walks the visible range [start, end) recorded by the scroll listener. Positions past the
        // end of data are skipped, and the first small image URL of each album is used as both the
        // cache key and the view tag.
        Log.d(tag,"loadimgs -> data.size:"+data.size());
        for (int i=start;i<end;i++){
            Log.d(tag,"i:"+i);
            if (data.size()==0 || data.size()<=i)
                continue;
            AlbumListItem album= data.get(i);
            String url = "";
            // Albums without images keep an empty url, which is still used for the cache lookup
            // and the download.
            if (album.getImgs().size()>0)
                url=album.getImgs().get(0).get("img");
            Log.d(tag,"loadimgs -> url:"+url);
            Bitmap bitmap = getBitmapFromMemoryCaches(url);
            // On a cache miss a download task is started, and it sets the image itself when done.
            // On a hit the ImageView tagged with the URL is updated at once, if it is on screen.
            if (bitmap==null) {//缓存没有的时候
                ASyncDownloadImage task = new ASyncDownloadImage(url);
                task.execute(url);
            }else{
                ImageView iv = (ImageView) lv_albums.findViewWithTag(url);
                if (iv==null)
                    Log.e(tag,"loadimgs -> findViewWithTag null");
                else
                    iv.setImageBitmap(bitmap);
            }
        }
    }
    void cancelAllTasks(){
    }

    /**
     * 获取图片，建议使用BitmapUtil（lidroid）
     * @param urlString
     * @return
     */
    Bitmap getBitmapFromUrl(String urlString) {
        // Downloads an image and decodes it through TomoUtil.BitmapSmall, bounded by max_scope on
        // both sides. Any exception is logged and null is returned, and the stream is closed in
        // finally on every path.
        Log.d(tag,"getBitmapFromUrl : "+urlString);
        Bitmap bitmap;
        InputStream is = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            is = new BufferedInputStream(conn.getInputStream());
            bitmap = TomoUtil.BitmapSmall(cxt,is,max_scope,max_scope);//小图片
            conn.disconnect();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (is!=null){
                try {
                    is.close();
                }
                catch(IOException e){
                }
            }
        }
        return null;
    }

    /**
     * Downloads one image in the background, stores it in the memory cache, and then sets it on
     * the ImageView in lv_albums whose tag matches.
     */
    class ASyncDownloadImage extends AsyncTask<String,Void,Bitmap>{

        private String url;
        /**
         * Empty by default. When left empty, the view is looked up by the URL instead.
         */
        private String tag="";
        public ASyncDownloadImage(String url){
            this.url=url;
        }
        public ASyncDownloadImage(String url,String tag){
            this.url=url;
            this.tag=tag;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The execute argument replaces the URL given to the constructor, so onPostExecute
            // looks up the URL that was actually downloaded.
            url=params[0];
            Bitmap bitmap = getBitmapFromUrl(url);
            // Failed downloads are not cached, so a later call can try again.
            if (bitmap!=null)
                addBitmapToMemoryCaches(url,bitmap);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            ImageView iv;
            // findViewWithTag returns null once the row has scrolled away or been recycled. The
            // bitmap is then dropped without being shown.
            if ("".equals(tag))
                iv = (ImageView) lv_albums.findViewWithTag(url);
            else
                iv = (ImageView) lv_albums.findViewWithTag(tag);
            if (iv!=null && bitmap!=null )
                iv.setImageBitmap(bitmap);
        }
    }

    /**
     * Turns a page response into AlbumListItem objects and appends them to data in server order.
     * An exception stops the loop, keeping the items already added and dropping the rest of the
     * page.
     */
    private void parseAlbumData(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            Log.d(tag,"parseAlbumData:"+response);
            // Read first, so a malformed list still updates the paging flag.
            hasmore=obj.getString("hasmore");
            JSONArray list = obj.getJSONArray("list");
            for (int i=0;i<list.length();i++){
                JSONObject item = list.getJSONObject(i);
                AlbumListItem albumListItem = new AlbumListItem();
                albumListItem.setId(item.getString("id"));
                // A JSON null user_id or followed becomes "" instead of the literal string "null"
                // that getString would give.
                String uid = item.isNull("user_id")?"":item.getString("user_id");
                albumListItem.setUser_id(uid);
                JSONObject user = item.getJSONObject("user");
                albumListItem.setNick(user.getString("real_name"));
                albumListItem.setHeadimg(user.getString("headimgurl"));
                albumListItem.setAddr(user.getString("province"));
                albumListItem.setAward(item.getString("award"));
                albumListItem.setDate(item.getString("create_time"));
                String followed = item.isNull("followed") ? "" : item.getString("followed");
                albumListItem.setFollowed(followed);
                albumListItem.setDesc(item.getString("description"));
                albumListItem.setComment_num(item.getString("comment_num"));
                albumListItem.setLike_num(item.getString("like_num"));
                albumListItem.setNolike_num(item.getString("nolike_num"));
                albumListItem.setIs_like(item.getString("is_like"));
                albumListItem.setIs_nolike(item.getString("is_nolike"));
                // These three fields are optional and stay unset when missing. The fields above
                // are required and throw if absent.
                if (item.has("is_award_type"))
                    albumListItem.setIs_aware_type(item.getString("is_award_type"));
                if (item.has("is_award"))
                    albumListItem.setIs_award(item.getString("is_award"));
                if (item.has("is_show"))
                    albumListItem.setIs_show(item.getString("is_show"));
                // Each image becomes a map with keys "id", "img" (the small URL, used for
                // thumbnails and the cache) and "bigimg" (the middle-size URL, used for the large
                // view).
                List<Map<String, String>> imglist = new ArrayList<Map<String, String>>();
                JSONArray imgs = item.getJSONArray("imglist");
                for (int j=0;j<imgs.length();j++){
                    JSONObject imgitem=imgs.getJSONObject(j);
                    Map<String,String> img=new HashMap<>();
                    img.put("id",imgitem.getString("id"));
                    img.put("img",imgitem.getString("img_small"));
                    img.put("bigimg",imgitem.getString("img_middle"));
                    imglist.add(img);
                }
                albumListItem.setImgs(imglist);
                data.add(albumListItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lookups and inserts are keyed by the exact URL string.
     */
    Bitmap getBitmapFromMemoryCaches(String url){
        return mMemoryCaches.get(url);
    }
    /**
     * The first bitmap stored for a URL is kept, and later ones are ignored.
     */
    public void  addBitmapToMemoryCaches(String url,Bitmap bitmap) {
        if (getBitmapFromMemoryCaches(url) == null) {
            mMemoryCaches.put(url, bitmap);
        }
    }

    /**
     * Records the visible range for loadimgs and toggles the floating topic title.
     */
    class MyOnScrollListener implements AbsListView.OnScrollListener{

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: with firstVisibleItem 2 and visibleItemCount 4, lastitem is 5, start is 2
            // and end is 6.
            lastitem=firstVisibleItem+visibleItemCount-1;
            start=firstVisibleItem;
            end=firstVisibleItem+visibleItemCount;
            // Position 0 is the header, which already shows the title. The floating title only
            // appears once the header has scrolled off.
            if(start == 0){
                tv_topic_title.setVisibility(View.INVISIBLE);
            }else{
                tv_topic_title.setVisibility(View.VISIBLE);
            }
            // Cleared after the first scroll callback that sees rows and data.
            if (isFirst && visibleItemCount>0 && data.size()>0) {
                isFirst=false;
            }
        }
    }

    /**
     * Opens TopicJoinActivity with the topic id and the title that the basic info supplied.
     */
    public void join(View view){
        if (TomoUtil.goLoginReg(context))
            finish();
        else {
            Intent intent = new Intent(context, TopicJoinActivity.class);
            intent.setClass(context,TopicJoinActivity.class);
            intent.putExtra("topic_id",topic_id);
            intent.putExtra("topic_title",topic_title);
            startActivity(intent);
        }
    }
    /**
     * Passes only the topic id to MvImgsActivity.
     */
    public void goGenMV(View view) {
        Intent intent=new Intent(context,MvImgsActivity.class);
        intent.putExtra(TomoUtil.intent_param_topicid,topic_id);
        startActivity(intent);
    }
    /**
     * Set by handler_baseinfo. It is null if join runs before the basic info has arrived.
     */
    String topic_title;
    /**
     * The share panel is inflated and added to the root only once. Later opens just make it
     * visible again.
     */
    private View bottomshare=null;
    public void activity_topic_album_list_root_share(View view){
        if (bottomshare==null) {
            bottomshare = View.inflate(this, R.layout.bottom_share, null);
            activity_topic_album_list_root.addView(bottomshare);
        }
        else
            bottomshare.setVisibility(View.VISIBLE);
    }
    /**
     * Hides the share panel. It does nothing if the panel was never opened.
     */
    public void cancel(View view){
        if (bottomshare!=null)
            bottomshare.setVisibility(View.GONE);
    }
    public void share2pengyouquan(View view){
        Log.e("TAG"," share2pengyouquan()");
        if (TomoUtil.goLoginReg(context))
            finish();
        else {
            Intent it=new Intent(getApplicationContext(),WXEntryActivity.class);
            it.putExtra("action_flag","share2pengyouquan");
            it.putExtra("weburl",TomoUtil.share_tpoic+topic_id);
            // With no reward the award type is always sent as "0". Otherwise the server's
            // award_type is passed on.
            if ("0".equals(award))
                it.putExtra("award_type", "0");
            else
                it.putExtra("award_type", award_type);
            startActivity(it);
            cancel(view);
        }
    }
    /**
     * Same as share2pengyouquan but with a different action flag and the author's name added. It
     * closes the panel afterwards.
     */
    public void share2weixin(View view){
        Log.e("TAG"," share2weixin()");
        if (TomoUtil.goLoginReg(context))
            finish();
        else {
            Intent it = new Intent(context, WXEntryActivity.class);
            it.putExtra("action_flag", "share2weixin");
            it.putExtra("weburl", TomoUtil.share_tpoic + topic_id);
            if ("0".equals(award))
                it.putExtra("award_type", "0");
            else
                it.putExtra("award_type", award_type);
            it.putExtra("authorname", authorname);
            startActivity(it);
            cancel(view);
        }
    }
    /**
     * Report reason index chosen in the dialog. It is kept in a field so the positive button can
     * read it, and it keeps its last value across dialogs.
     */
    int index;
    /**
     * Builds a report dialog with one radio button per entry of TomoUtil.jubao_type. The chosen
     * index and the optional reason text go to jubao.
     */
    public void share2jubao(final View view){
        if (TomoUtil.goLoginReg(context))
            finish();
        else {
            SpannableStringBuilder ssb = new SpannableStringBuilder("举报");
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e60044")), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableStringBuilder no = new SpannableStringBuilder("算了");
            no.setSpan(new ForegroundColorSpan(Color.rgb(153, 153, 153)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            no.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            View cnt_view = View.inflate(context, R.layout.alert_dialog2, null);
            final EditText et = (EditText) cnt_view.findViewById(R.id.alert_edt);
            et.setVisibility(View.GONE);
            et.setHint("请输入举报理由");
            // Maps each reason index to the view id that the radio button got when added. The
            // check listener uses it to turn a checked id back into an index.
            int[] rb_id=new int[TomoUtil.jubao_type.length];
            RadioGroup radioGroup = (RadioGroup) cnt_view.findViewById(R.id.alert_rg);
            for (int i=0;i<TomoUtil.jubao_type.length;i++){
                RadioButton radioButton =(RadioButton) View.inflate(context,R.layout.alert_dialog2_radiobutton,null);
                radioButton.setText(TomoUtil.jubao_type[i]);
                radioGroup.addView(radioButton);
                rb_id[i] =radioButton.getId();
                Log.e("wangb"+i,rb_id[i]+"");
            }
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    Log.e("wangb",checkedId+"");
                    for (int i=0;i<TomoUtil.jubao_type.length;i++){
                        if (rb_id[i]==checkedId){
                            index = i;
                            // Only the reason at index 3 shows the free-text input. Other choices
                            // hide it, but text already typed is still sent.
                            if (i==3){
                                Log.e("wangb"+i,"ddddddd");
                                et.setVisibility(View.VISIBLE);
                            } else
                                et.setVisibility(View.GONE);
                            break;
                        }
                    }
                }
            });
            AlertDialog dialog = new AlertDialog.Builder(this).setView(cnt_view).
                    setPositiveButton(ssb, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If no radio button was checked, index keeps its previous value,
                            // which is 0 by default.
                            jubao(view,index,et.getText().toString().trim());
                        }
                    })
                    .setNegativeButton(no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling hides the share panel that the report was opened from.
                            cancel(bottomshare);
                        }
                    })
                    .show();
        }
    }
    /**
     * Sends a report for the topic with the reason index as type and the URL-encoded reason text.
     * It closes the panel on success or on a failure with a message.
     */
    private void jubao(final View view, int type, String liyou) {
        String content;
        try {
            // UTF-8 form encoding turns spaces into "+" and other special characters into percent
            // escapes. For example, "a b" becomes "a+b".
            content = URLEncoder.encode(liyou, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            content = liyou;
        }
        String url=TomoUtil.host_api+"210&appid="+TomoUtil.getAppid()+"&userid="+userid+"&topic_id="+topic_id+"&type="+type+"&content="+content;
        Log.e("TAG"," share2jubao()"+url);
        FinalHttp fh=new FinalHttp();
        fh.get(url, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String o) {
                super.onSuccess(o);
                try {
                    JSONObject obj=new JSONObject(o);
                    Toast.makeText(context,obj.getString("msg"), Toast.LENGTH_SHORT).show();
                    cancel(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Throwable t, String strMsg) {
                super.onFailure(t, strMsg);
                // Failures without a message leave the panel open and show nothing.
                if (!TomoUtil.isBlank(strMsg)) {
                    Toast.makeText(context, "举报失败", Toast.LENGTH_SHORT).show();
                    cancel(view);
                }
            }
        });
    }

    /**
     * Overrides the base activity's handler and simply closes the share panel.
     */
    @Override
    public void zhezhao(View view) {
        cancel(view);
    }

    /**
     * Divides MV.getScreenWidth(context) by one thumbnail slot, 76 scaled by MV.scale, rounded,
     * plus 30. Example: with scale 2 and width 1080 a slot is 182, so 1080 / 182 gives 5.
     */
    public static int getVisibilityCount(Context context) {
        return MV.getScreenWidth(context)/(((int) (76 * MV.scale + 0.5f)+30));
    }
    /**
     * Caches the views of one album row so getView finds them once per inflated row.
     */
    private class ViewHolder{
        RelativeLayout topic_albumlist_item_recycler_root;
        RecyclerView gallery;
        ImageView imageView;
        TextView award,like_num,nolike_num,followed,date,addr,nick,comment_num,desc,isawared;
        ImageView headimg,icon_follow,icon_canaward,list_like_icon,list_unlike_icon;
        LinearLayout follow_root,doaward,list_comment_root,list_unlike_root,list_like_root;
    }
    /**
     * Feeds one album's thumbnail strip. A click on a thumbnail swaps the row's large image and
     * records the choice in picked_img_index under the row position p_position.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>{

        private List<Map<String,String>> imgs;
        private ImageView iv_big;
        private int p_position;
        private RelativeLayout topic_albumlist_item_recycler_root;
        /**
         * Starts at 0 because the large image starts on the first picture. Clicking the thumbnail
         * that is already shown does nothing.
         */
        private int lastClick=0;
        public MyAdapter(List<Map<String, String>> imgs, ImageView iv_big, int position, RelativeLayout topic_albumlist_item_recycler_root) {
            this.imgs=imgs;
            this.iv_big=iv_big;
            this.p_position=position;
            this.topic_albumlist_item_recycler_root=topic_albumlist_item_recycler_root;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = View.inflate(getApplicationContext(), R.layout.topic_albumlist_item_item, null);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            String imgurl = imgs.get(position).get("img");
            bitmapUtils.display(holder.mImageView,imgurl);
            holder.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bigimg URL is read from data by row and thumbnail index. It must stay
                    // consistent with the imgs list that this adapter was built from.
                    if (lastClick!=position){
                        String imgurl=data.get(p_position).getImgs().get(position).get("bigimg");
                        bitmapUtils.display(iv_big,imgurl);
                        // The tag is the index that the large image click sends to
                        // AlbumDetailActivity as bigimgindex.
                        iv_big.setTag(position);
                        picked_img_index.put(p_position,position);
                        lastClick=position;
                    }
                }
            });
            if(position==0) {
                // When every thumbnail fits on screen, the first item gets extra left padding so
                // the strip is centred. Strips longer than a screen keep the normal padding.
                if (getItemCount()<= getVisibilityCount(getApplicationContext())) {//可视范围小于一个屏幕才对边界进行处理
                    Log.e("TAG", "item"+p_position+"少于一屏");
                    // Example: with a 182-pixel slot, 3 thumbnails and width 1080, marginW is 1080
                    // - 546 = 534, so the left padding is 267 + 15 = 282.
                    int marginW = MV.getScreenWidth(getApplicationContext()) - getItemCount() * (((int) (76 * MV.scale + 0.5f)+30));
                    Log.e("TAG", (marginW / 2) + "边距");
                    holder.root.setPadding(marginW/2+15, 15, 15, 0);
                }
            }else{
                // Resets padding on recycled holders that may have been position 0 before.
                holder.root.setPadding(15, 15, 15, 0);
            }
        }

        @Override
        public int getItemCount() {
            return imgs.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder{

            public ImageView mImageView;
            public View root;
            public ViewHolder(View v) {
                super(v);
                root=v;
                // Default padding. onBindViewHolder overrides it for the first item of a short
                // strip.
                root.setPadding(15,15,15,0);
                mImageView=(ImageView)root.findViewById(R.id.topic_albumlist_item_item_icon);
            }
        }
    }

    /**
     * Grid-style adapter that shows thumbnails as 76dp squares and highlights the one at
     * choice_pos with padding and a background.
     */
    class GalleryAdapter extends BaseAdapter{
        List<Map<String,String>> imgs;
        /**
         * Index of the highlighted thumbnail, changed through setChoicedPos. The adapter does not
         * refresh itself after that call.
         */
        int choice_pos=0;
        public GalleryAdapter(List<Map<String,String>> imgs){
            this.imgs=imgs;
        }
        @Override
        public int getCount() {
            return imgs.size();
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
            Map<String, String> img = imgs.get(i);
            String imgurl=img.get("img");
            String imgid=img.get("id");
            ImageView iv=null;
            // Reuses the recycled view as an ImageView. Any other view type passed in would fail
            // the cast.
            if (view == null) {
                iv = new ImageView(cxt);
            }
            else {
                iv=(ImageView)view;
            }
            // Tagged with the image id, so callers can find the view with findViewWithTag.
            iv.setTag(imgid);
            bitmapUtils.display(iv,imgurl);
            int dp76 = DensityUtil.dip2px(76);
            int dp2 = DensityUtil.dip2px(2);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(dp76, dp76);
            iv.setLayoutParams(layoutParams);
            if (i==choice_pos) {
                iv.setPadding(dp2, dp2, dp2, dp2);
                iv.setBackground(context.getResources().getDrawable(R.drawable.shape4));
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            else{
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            return iv;
        }
        public void setChoicedPos(int i){
            choice_pos=i;
        }
    }
    /**
     * Renders data, one album per row. Each bind rebuilds the click listeners, the thumbnail
     * adapter and the conditional sections from the current AlbumListItem.
     */
    class AlbumAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return data.size();
        }
        @Override
        public Object getItem(int i) {
            return data.get(i);
        }
        @Override
        public long getItemId(int i) {
            return 0;
        }
        /**
         * i is a position in data, without the header, so it matches the keys of picked_img_index
         * and the positions used by cai and dofollow.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            if (data.size()>0) {
                final AlbumListItem album= data.get(i);
                final ViewHolder viewHolder;
                // Rows are inflated once, and their child views are stored in a ViewHolder in the
                // view's tag for reuse.
                if (view == null) {
                    viewHolder=new ViewHolder();
                    view = LayoutInflater.from(cxt).inflate(R.layout.topic_albumlist_item, null);
                    viewHolder.imageView = (ImageView) view.findViewById(R.id.bigimg);
                    viewHolder.gallery = (RecyclerView) view.findViewById(R.id.topic_albumlist_item_recycler_view);
                    viewHolder.gallery.setHasFixedSize(true);
                    viewHolder.topic_albumlist_item_recycler_root = (RelativeLayout) view.findViewById(R.id.topic_albumlist_item_recycler_root);
                    viewHolder.headimg = (ImageView) view.findViewById(R.id.headimg);
                    viewHolder.nick = (TextView) view.findViewById(R.id.nick);
                    viewHolder.award = (TextView) view.findViewById(R.id.award);
                    viewHolder.date = (TextView) view.findViewById(R.id.date);
                    viewHolder.addr = (TextView) view.findViewById(R.id.addr);
                    viewHolder.desc = (TextView) view.findViewById(R.id.topic_desc);
                    viewHolder.comment_num = (TextView) view.findViewById(R.id.comment_num);
                    viewHolder.like_num = (TextView) view.findViewById(R.id.like_num);
                    viewHolder.nolike_num = (TextView) view.findViewById(R.id.nolike_num);
                    viewHolder.follow_root = (LinearLayout) view.findViewById(R.id.follow_root);
                    viewHolder.followed = (TextView) view.findViewById(R.id.followed);
                    viewHolder.icon_follow = (ImageView) view.findViewById(R.id.icon_follow);
                    viewHolder.doaward = (LinearLayout) view.findViewById(R.id.doaward);
                    viewHolder.icon_canaward = (ImageView) view.findViewById(R.id.icon_canaward);
                    viewHolder.isawared = (TextView) view.findViewById(R.id.isawared);
                    viewHolder.list_comment_root = (LinearLayout) view.findViewById(R.id.list_comment_root);
                    viewHolder.list_unlike_root = (LinearLayout) view.findViewById(R.id.list_unlike_root);
                    viewHolder.list_like_root = (LinearLayout) view.findViewById(R.id.list_like_root);
                    viewHolder.list_like_icon = (ImageView) view.findViewById(R.id.list_like_icon);
                    viewHolder.list_unlike_icon = (ImageView) view.findViewById(R.id.list_unlike_icon);
                    view.setTag(viewHolder);
                }
                else {
                    viewHolder = (ViewHolder) view.getTag();
                }
                // The reward section is offered only when the viewer is the topic author, the
                // topic has a reward, the album has is_aware_type "1", and the album is not the
                // viewer's own.
                if(userid.equals(authorid) && !"0".equals(award) && "1".equals(data.get(i).getIs_aware_type()) && !userid.equals(data.get(i).getUser_id())){
                    // The button appears only while the album has no reward amount ("0" or blank)
                    // and is_award is not "y". Otherwise the section is hidden.
                    if(("0".equals(data.get(i).getAward()) || TomoUtil.isBlank(data.get(i).getAward())) && !"y".equals(data.get(i).getIs_award())){
                        viewHolder.doaward.setVisibility(View.VISIBLE);
                        viewHolder.isawared.setText("打赏");
                        viewHolder.icon_canaward.setImageResource(R.drawable.shouru);
                        viewHolder.doaward.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reward request for the album's author (mid) on this topic and
                                // album, built with the row index captured at bind time.
                                String url = TomoUtil.host_api + "209&appid=" + TomoUtil.getAppid() + "&userid=" + userid + "&mid=" + data.get(i).getUser_id() + "&topic_id=" + topic_id + "&album_id=" + data.get(i).getId();
                                FinalHttp fh = new FinalHttp();
                                fh.get(url, new AjaxCallBack<String>() {
                                    @Override
                                    public void onSuccess(String o) {
                                        super.onSuccess(o);
                                        try {
                                            JSONObject obj=new JSONObject(o);
                                            // On code "1" the holder's views are updated directly
                                            // and the row is marked "y", so later binds hide the
                                            // button.
                                            if ("1".equals(obj.getString("code"))){
                                                Toast.makeText(context, "打赏成功", Toast.LENGTH_SHORT).show();
                                                viewHolder.isawared.setText("已打赏");
                                                viewHolder.icon_canaward.setVisibility(View.GONE);
                                                data.get(i).setIs_award("y");
                                            }
                                            else {
                                                Toast.makeText(context, obj.getString("msg"), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable t, String strMsg) {
                                        super.onFailure(t, strMsg);
                                        if (!TomoUtil.isBlank(strMsg))
                                            Toast.makeText(context, strMsg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    }
                    else{
                        viewHolder.doaward.setVisibility(View.GONE);
                    }
                }
                else {
                    viewHolder.doaward.setVisibility(View.GONE);
                }

                // The comment area opens the album detail with the comment flag set.
                viewHolder.list_comment_root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent  = new Intent(context, AlbumDetailActivity.class);
                        intent.putExtra("albumid", album.getId());
                        intent.putExtra("showcmt", true);
                        startActivity(intent);
                    }
                });
                // "402" leads to the dislike branch of cai and "400" below to the like branch.
                viewHolder.list_unlike_root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cai("402",album.getId(),i);
                    }
                });
                viewHolder.list_like_root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cai("400",album.getId(),i);
                    }
                });

                ImageView iv_big = viewHolder.imageView;//大图holder
                if (album.getImgs().size()>0) {
                    String imgurl=album.getImgs().get(0).get("bigimg");
                    // Restores the thumbnail picked earlier for this row, so recycling does not
                    // jump back to the first image.
                    if (picked_img_index.containsKey(i)){
                        imgurl=album.getImgs().get(picked_img_index.get(i)).get("bigimg");
                    }
                    Log.d(tag, "bigimgurl:" + imgurl);
                    // The tag is reset to 0 on every bind. A thumbnail click in MyAdapter sets it
                    // to the picked index.
                    iv_big.setTag(0);
                    bitmapUtils.display(viewHolder.imageView, imgurl);
                }
                iv_big.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, AlbumDetailActivity.class);
                        intent.putExtra("albumid", album.getId());
                        // The tag must be an Integer, as set above or by MyAdapter, for this cast
                        // to work.
                        intent.putExtra("bigimgindex",(int)view.getTag());
                        startActivity(intent);
                    }
                });
                List<Map<String,String>> imgs = album.getImgs();
                // A strip with a single picture would repeat the large image, so it is shown only
                // for two or more.
                if (imgs.size()>1)
                    view.findViewById(R.id.topic_albumlist_item_recycler_root).setVisibility(View.VISIBLE);
                else
                    view.findViewById(R.id.topic_albumlist_item_recycler_root).setVisibility(View.GONE);
                // A new strip adapter is bound each time, so lastClick starts again at 0 for the
                // recycled row.
                MyAdapter galleryAdapter = new MyAdapter(imgs,iv_big,i,viewHolder.topic_albumlist_item_recycler_root);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                viewHolder.gallery.setLayoutManager(layoutManager);
                viewHolder.gallery.setHasFixedSize(true);
                viewHolder.gallery.setAdapter(galleryAdapter);
                String headimg_url = album.getHeadimg();
                Log.d(tag,"headimg:"+headimg_url);
                viewHolder.headimg.setTag(album.getUser_id());
                bitmapUtils.display(viewHolder.headimg,headimg_url);
                viewHolder.headimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(context,UserInfoActivity.class);
                        intent.putExtra("userid",album.getUser_id());
                        startActivity(intent);
                    }
                });
                viewHolder.nick.setText(album.getNick());
                // A blank or "0" award hides the label. The text depends on whether the viewer is
                // the topic author, since the author sees the amount as paid out.
                if (TomoUtil.isBlank(album.getAward()) || "0".equals(album.getAward())){
                    viewHolder.award.setVisibility(View.GONE);
                }
                else {
                    viewHolder.award.setVisibility(View.VISIBLE);
                    if (userid.equals(authorid))
                        viewHolder.award.setText("已打赏 ￥"+album.getAward());
                    else
                        viewHolder.award.setText("已获赏 ￥"+album.getAward());
                }
                viewHolder.date.setText(album.getDate());
                if (TomoUtil.isBlank(album.getAddr())){
                    viewHolder.addr.setVisibility(View.GONE);
                }
                else {
                    viewHolder.addr.setVisibility(View.VISIBLE);
                    viewHolder.addr.setText(album.getAddr());
                }
                if (TomoUtil.isBlank(album.getDesc())){
                    viewHolder.desc.setVisibility(View.GONE);
                }
                else {
                    viewHolder.desc.setText(album.getDesc().trim());
                    viewHolder.desc.setVisibility(View.VISIBLE);
                }
                viewHolder.comment_num.setText(album.getComment_num());
                viewHolder.like_num.setText(album.getLike_num());
                viewHolder.nolike_num.setText(album.getNolike_num());
                // Both icons are chosen by whether the flag is exactly "y". Any other value,
                // including the "n" that handler_hitlike sets, gets the other drawable.
                if ("y".equals(album.getIs_like()))
                    viewHolder.list_like_icon.setImageResource(R.drawable.dontzambia_link);
                else
                    viewHolder.list_like_icon.setImageResource(R.drawable.dontzambia_visited);
                if ("y".equals(album.getIs_nolike()))
                    viewHolder.list_unlike_icon.setImageResource(R.drawable.zambia_link);
                else
                    viewHolder.list_unlike_icon.setImageResource(R.drawable.zambia_visited);

                // The follow button is hidden for the viewer's own albums and when userid is "0".
                if (!userid.equals(album.getUser_id()) && !"0".equals(userid)) {
                    viewHolder.follow_root.setVisibility(View.VISIBLE);
                    if (TomoUtil.isBlank(album.getFollowed())||!"y".equals(album.getFollowed())) {
                        viewHolder.icon_follow.setVisibility(View.VISIBLE);
                        viewHolder.followed.setText("关注");
                        viewHolder.follow_root.setClickable(true);
                        viewHolder.follow_root.setBackgroundResource(R.drawable.shape2yuanjiao1234);
                        viewHolder.followed.setTextColor(Color.rgb(255,255,255));
                        // These tags are how dofollow, called from the layout click, finds the row
                        // index again.
                        viewHolder.followed.setTag(tag_pre_follow_txt+i);
                        viewHolder.icon_follow.setTag(tag_pre_follow_icon+i);
                    }else{
                        // For followed albums the button is disabled and greyed, and the tags from
                        // the unfollowed branch are left in place.
                        viewHolder.follow_root.setBackgroundResource(R.drawable.shape3yuanjiao1234);
                        viewHolder.icon_follow.setVisibility(View.GONE);
                        viewHolder.followed.setText("已关注");
                        viewHolder.followed.setTextColor(Color.rgb(153,153,153));
                        viewHolder.follow_root.setClickable(false);
                    }

                }
                else
                    viewHolder.follow_root.setVisibility(View.GONE);

            }


            return view;
        }
    }

    /**
     * Starts MainActivity without finishing this screen.
     */
    public void goMain(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

}
