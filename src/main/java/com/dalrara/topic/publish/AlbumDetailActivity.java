/*
 * Shows one album: a header with the author, images, vote counts and voters, followed by a paged
 * list of comments. onCreate binds the header views, starts a worker thread for the base info
 * (request 401 with type=1) and asks for the first comment page (type=2), and the raw responses
 * are posted to handler_baseinfo and handler_comment, which parse them on the thread that built
 * the activity. Likes and unlikes run on worker threads and report to handler_hitlike through
 * msg.what 1, 2 or 3. Posting a comment uses a Volley StringRequest, while follow and jubao use
 * FinalHttp callbacks. State shared across these paths includes the is_like/is_unlike flags,
 * list_likes, bigimgindex and the page, hasmore and isdoing trio.
 */
package com.dalrara.topic.publish;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.util.LogUtils;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.topic.mycenter.MyMsgActivity;
import com.dalrara.topic.mycenter.MyMsgDetailActivity;
import com.dalrara.topic.view.LoadMorelistview.PagingListView;
import com.dalrara.topic.wxapi.WXEntryActivity;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import java.io.UnsupportedEncodingException;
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
 * Header views are bound in onCreate before either worker thread starts, so the handlers always
 * find them set.
 */
public class AlbumDetailActivity extends BaseActivity {
    ImageView gridview_icon;
    TextView album_desc;//描述
    TextView num_like;//顶
    TextView num_nolike;//踩
    TextView txt_nick;//昵称
    TextView txt_award;//奖金
    TextView txt_date;
    TextView txt_addr;
    ImageView img_headimg;//头像
    ImageView img_bigimg;//大图
    PagingListView lv;
    TextView topic_title;
    RecyclerView gallery;
    LinearLayout users_like;
    BitmapUtils bitmapUtils;
    RelativeLayout topic_albumlist_item_recycler_root;
    String tag = "[" + AlbumDetailActivity.class.getName() + "]";
    /**
     * getAppid() runs when the instance is constructed, before onCreate. This value is used in the
     * 401, 400 and 402 URLs, while sendComment, jubao and guanzhu call TomoUtil.getAppid() again.
     */
    String appid = getAppid();

    /**
     * userid comes from TomoUtil.getUserid in onCreate. The value "0" is treated specially: no
     * local head image is read, and the follow button stays hidden.
     */
    String userid, albumid;

    /**
     * page starts at 1 and rises by one only after a page is parsed, so a failed page is asked for
     * again. num is sent as the page size.
     */
    int page = 1;
    int num = 10;
    /**
     * Starts as "y" so the first getComment call goes out. After that it holds the server's
     * hasmore, and any value other than "y" stops further requests.
     */
    String hasmore = "y";
    EditText edt_cmt;

    LinearLayout biaotlan;

    boolean showcmt;

    LinearLayout bottomarea;

    TextView emptyView;

    /**
     * Comment length limit in chars, enforced in afterTextChanged and shown in its toast.
     */
    int maxLen = 130;

    /**
     * Both lists are filled from like_list and nolike_list in handler_baseinfo, and
     * handler_hitlike prepends the current user to them.
     */
    List<Map<String, String>> list_likeusers = new ArrayList<Map<String, String>>();
    List<Map<String, String>> list_unlikeusers = new ArrayList<Map<String, String>>();
    /**
     * What HitgoodUserAdapter shows. It is reassigned to refer to list_likeusers or
     * list_unlikeusers, not to a copy, so adding to list_likes adds to that list.
     */
    List<Map<String, String>> list_likes = new ArrayList<Map<String, String>>();


    /**
     * Stays "" when userid is "0". onCreate then prefixes TomoUtil.HTTP_URL to any value not
     * starting with "http".
     */
    String user_headimg = "";


    HitgoodUserAdapter hitgoodUserAdapter;

    boolean isdoing  = false ;

    // 顶踩人员头像，还有相应按钮状态
    LinearLayout unlike_root;
    private ImageView like_icon,unlike_icon;
    /**
     * The code treats "n" as already done. hit_like and hit_nolike refuse when either flag is "n",
     * and a successful vote sets the matching flag to "n".
     */
    String is_like, is_unlike;

    Context cxt;

    /**
     * list_albumimg and bigimgs are rebuilt together, so index i of bigimgs holds the "bigimg" of
     * entry i. bigimgindex picks the entry shown large; it starts from the intent and changes on
     * thumbnail taps.
     */
    List<Map<String, String>> list_albumimg;
    List<Map<String, String>> list_comment;
    private int bigimgindex;
    String[] bigimgs;

    /**
     * Parses the base-info JSON. Any exception, such as a null response or a missing key
     * (getString throws), is logged, and every step after it is skipped; views set before that
     * point keep their values.
     */
    Handler handler_baseinfo = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String res = (String) msg.obj;

            Log.d(tag, "baseinfo: " + res);

            try{
                JSONObject info = new JSONObject(res);
                is_unlike = info.getString("is_nolike");
                is_like = info.getString("is_like");

                // Only the "n" case changes an icon. Any other value leaves the icon from the
                // layout.
                if ("n".equals(is_unlike)){
                    unlike_icon.setImageResource(R.drawable.zambia_visited);
                }
                if ("n".equals(info.getString("is_like"))){
                    like_icon.setImageResource(R.drawable.dontzambia_visited);
                }

                txt_nick.setText(info.getString("user_name"));
                // An award of "0" hides the row, and any other value is shown after the prefix
                // text.
                if ("0".equals(info.getString("award"))){
                    txt_award.setVisibility(View.GONE);
                }else{
                    txt_award.setText("赏金 ￥" + info.getString("award"));
                }
                txt_date.setText(info.getString("time"));
                //addr
                if (!TomoUtil.isBlank(info.getString("province"))){
                    txt_addr.setText(info.getString("province")); // 地区
                }

                topic_title.setText(info.getString("topic_name"));

                String str_desc = info.getString("description");
                if (!TomoUtil.isBlank(str_desc)){
                    album_desc.setText(str_desc);
                    row_desc.setVisibility(LinearLayout.VISIBLE);
                }else{
                    row_desc.setVisibility(LinearLayout.GONE);
                }

                // getString returns the literal text "null" for a JSON null, hence the string
                // comparison. A missing like or unlike count falls back to "0", which a like or
                // unlike then counts up from.
                String str_likenum = info.getString("like_num");
                if (null == str_likenum || "null".equals(str_likenum)){
                    str_likenum = "0";
                }
                num_like.setText(str_likenum);
                String str_nolikenum = info.getString("nolike_num");
                if (null == str_nolikenum || "null".equals(str_nolikenum)){
                    str_nolikenum = "0";
                }
                num_nolike.setText(str_nolikenum);

                // authorid is later used by guanzhu as followed_id, by go2sixin and as the head
                // image tag.
                authorid = info.getString("user_id");

                author_headimg = info.getString("headimgurl");

                Log.e("TAG", userid+"      "+authorid);
                // The follow control is hidden for the author's own album and when no user is
                // logged in ("0"). In that case is_follow stays null, so go2sixin shows its toast
                // for other authors.
                if (userid.equals(authorid)|| "0".equals(userid)) {
                    guanzhu_root.setVisibility(LinearLayout.GONE);
                } else {
                    guanzhu_root.setVisibility(LinearLayout.VISIBLE);

                    is_follow = info.getString("is_follow");
                    is_followed = info.getString("is_followed");

                    // "n" shows the active follow button. Any other value shows the followed state
                    // and turns off clicks, the same state guanzhu sets after a successful follow.
                    if ("n".equals(is_follow)) {
                        guanzhu_root.setBackgroundResource(R.drawable.shape2yuanjiao1234);
                        tv_followed.setText("关注");
                        icon_follow.setVisibility(ImageView.VISIBLE);
                        tv_followed.setTextColor(Color.rgb(255, 255, 255));
                    } else {
                        guanzhu_root.setClickable(false);
                        icon_follow.setVisibility(ImageView.GONE);
                        tv_followed.setText("已关注");
                        tv_followed.setTextColor(Color.rgb(153, 153, 153));
                        guanzhu_root.setBackgroundResource(R.drawable.shape3yuanjiao1234);
                    }
                }

                img_headimg.setTag(authorid);

                setLoadedImg(lv, img_headimg, author_headimg, authorid, 42, true);

                JSONArray arr_albumimg = info.getJSONArray("album_img");
                // Sized from the array, so an empty album_img gives an empty array. The get on
                // bigimgindex below then throws, and the catch skips the gallery and voter lists.
                bigimgs = new String[arr_albumimg.length()];
                list_albumimg = new ArrayList<Map<String, String>>();
                for (int i = 0;i< arr_albumimg.length();i++){
                    JSONObject obj = arr_albumimg.getJSONObject(i);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("id", obj.getString("id"));
                    map.put("img", obj.getString("img_small"));
                    map.put("bigimg", obj.getString("img_middle"));
                    list_albumimg.add(map);
                    bigimgs[i] = obj.getString("img_middle");
                }
                // An intent index equal to or above the image count also throws here, with the
                // same effect as an empty array.
                String bigimgurl = list_albumimg.get(bigimgindex).get("bigimg");
                img_bigimg.setTag("bigimg");
                setLoadedImg(lv, img_bigimg, bigimgurl, "bigimg", 300, false);

                // bigimgindex is read when the image is clicked, not now, so the viewer opens at
                // the thumbnail last tapped in MyAdapters.
                img_bigimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(view.getContext(), AlbumBigImgsActivity.class);
                        intent.putExtra(TomoUtil.intent_param_albumBigImg, bigimgs);
                        intent.putExtra("index", bigimgindex);
                        startActivity(intent);
                    }
                });

                // The thumbnail strip appears only for two or more images; a single image is shown
                // only large.
                if(list_albumimg.size()<2){
                    topic_albumlist_item_recycler_root.setVisibility(RelativeLayout.GONE);
                }else {
                    topic_albumlist_item_recycler_root.setVisibility(RelativeLayout.VISIBLE);

                    // The list passed here is the same object MyAdapters reads as list_albumimg.
                    // The 0 is p_position, which the adapter only logs.
                    MyAdapters galleryAdapter = new MyAdapters(list_albumimg, img_bigimg,0,topic_albumlist_item_recycler_root);

                    LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                    layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    gallery.setLayoutManager(layoutManager);
                    gallery.setAdapter(galleryAdapter);
                }

                // TomoUtil.isBlank values for uid or headimg are stored as "", so each map always
                // has both keys.
                JSONArray arr_like = info.getJSONArray("like_list");
                for (int i =0;i<arr_like.length();i++){
                    JSONObject obj_like = arr_like.getJSONObject(i);

                    String uid = obj_like.getString("user_id");
                    String uheadimg = obj_like.getString("headimgurl");

                    Map<String, String> map_like = new HashMap<String, String>();
                    if (TomoUtil.isBlank(uid)){
                        uid = "";
                    }
                    map_like.put("uid", uid);
                    if (TomoUtil.isBlank(uheadimg)){
                        uheadimg = "";
                    }
                    map_like.put("headimg", uheadimg);

                    list_likeusers.add(map_like);
                }

                JSONArray arr_unlike = info.getJSONArray("nolike_list");
                for (int i =0;i<arr_unlike.length();i++){
                    JSONObject obj_like = arr_unlike.getJSONObject(i);

                    String uid = obj_like.getString("user_id");
                    String uheadimg = obj_like.getString("headimgurl");

                    Map<String, String> map_like = new HashMap<String, String>();
                    if (TomoUtil.isBlank(uid)){
                        uid = "";
                    }
                    map_like.put("uid", uid);
                    if (TomoUtil.isBlank(uheadimg)){
                        uheadimg = "";
                    }
                    map_like.put("headimg", uheadimg);

                    list_unlikeusers.add(map_like);
                }

                // Only likers are shown at first; unlikers appear only after the current user's
                // own unlike in handler_hitlike. The adapter is notified only when there is
                // something to show.
                if (list_likeusers.size() > 0){
                    list_likes = list_likeusers;
                    users_like.setVisibility(LinearLayout.VISIBLE);
                    hitgoodUserAdapter.notifyDataSetChanged();
                }else{
                    users_like.setVisibility(LinearLayout.GONE);
                }
            }catch(Exception e){
                Log.e(tag, "err:" + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * Appends one page of comments. It also clears the loading flags on both the success and
     * failure paths, so paging can continue.
     */
    Handler handler_comment = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try{
                String res = (String) msg.obj;
                Log.d(tag, "comment:" + res);

                JSONObject obj = new JSONObject(res);
                hasmore = obj.getString("hasmore");

                // Any hasmore other than "y", including a missing value treated as failure, turns
                // paging off in the list.
                lv.setHasMoreItems("y".equals(hasmore));

                JSONArray list = obj.getJSONArray("list");
                for (int i = 0;i< list.length();i++){
                    JSONObject cmt = list.getJSONObject(i);

                    Map<String, String> map = new HashMap<String, String>();

                    map.put("id", cmt.getString("id"));
                    map.put("headimg", cmt.getString("headimgurl"));
                    map.put("user_id", cmt.getString("uid"));
                    map.put("nick", cmt.getString("user_name"));
                    map.put("content", cmt.getString("content"));
                    map.put("time", cmt.getString("time"));

                    list_comment.add(map);
                }

                // The footer is the "no comments" text, added only while the list is empty after a
                // page arrives.
                if (list_comment.size() == 0){
                    lv.addFooterView(emptyView);
                }else{
                    lv.removeFooterView(emptyView);
                }

                lv.setIsLoading(false);
                myAdapter.notifyDataSetChanged();

                if (showcmt && list_comment.size() > 0 && page == 1){
                    // Position 1 is the first comment, because the header occupies position 0.
                    // This is used when the screen is opened with "showcmt", for the first page
                    // only: a later page leaves the list where the user scrolled it.
                    lv.smoothScrollToPosition(1);
                }


                // Reached only when the page parsed, so the next getComment asks for the following
                // page.
                page ++;

                isdoing = false;
            }catch (Exception e){
                e.printStackTrace();
                Log.e(tag, "handler_comment -> " + e.getMessage());
                // A failed or unreadable page frees the list as a parsed one does, so a later
                // scroll asks for it again.
                lv.setIsLoading(false);
                isdoing = false;
            }
        }
    };

    /**
     * what 3 carries a ready toast text built in hit_like or hit_nolike. what 1 and 2 carry the
     * raw response of the like (400) or unlike (402) request.
     */
    Handler handler_hitlike = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int what = msg.what;
            String res = (String) msg.obj;

            if (3 == what){
                Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
            }else{
                try{
                    JSONObject obj = new JSONObject(res);

                    String code = obj.getString("code");
                    String msgs = obj.getString("msg");

                    // Only code "1" changes state. Otherwise the server's msg is shown, and the
                    // flags stay as they were, so the user can try again.
                    if ("1".equals(code)){
                        if (what == 1){
                            is_like = "n";

                            Log.d(tag, "hit_like res:" + msg);
                            Log.d(tag, "hit_like user_headimg:" + user_headimg);
                            Toast.makeText(getApplicationContext(), "赞+1", Toast.LENGTH_SHORT).show();
                            like_icon.setImageResource(R.drawable.dontzambia_visited);
                            // The count view holds a number set by handler_baseinfo, with "0" for
                            // a missing count, so "5" becomes "6". A non-number throws and is
                            // caught below, after the icon change.
                            int numlike = Integer.parseInt(num_like.getText().toString());
                            num_like.setText("" + (numlike+1));

                            // 主动添加数据
                            Map<String, String> map_like = new HashMap<String, String>();
                            map_like.put("uid", userid);
                            // Same rule as in onCreate: a path without "http" gets
                            // TomoUtil.HTTP_URL in front.
                            if (user_headimg.startsWith("http")){
                                map_like.put("headimg", user_headimg);
                            }else{
                                map_like.put("headimg", TomoUtil.HTTP_URL+user_headimg);
                            }
                            // Index 0 puts the user first. When base info had no likers,
                            // list_likes is still the list created at the field, so this entry is
                            // the only one shown.
                            list_likes.add(0, map_like);

                            // The row was hidden when no likers came back; the first entry makes
                            // it visible.
                            if(list_likes.size() == 1){
                                users_like.setVisibility(LinearLayout.VISIBLE);
                            }

                            // Logs every liker except the last one.
                            for (int i = 0;i<list_likeusers.size() -1;i++){
                                Log.d(tag, "list_likeusers " + i +":" + list_likeusers.get(i).get("headimg"));
                            }
                            hitgoodUserAdapter.notifyDataSetChanged();
                        }else if (what == 2){
                            // Marks the unlike as done, so later taps on either button get a
                            // what-3 message.
                            is_unlike = "n";
                            Log.d(tag, "hit_nolike res:" + msg);
                            gridview_icon.setImageResource(R.drawable.zambia_link);

                            Toast.makeText(getApplicationContext(), "踩+1", Toast.LENGTH_SHORT).show();
                            int numnolike = Integer.parseInt(num_nolike.getText().toString());
                            num_nolike.setText(""+(numnolike+1));
                            unlike_icon.setImageResource(R.drawable.zambia_visited);
                            Map<String, String> map_like = new HashMap<String, String>();
                            map_like.put("uid", userid);
                            if (user_headimg.startsWith("http")){
                                map_like.put("headimg", user_headimg);
                            }else{
                                map_like.put("headimg", TomoUtil.HTTP_URL+user_headimg);
                            }

                            // Prepends the user to the unlikers list, the same way as a like does.
                            list_unlikeusers.add(0, map_like);
                            if(list_unlikeusers.size() == 1){
                                users_like.setVisibility(LinearLayout.VISIBLE);
                            }
                            list_likes.clear();
                            // From here the voters row shows list_unlikeusers. clear() acts on
                            // whichever list list_likes referred to before this reassignment.
                            list_likes = list_unlikeusers;
                            hitgoodUserAdapter.notifyDataSetChanged();
                        }
                    }else{
                        Toast.makeText(getApplicationContext(), msgs, Toast.LENGTH_SHORT).show();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    };

    int index = 0;

    View head;
    MyAdapter myAdapter;

    LinearLayout guanzhu_root;//关注关注人的头像的根布局
    ImageView icon_follow;//关注人的头像
    TextView tv_followed;// 已关注或关注 其实是同一个按钮
    private FrameLayout activity_album_detail_root;
    GridView headimgs;// 顶跟踩的人的头像
    private View zhezhao;
    LinearLayout row_desc;
    FrameLayout bottomshare;
    String is_follow, is_followed,authorid,author_headimg; // 是否关注 哪个关注了我

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_detail);

        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, with no alpha. The two
        // drawables are shown while loading and on failure.
        bitmapUtils = new BitmapUtils(getApplicationContext());
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        bitmapUtils.configDefaultLoadingImage(R.drawable.blank)
                .configDefaultLoadFailedImage(R.drawable.blank2);

        cxt = this;
        activity_album_detail_root = (FrameLayout) findViewById(R.id.activity_album_detail_root);
        bottomshare = (FrameLayout) findViewById(R.id.bottomshare);

        // user_headimg is needed before any like, unlike or comment can prepend the user locally.
        userid = TomoUtil.getUserid(context);
        if (!"0".equals(userid)){
            user_headimg = TomoUtil.getLocalUserinfo(context).getHeadimg();
        }
        if (!user_headimg.startsWith("http")){
            user_headimg = TomoUtil.HTTP_URL +user_headimg;
        }
        Log.e("ssssssssss", user_headimg);
        Intent intent = getIntent();
        // Extras read here: albumid for every request, showcmt to scroll to the first comment,
        // bigimgindex for the large image, and "fenxiang" below to open the share panel at once.
        albumid = intent.getStringExtra(TomoUtil.intent_param_albumid);
        showcmt = intent.getBooleanExtra("showcmt", false);
        bigimgindex = intent.getIntExtra("bigimgindex", 0);

        Log.d(tag, "param albumid:" + albumid + ", showcmt:" + showcmt);

        biaotlan = (LinearLayout)findViewById(R.id.biaotlan);//大分享布局
        topic_title = (TextView) findViewById(R.id.topic_title);//标题

        lv = (PagingListView) findViewById(R.id.lv);
        if ( intent.getBooleanExtra("fenxiang", false)){
            // share ignores its argument; it only makes bottomshare visible.
            share( bottomshare);
        }
        // An 80dp, full-width centered text, used only as the list footer when there are no
        // comments.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(80));
        emptyView = new TextView(this);
        emptyView.setText("( ╯□╰ ）暂时还没有评论，赶紧抢沙发吧～");
        emptyView.setTextColor(Color.rgb(186, 186, 186));
        emptyView.setLayoutParams(layoutParams);
        emptyView.setGravity(Gravity.CENTER);

        list_comment = new ArrayList<Map<String, String>>();

        bottomarea = (LinearLayout) findViewById(R.id.bottomarea);
        edt_cmt = (EditText) findViewById(R.id.edt_cmt);

        // Only afterTextChanged changes the text; onTextChanged just measures and logs.
        edt_cmt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String contents = edt_cmt.getText().toString();
                int len = contents.length();
                int width = edt_cmt.getWidth();
                edt_cmt.getHeight();

                float px = edt_cmt.getTextSize();
                float lineSpace = edt_cmt.getLineSpacingExtra();

                double length = Math.floor(width/px);
                Log.d(tag, "内容长度:"+len+", 控件宽度:"+width+", 字体大小:"+px+", 行间距:"+lineSpace+", length:"+length);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: pasting to 135 chars shows the toast, keeps the first 130 and puts the
                // cursor back at its old end, clamped to 130. The setText call fires the watcher
                // again, but 130 is not above maxLen, so it stops.
                int len = editable.length();
                if (len > maxLen){
                    Toast.makeText(getApplicationContext(), "评论的最大长度为" + maxLen, Toast.LENGTH_SHORT).show();
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    String str = editable.toString();
                    String newStr = str.substring(0, maxLen);
                    edt_cmt.setText(newStr);
                    editable = edt_cmt.getText();

                    int newLen = editable.length();
                    if(selEndIndex>newLen)
                    {
                        selEndIndex = editable.length();
                    }
                    Selection.setSelection(editable, selEndIndex);
                }
            }
        });



        // Inflated with no parent and added as a list header, so it scrolls with the comments and
        // takes position 0.
        head = LayoutInflater.from(cxt).inflate(R.layout.album_detail_head, null);
        lv.addHeaderView(head);

        album_desc = (TextView) head.findViewById(R.id.album_desc);
        num_like = (TextView) head.findViewById(R.id.num_like);
        like_icon=(ImageView)head.findViewById(R.id.like_icon);
        num_nolike = (TextView) head.findViewById(R.id.num_nolikea);
        unlike_root=(LinearLayout)head.findViewById(R.id.unlike_root);
        unlike_icon=(ImageView)head.findViewById(R.id.unlike_icon);
        txt_nick = (TextView) head.findViewById(R.id.nick);
        txt_award = (TextView) head.findViewById(R.id.award);
        txt_date = (TextView) head.findViewById(R.id.date);
        txt_addr = (TextView) head.findViewById(R.id.addr);
        img_headimg = (ImageView) head.findViewById(R.id.headimg);
        img_bigimg = (ImageView) head.findViewById(R.id.bigimg);
        gridview_icon= (ImageView) head.findViewById(R.id.gridview_icon);
        guanzhu_root = (LinearLayout) head.findViewById(R.id.guanzhu_root);
        gallery = (RecyclerView) head.findViewById(R.id.topic_albumlist_detail_recycler_view);
        icon_follow = (ImageView) head.findViewById(R.id.icon_follow);
        tv_followed = (TextView) head.findViewById(R.id.followed);
        headimgs = (GridView) head.findViewById(R.id.headimgs);
        row_desc = (LinearLayout) head.findViewById(R.id.row_desc);
        users_like = (LinearLayout) head.findViewById(R.id.users_like);
        topic_albumlist_item_recycler_root = (RelativeLayout) head.findViewById(R.id.topic_albumlist_item_recycler_root);

        myAdapter = new MyAdapter();
        lv.setAdapter(myAdapter);

        // Paging stays off until handler_comment reads the server's hasmore.
        lv.setHasMoreItems(false);

        // Scroll-triggered loads go through getComment, so they obey the same isdoing and hasmore
        // checks as the first call.
        lv.setPagingableListener(new PagingListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                getComment();
            }
        });

        hitgoodUserAdapter = new HitgoodUserAdapter();
        headimgs.setAdapter(hitgoodUserAdapter);

        // The response, possibly null, is always posted, so a failed request ends in
        // handler_baseinfo's catch.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url_base = TomoUtil.host_api + "401&appid=" +appid + "&userid="+userid+"&album_id="+albumid+"&type=1";//得到作品基本信息
                Log.d(tag, "url_base:" + url_base);
                String res = TomoUtil.req_get(url_base);
                Log.d(tag, "baseinfo:" + res);

                Message msg = handler_baseinfo.obtainMessage();
                msg.obj = res;
                handler_baseinfo.sendMessage(msg);
            }
        }).start();

        // Runs in parallel with the base-info thread, so the two responses may arrive in either
        // order. They update separate views.
        getComment();
    }

    private void getComment(){
        // isdoing blocks a second page request while one is in flight, for example when
        // PagingListView fires again during a scroll. It is set on the worker thread and cleared
        // in handler_comment after a page has been parsed or has failed.
        if (!isdoing){
            // hasmore is "y" from the field, so page 1 is always asked for once.
            if ("y".equals(hasmore)){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        isdoing = true;
                        // page is read when the thread runs. It only changes in handler_comment,
                        // which cannot run while isdoing is true.
                        String url_comment = TomoUtil.host_api + "401&appid=" +appid + "&userid="+userid+"&album_id="+albumid+"&type=2&page="+page + "&num="+num;//得到作品评论列表
                        Log.d(tag, "url_comment:" + url_comment);

                        String res = TomoUtil.req_get(url_comment);

                        Log.d(tag, "comment:" + res);

                        Message msg = handler_comment.obtainMessage();
                        msg.obj = res;
                        handler_comment.sendMessage(msg);
                    }
                }).start();
            }
        }
    }

    /**
     * Posts the typed comment to request 403. On success it clears the field, hides the keyboard
     * and puts the comment at the top of the list without reloading.
     */
    public void sendComment(View view){
        LogUtils.d("userid:" + TomoUtil.getUserid(context));
        // When TomoUtil.goLoginReg returns true, the activity is closed instead of sending;
        // sendComment, hit_like, hit_nolike, go2sixin and the share methods follow the same rule.
        if (TomoUtil.goLoginReg(context)){
            finish();
        }else{
            final String cnt = edt_cmt.getText().toString();

            // Only the exact empty string is refused; text made of spaces is sent.
            if ("".equals(cnt)){
                Toast.makeText(getApplicationContext(), "不可以发送空评论", Toast.LENGTH_SHORT).show();
            }else{
                // The overlay is inflated once and reused. It is added to the root while the
                // request runs and removed in both listeners.
                if (null==zhezhao){
                    zhezhao = View.inflate(getApplicationContext(), R.layout.zhezhaowenjian, null);
                    TextView zhezhao_text = (TextView) zhezhao.findViewById(R.id.zhezhao_text);
                    zhezhao_text.setText("正在提交评论...");
                }
                activity_album_detail_root.addView(zhezhao);
                // Volley delivers both listeners on the main thread, so they can touch views
                // directly.
                RequestQueue requestQueue= TomoUtil.queue(getApplicationContext());//取进程共用的Volley RequestQueue
                String url = TomoUtil.host_api +"403";

                //注意，由于是POST参数，所以要传params参数，需重写getParams这个方法，设置传递的键值对参数
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String s) {
                        Log.d(tag, "sendComment res:"+s);
                        edt_cmt.setText("");

                        InputMethodManager manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
                        manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        if (null!= zhezhao){
                            activity_album_detail_root.removeView(zhezhao);
                        }
                        Toast.makeText(getApplicationContext(), "评论发表成功", Toast.LENGTH_SHORT).show();

                        // 立即显示 此条评论
                        Map<String, String> map = new HashMap<String, String>();

                        map.put("id", TomoUtil.getAppid());
                        map.put("headimg", user_headimg);
                        map.put("user_id", TomoUtil.getUserid(context));
                        map.put("nick", TomoUtil.getLocalUserinfo(context).getNick());
                        map.put("content", cnt);
                        map.put("time", "刚刚");

                        // The local entry carries the local nick and user_headimg and is placed at
                        // index 0, the first row under the header.
                        list_comment.add(0, map);
                        myAdapter.notifyDataSetChanged();

                    }
                }, new Response.ErrorListener() {
                    //但是如果报错则会进入Response.ErrorListener的监听，完成报错信息的显示
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e(tag, "sendComment res:"+volleyError.getMessage());
                        if (null!= zhezhao){
                            activity_album_detail_root.removeView(zhezhao);
                        }
                        Toast.makeText(getApplicationContext(), "评论发表失败", Toast.LENGTH_SHORT).show();
                    }
                }) {
                    // Volley sends these pairs as a form-encoded POST body.
                    @Override
                    protected Map<String, String> getParams() {
                        //在这里设置需要post的参数
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("appid", TomoUtil.getAppid());
                        map.put("userid", TomoUtil.getUserid(context));
                        map.put("album_id", albumid);
                        map.put("content", cnt);

                        return map;
                    }
                };
                requestQueue.add(stringRequest);
            }
        }
    }

    /**
     * Flag checks and the request both run on a worker thread, and the outcome always reaches
     * handler_hitlike as one message.
     */
    public void hit_like(View view){
        if (TomoUtil.goLoginReg(context)){
            finish();
        }else{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = handler_hitlike.obtainMessage();

                    // An earlier unlike is checked before an earlier like, so a user with both
                    // flags set sees the unlike message.
                    if ("n".equals(is_unlike)){
                        msg.obj = "您踩过该作品哦，就不能赞了";
                        msg.what = 3;

                    }else{
                        if ("n".equals(is_like)){
                            msg.obj = "已经赞过啦,不能再赞了";
                            msg.what = 3;
                        }else{
                            String url = TomoUtil.host_api + "400&appid=" + appid +"&userid="+userid+"&album_id="+albumid;
                            Log.e("sssssssssssssss", url);
                            String res = TomoUtil.req_get(url);
                            msg.what = 1;
                            msg.obj = res;
                        }
                    }

                    handler_hitlike.sendMessage(msg);
                }
            }).start();
        }
    }

    /**
     * Mirror of hit_like: request 402 with what 2, and the two refusal texts are swapped.
     */
    public void hit_nolike(View view){
        if (TomoUtil.goLoginReg(context)){
            finish();
        }else{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = handler_hitlike.obtainMessage();

                    if ("n".equals(is_unlike)){
                        msg.obj = "已经踩过啦，不能再踩了";
                        msg.what = 3;
                    }else{
                        if ("n".equals(is_like)){
                            msg.obj = "您赞过该作品哦，就不能踩了";
                            msg.what = 3;
                        }else{
                            String url = TomoUtil.host_api + "402&appid=" + appid +"&userid="+userid+"&album_id="+albumid;
                            Log.e("sssssssssssssss", url);
                            String res = TomoUtil.req_get(url);
                            msg.what = 2;
                            msg.obj = res;
                        }
                    }
                    handler_hitlike.sendMessage(msg);
                }
            }).start();
        }
    }
    /**
     * On the author's own album, opens MyMsgActivity. For others, it opens MyMsgDetailActivity
     * only when is_follow is "y"; otherwise it shows a toast and returns before startActivity.
     */
    public void go2sixin(View view) {
        if (TomoUtil.goLoginReg(context)) {
            finish();
        } else {
            Intent intent = new Intent();
            if (userid.equals(authorid)) {
                intent.setClass(AlbumDetailActivity.this, MyMsgActivity.class);
            } else {
                if ("y".equals(is_follow)) {
                    intent.setClass(AlbumDetailActivity.this, MyMsgDetailActivity.class);
                    intent.putExtra("uid", authorid);
                    intent.putExtra("heading", author_headimg);
                    intent.putExtra("IsFollow", is_follow);
                } else {
                    Toast.makeText(getApplicationContext(), "您还没有关注TA哦", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            startActivity(intent);
        }
    }

    /**
     * The view argument is not used, which lets onCreate pass bottomshare directly.
     */
    public void share(View view){
        if (bottomshare.getVisibility() != View.VISIBLE){
            bottomshare.setVisibility(View.VISIBLE);
        }
    }

    public void cancel_share(View view){
        bottomshare.setVisibility(View.GONE);
    }

    /**
     * Hands WXEntryActivity the action flag, the share page URL (TomoUtil.share_detail plus
     * albumid) and award_type "3", then hides the share panel.
     */
    public void share2weixin(View view){
        Log.e("TAG", " share2weixin()");
        if (TomoUtil.goLoginReg(context)){
            finish();
        }else{
            Intent it = new Intent(context, WXEntryActivity.class);
            it.putExtra("action_flag", "share2weixin");
            it.putExtra("weburl",TomoUtil.share_detail+albumid);
            it.putExtra("award_type", "3");
            startActivity(it);
            cancel_share(view);
        }
    }

    public void share2pengyouquan(View view){

        if (TomoUtil.goLoginReg(context)){
            finish();
        }else{
            Log.e("TAG", " share2pengyouquan()");
            Intent it = new Intent(context, WXEntryActivity.class);
            it.putExtra("action_flag", "share2pengyouquan");
            it.putExtra("weburl",TomoUtil.share_detail+albumid);
            it.putExtra("award_type", "3");
            startActivity(it);
            cancel_share(view);
        }
    }

    /**
     * Builds a dialog with one radio button per TomoUtil.jubao_type entry and an EditText that is
     * shown only for the fourth type. The confirm button passes the chosen index and the trimmed
     * text to jubao.
     */
    public void share2jubao(final View view){
        if (TomoUtil.goLoginReg(context)){
            finish();
        }else{

            SpannableStringBuilder ssb = new SpannableStringBuilder("举报");
            // Both labels are two characters long, so each span covers the whole label.
            ssb.setSpan(new ForegroundColorSpan(Color.rgb(253, 209, 0)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableStringBuilder no =new SpannableStringBuilder("算了");
            no.setSpan(new ForegroundColorSpan(Color.rgb(153, 153, 153)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            no.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            View cnt_view = View.inflate(context, R.layout.alert_dialog2, null);
            final EditText et= (EditText) cnt_view.findViewById(R.id.alert_edt);
            et.setVisibility(View.GONE);
            et.setHint("请输入举报理由");
            RadioButton radioButton;
            // getId is read after addView because RadioGroup gives an id to an added RadioButton
            // that has none. rb_id maps each index back from the checked id.
            final int[] rb_id = new int[TomoUtil.jubao_type.length];
            RadioGroup radioGroup=(RadioGroup) cnt_view.findViewById(R.id.alert_rg);
            for(int i=0;i<TomoUtil.jubao_type.length;i++){
                radioButton=(RadioButton)View.inflate(context, R.layout.alert_dialog2_radiobutton, null);
                radioButton.setText(TomoUtil.jubao_type[i]);
                radioGroup.addView(radioButton);
                rb_id[i]=radioButton.getId();
                Log.e("rbcheck"+i, ""+rb_id[i]);
            }

            // Stores the chosen index in the index field. If nothing is checked, index keeps its
            // last value, 0 the first time.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    Log.e("rbcheck", ""+checkedId);
                    for(int i=0;i<TomoUtil.jubao_type.length;i++){
                        if(rb_id[i]==checkedId){
                            index = i;
                            if(i==3){
                                Log.e("rbcheck"+i, "ddddddd");
                                et.setVisibility(View.VISIBLE);
                            }else{
                                et.setVisibility(View.GONE);
                            }
                        break;
                        }
                    }
                }
            });

            new AlertDialog.Builder(AlbumDetailActivity.this)
                    .setView(cnt_view)
                    .setPositiveButton(ssb, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            jubao(view,index, et.getText().toString().trim());
                        }
                    })
                    .setNegativeButton(no, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {//点击回调事件
                            // Cancelling only hides the share panel; nothing is sent.
                            cancel_share(bottomshare);
                        }
                    }).show();
        }
    }


    /**
     * Sends request 210 with the type index and the reason text. The server's msg is shown on
     * success.
     */
    private void jubao(final View view,int type,String liyou) {
        if (TomoUtil.goLoginReg(context)) {
            finish();
        }
        // 举报理由需编码后再拼接进URL
        String content;
        try {
            // UTF-8 is a charset every Java platform must support, so the fallback to the raw text
            // is only reached if encode still throws.
            content = URLEncoder.encode(liyou, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            content = liyou;
        }
        String url = TomoUtil.host_api + "210&appid=" + TomoUtil.getAppid() + "&userid=" + userid + "&album_id=" + albumid + "&type=" + type + "&content=" + content;
        Log.e("TAG", " share2jubao()" + url);
        FinalHttp fh = new FinalHttp();
        fh.get(url, new AjaxCallBack<String>() {

            @Override
            public void onSuccess(String o) {
                super.onSuccess(o);
                try {
                    JSONObject obj = new JSONObject(o);
                    Toast.makeText(context, obj.getString("msg"), Toast.LENGTH_SHORT).show();
                    cancel_share(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                super.onFailure(t, strMsg);
                // A failure with a blank message shows nothing and leaves the share panel open.
                if (!TomoUtil.isBlank(strMsg)) {
                    Toast.makeText(context, "举报失败", Toast.LENGTH_SHORT).show();
                    cancel_share(view);
                }
            }
        });
    }


    /**
     * Taps on the overlay close the share panel.
     */
    @Override
    public void zhezhao(View view) {
        cancel_share(view);
    }


    // 关注
    public void guanzhu(View view){
        if (TomoUtil.goLoginReg(context)){
            finish();
        }
        final String uid = TomoUtil.getUserid(context);
        String url = TomoUtil.host_api + "106&appid=" +TomoUtil.getAppid() + "&userid="+uid+"&followed_id="+authorid;
        FinalHttp fh = new FinalHttp();
        fh.get(url, new AjaxCallBack<String>(){

            @Override
            public void onSuccess(String o) {
                super.onSuccess(o);

                try{
                    JSONObject obj = new JSONObject(o);
                    String code = obj.getString("code");
                    if ("1".equals(code)){
                        Toast.makeText(context, "关注成功", Toast.LENGTH_SHORT).show();
                        is_follow = "y";
                        icon_follow.setVisibility(ImageView.GONE);
                        tv_followed.setText("已关注");
                        tv_followed.setTextColor(Color.rgb(153, 153, 153));
                        guanzhu_root.setBackgroundResource(R.drawable.shape3yuanjiao1234);
                        guanzhu_root.setClickable(false);
                    }else{
                        Toast.makeText(context, "关注失败", Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                super.onFailure(t, strMsg);
                if (!TomoUtil.isBlank(strMsg)){
                    Toast.makeText(context, "关注失败" + strMsg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Horizontal thumbnail strip. A tap swaps the large image and records bigimgindex for the
     * full-screen viewer.
     */
    class MyAdapters extends RecyclerView.Adapter<MyAdapters.ViewHolder> {
        private List<Map<String,String>> imgs ;
        private ImageView iv_big;
        private int p_position;
        private RelativeLayout topic_albumlist_item_recycler_root;
        /**
         * Starts at 0, so a tap on the first thumbnail does nothing until another one has been
         * tapped.
         */
        public int lastClick=0;



        public MyAdapters(List<Map<String,String>> imgs,ImageView iv_big,int p_position,RelativeLayout topic_albumlist_item_recycler_root){
            this.imgs=imgs;
            this.iv_big=iv_big;
            this.p_position=p_position;
            this.topic_albumlist_item_recycler_root=topic_albumlist_item_recycler_root;
        }
        public class ViewHolder extends RecyclerView.ViewHolder{
            public View root;
            public ImageView mImageView;
            public ViewHolder(View v){
                super(v);
                root=v;
                // Raw pixels, not dp. onBindViewHolder resets it on every bind.
                root.setPadding(15,15,15,0);
                mImageView = (ImageView) root.findViewById(R.id.topic_albumlist_item_item_icon);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = View.inflate(getApplicationContext(), R.layout.topic_albumlist_item_item, null);
            return new ViewHolder(v);

        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Reads the activity's list_albumimg, which is the same object passed in as imgs.
            final Map<String, String> img = list_albumimg.get(position);
            String imgurl = img.get("img");

            bitmapUtils.display(holder.mImageView, imgurl);
            holder.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repeated taps on the same thumbnail skip the reload.
                    if (lastClick!=position){
                        lastClick=position;
                        bigimgindex=position;

                        String imgurl = img.get("bigimg");
                        Log.d(tag, "bigimg:" + imgurl);
                        bitmapUtils.display(iv_big, imgurl);
                    }
                }
            });
            // Only position 0 is padded to center the row, and only when getItemCount is at most
            // TopicAlbumListActivity.getVisibilityCount.
            if(position==0){
                if(getItemCount()<=TopicAlbumListActivity.getVisibilityCount(getApplicationContext())){
                    Log.e("TAG", "item"+p_position+"少于一屏");
                    // Worked numbers: with a screen width of 1920, a scale of 3 and 3
                    // images, each item counts as (int)(228 + 0.5 + 30) = 258. The remainder is
                    // 1920 - 3 * 258 = 1146, so the first item gets 573 + 15 left padding.
                    int marginW=MV.getScreenWidth(getApplicationContext())-getItemCount()*((int)(76f * MV.scale + 0.5f+30));
                    Log.e("TAG", marginW/2+"边距");
                    holder.root.setPadding(marginW/2+15, 15, 15, 0);
                }
            }else{
                holder.root.setPadding(15, 15, 15, 0);
            }
        }

        @Override
        public int getItemCount() {
            return list_albumimg.size();
        }


    }

    /**
     * Shows the voters in list_likes as 28-size head images in the headimgs grid. getItem and
     * getItemId return placeholders.
     */
    class HitgoodUserAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return list_likes.size();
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
            if (null == view){
                // The row view is inflated once and reused; the image view is looked up again on
                // each call.
                view = LayoutInflater.from(context).inflate(R.layout.album_detail_hitgooduser_item, null);
            }

            Map<String, String> user = list_likes.get(i);
            String uid = user.get("uid");
            String headimg = user.get("headimg");

            Log.d(tag, "HitgoodUserAdapter -> img:" + headimg);

            ImageView iv = (ImageView) view.findViewById(R.id.user_headimg);
            iv.setTag(uid);
            // A load error is logged so that one bad entry does not abort the grid.
            try{
                setLoadedImg(lv, iv, headimg, uid, 28, true);
            }catch(Exception e){
                Log.e(tag, "HitgoodUserAdapter -> " + e.getMessage());
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Shows list_albumimg as 76dp square thumbnails with 6dp right padding, tagging each by image
     * id before loading.
     */
    class GalleryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return list_albumimg.size();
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
            ImageView iv;
            if (null == view){
                iv = new ImageView(cxt);
            }else{
                iv = (ImageView) view;
            }

            Map<String, String> img = list_albumimg.get(i);

            String imgid = img.get("id");
            String imgurl = img.get("img");

            iv.setTag(imgid);

            setLoadedImg(lv, iv, imgurl, imgid, 76, false);
            int dp76 = DensityUtil.dip2px(76);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(dp76, dp76);
            iv.setPadding(0,0, DensityUtil.dip2px(6),0);
            iv.setLayoutParams(layoutParams);

            return iv;
        }
    }
    /**
     * Holder for comment rows in MyAdapter; it is separate from MyAdapters.ViewHolder.
     */
    class ViewHolder{
        ImageView headimg;
        TextView txt_nick, txt_time, txt_cnt;
    }
    /**
     * Comment rows from list_comment. The header is added by the list, so adapter index 0 is the
     * first comment.
     */
    class MyAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return list_comment.size();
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
            ViewHolder viewHolder;
            // A new row is inflated only when nothing is recycled; its child views are cached in
            // the tag to skip findViewById on reuse.
            if (null == view){
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(cxt).inflate(R.layout.album_detail_comment_item, null);
                viewHolder.headimg = (ImageView) view.findViewById(R.id.headimg);
                viewHolder.txt_nick = (TextView) view.findViewById(R.id.nick);
                viewHolder.txt_time = (TextView) view.findViewById(R.id.date);
                viewHolder.txt_cnt = (TextView) view.findViewById(R.id.cnt);
                view.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) view.getTag();
            }

            Map<String, String> cmt = list_comment.get(i);
            viewHolder.txt_nick.setText(cmt.get("nick"));
            viewHolder.txt_time.setText(cmt.get("time"));
            viewHolder.txt_cnt.setText(cmt.get("content"));
            // The tag is set to the commenter's id before the load, matching the id passed as the
            // next argument.
            viewHolder.headimg.setTag(cmt.get("user_id"));
            setLoadedImg(lv, viewHolder.headimg, cmt.get("headimg"), cmt.get("user_id"), 42, false);

            return view;
        }
    }
}
