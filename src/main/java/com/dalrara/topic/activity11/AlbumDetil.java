/*
 * Shows the entries ("joins") of one task as a swipeable series of pages, where each page is an
 * AlbumDetilFragment that loads one album by id. onCreate reads the intent extras and then calls
 * init, which fetches the album list; only after that list arrives is the pager adapter created.
 * The pages map links each adapter position to its live fragment, and the share, report, follow
 * and delete actions use it to reach the album on the current page. The flags isDelete, isGuanZhu
 * and isJubao block a second request of the same kind until the first one answers.
 */
package com.dalrara.topic.activity11;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.dalrara.topic.R;
import com.dalrara.topic.bean.AlbumBean;
import com.dalrara.topic.bean.CodeMsg;
import com.dalrara.topic.bean.TaskJoinsBean;
import com.dalrara.topic.publish.AlbumDetailActivity;
import com.dalrara.topic.wxapi.WXEntryActivity;
import com.dalrara.util.BitmapUtilsHelper;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;
import com.dalrara.util.UpPhotoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONObject;

public class AlbumDetil extends FragmentActivity implements View.OnClickListener {


    String tag = "[" + AlbumDetailActivity.class.getName() + "]";

    /**
     * 应用标示
     */
    String appid = TomoUtil.getAppid();

    private Context context;
    public String userid;
    int type;
    private int album_num;
    private boolean isDelete;
    private boolean isGuanZhu;
    private boolean isJubao;
    private int album_index;
    String user_headimg = "";
    private Animation enter = null;
    private Animation exit = null;

    /**
     * Maps an adapter position to the fragment currently instantiated there. instantiateItem fills
     * it and destroyItem empties it, so a lookup for a page that is not attached gives null.
     */
    private Map<Integer, AlbumDetilFragment> pages = new HashMap<Integer, AlbumDetilFragment>();
    public Button btn_guanzhu;
    ViewPager content;
    FragmentManager fManager;
    private FrameLayout activity_album_detail_root;

    FrameLayout set_more, share_more, bottomshare;
    private SectionsPagerAdapter adapter;
    ViewGroup root;

    /**
     * Guide images shown one after another on first use. splashs_index starts at 1 because
     * showSplash displays index 0 itself.
     */
    private String[] splashs = new String[]{"assets/lead/hint/albumhint1.png", "assets/lead/hint/albumhint2.png",
            "assets/lead/hint/albumhint3.png"};
    private int splashs_index = 1;

    /**
     * Stays null until getAlbums succeeds. getCount, the share links, reporting and deletion all
     * index into it by the pager's current item.
     */
    List<TaskJoinsBean.join> albums;
    private List<View> views = new ArrayList<View>(5);
    private Gson gson = new Gson();
    private TextView task_title;
    public HttpUtils httpUtils;
    private String task_id;
    private String albumid;
    private String tasktitle;
    public ProgressDialog progressDialog;
    RequestQueue requestQueue;

    public String getTask_id() {
        return task_id;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = (FrameLayout) View.inflate(this, R.layout.activity_album_detil, null);
        setContentView(root);
        context = this;
        fManager = getSupportFragmentManager();
        getParameter();
        httpUtils = new HttpUtils();
        userid = TomoUtil.getUserid(context);
        // For userid "0" the local user info is skipped, so user_headimg stays empty and the next
        // step turns it into just TomoUtil.HTTP_URL.
        if (!"0".equals(userid)) {
            user_headimg = TomoUtil.getLocalUserinfo(context).getHeadimg();
        }
        // Relative image paths get the HTTP_URL prefix. Values that already start with "http" are
        // kept as they are.
        if (!user_headimg.startsWith("http")) {
            user_headimg = TomoUtil.HTTP_URL + user_headimg;
        }
        Log.e("user_headimg", user_headimg);

        requestQueue = Volley.newRequestQueue(this);
        // Must run after getParameter, because getAlbums builds its request URL from task_id,
        // album_num and type.
        init();
    }

    private void getParameter() {
        Intent intent = getIntent();
        albumid = intent.getStringExtra(TomoUtil.intent_param_albumid);
        task_id = intent.getStringExtra("TASK");
        tasktitle = intent.getStringExtra("TASK_TITLE");
        album_num = intent.getIntExtra("ALBUM_NUM", 0);
        album_index = intent.getIntExtra("ALBUM_INDEX", 0);
        // When an extra is absent, ALBUM_NUM and ALBUM_INDEX default to 0 and TYPE to 1. A missing
        // string extra leaves its field null and is sent as "null" in URLs.
        type = intent.getIntExtra("TYPE", 1);
    }

    /**
     * getAlbums is asynchronous, so the page listener below is registered before onSuccess sets
     * the adapter and jumps to album_index.
     */
    private void init() {
        content = (ViewPager) findViewById(R.id.content);
        btn_guanzhu = (Button) findViewById(R.id.guanzhu);
        // 获取作品列表
        getAlbums();

        // 监听页面的改变更新数据
        content.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                // A page can be selected before instantiateItem has registered its fragment, or
                // before albums is loaded. In that case the handler posts the same call again
                // after 1000 ms, and keeps doing so until both are present.
                if (pages.containsKey(position) && albums != null) {
                    pages.get(position).initData(albums.get(position).getId());

                } else {
                    // 页面尚未创建时稍后重试
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onPageSelected(position);
                        }

                    }, 1000);
                }

            }

        });
    }

    /**
     * Called from the album-list callback, so the guide is drawn over pages that already exist. It
     * appears only while "IsFirstAlbum" in "tomo_leaded" is still false.
     */
    private void checkIsFirst() {
        SharedPreferences preferences = getSharedPreferences("tomo_leaded", MODE_PRIVATE);
        final boolean leaded = preferences.getBoolean("IsFirstAlbum", false);
        if (!leaded) {
            showSplash(preferences);
        }
    }

    /**
     * Each tap on the overlay shows the next image. With three images, the first two taps show
     * indexes 1 and 2, and the third tap saves the flag and removes the overlay.
     */
    private void showSplash(final SharedPreferences preferences) {
        final FrameLayout page_splash = (FrameLayout) View.inflate(this, R.layout.commen_splash, null);
        root.addView(page_splash);
        BitmapUtilsHelper.displayWithNull(page_splash, splashs[0]);
        page_splash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (splashs_index < splashs.length) {
                    BitmapUtilsHelper.displayWithNull(page_splash, splashs[splashs_index++]);
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("IsFirstAlbum", true);
                    editor.commit();
                    root.removeView(page_splash);
                }
            }
        });
    }

    /**
     * API 214 returns the joins of task_id. The page parameter comes from the ViewPager's tag. On
     * failure the activity closes, and an empty result leaves the pager without an adapter.
     */
    private void getAlbums() {
        /***********
         * 获取作品列表 GET tid 任务id appid 应用id num 序号
         **********/
        String url = TomoUtil.host_api
                + "214&appid="
                + TomoUtil.getAppid()
                + "&userid="
                + TomoUtil.getUserid(this)
                + "&tid="
                + task_id
                + "&num="
                + album_num
                + "&page=" + content.getTag() + "&type=" + type;
        LogUtils.e(url);

        progressDialog = ProgressDialog.show(this, null, "正在加载中...");
        progressDialog.setCancelable(true);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                progressDialog.dismiss();
                checkIsFirst();
                // Must run before the adapter is created, because getCount and getItemId read
                // albums.
                albums = gson.fromJson(responseInfo.result, TaskJoinsBean.class).getResults();
                if (albums != null && albums.size() > 0) {
                    adapter = new SectionsPagerAdapter(fManager);
                    content.setAdapter(adapter);
                    // Jumping to a later index fires onPageSelected, which loads that page. Index
                    // 0 is already current, so no selection event comes and the data is loaded
                    // here directly, which needs the fragment for position 0 to be in pages
                    // already.
                    if (album_index > 0) {
                        content.setCurrentItem(album_index, false);
                    } else {
                        pages.get(0).initData(albums.get(0).getId());
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                progressDialog.dismiss();
                finish();
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Deletion is confirmed in a dialog first. UpPhotoManager.isRe is set to true as soon as
        // deletion starts and again when the server confirms it.
        switch (v.getId()) {
            case R.id.back:
            case R.id.go_back:
                finish();
                break;
            case R.id.action_more:
                share(v);
                break;
            case R.id.show_share:
                share_more.setVisibility(View.VISIBLE);
                startAnimShare();
                break;
            case R.id.show_jubao:
                share2jubao();
                break;
            case R.id.guanzhu:
                guanzhu();
                break;
            case R.id.album_delete:
                new AlertDialog.Builder(this).setMessage("你确定要删除该用户的作品？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                album_delete();
                                UpPhotoManager.isRe = true;
                            }
                        }).setNegativeButton("取消", null).show();
                break;

        }
    }

    /**
     * 显示底部分享面板
     */
    public void share(View view) {
        if (bottomshare == null) {
            initSet();
            initAnim();
        }
        if (bottomshare.getVisibility() != View.VISIBLE) {
            bottomshare.setVisibility(View.VISIBLE);
        }
        startAnimSet();
    }

    /**
     * Hides only the outer panel. The argument is not used, which is why callers can pass null.
     */
    public void cancel_share(View view) {
        bottomshare.setVisibility(View.GONE);
    }

    /**
     * If goLoginReg returns true, the activity closes instead of sharing. Otherwise
     * WXEntryActivity gets a link built from share_detail plus the current album id. USERNAME and
     * DESC are added only once the page's fragment has loaded its AlbumBean.
     */
    public void share2weixin(View view) {// 分享到微信
        Log.e("TAG", " share2weixin()");
        if (TomoUtil.goLoginReg(context)) {
            finish();
        } else {
            Intent it = new Intent(context, WXEntryActivity.class);
            it.putExtra("action_flag", "share2weixin");
            it.putExtra("weburl", TomoUtil.share_detail + albums.get(content.getCurrentItem()).getId());
            it.putExtra("TASK_NAME", tasktitle);
            AlbumBean album = pages.get(content.getCurrentItem()).getAlbum();
            if (album != null) {
                it.putExtra("USERNAME", album.getReal_name());
                it.putExtra("DESC", album.getDescription());
            }
            it.putExtra("award_type", "3");
            startActivity(it);
            cancel_share(view);
        }
    }

    /**
     * Same as share2weixin except action_flag, which selects a post to the friends timeline
     * instead of a chat.
     */
    public void share2pengyouquan(View view) {// 分享到微信朋友圈
        if (TomoUtil.goLoginReg(context)) {
            finish();
        } else {
            Log.e("TAG", " share2pengyouquan()");
            Intent it = new Intent(context, WXEntryActivity.class);
            it.putExtra("action_flag", "share2pengyouquan");
            it.putExtra("weburl", TomoUtil.share_detail + albums.get(content.getCurrentItem()).getId());
            it.putExtra("TASK_NAME", tasktitle);
            AlbumBean album = pages.get(content.getCurrentItem()).getAlbum();
            if (album != null) {
                it.putExtra("USERNAME", album.getReal_name());
                it.putExtra("DESC", album.getDescription());
            }
            it.putExtra("award_type", "3");
            startActivity(it);
            cancel_share(view);
        }
    }

    /**
     * Builds a report dialog with one radio button per entry of TomoUtil.jubao_type. The chosen
     * position is stored in the index field, and jubao sends it as the report type.
     */
    public void share2jubao() {// 举报
        if (TomoUtil.goLoginReg(context)) {
            finish();
        } else {
            SpannableStringBuilder ssb = new SpannableStringBuilder("举报");
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e60044")), 0, 2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableStringBuilder no = new SpannableStringBuilder("算了");
            no.setSpan(new ForegroundColorSpan(Color.rgb(0x99, 0x99, 0x99)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            no.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            View cnt_view = View.inflate(context, R.layout.alert_dialog2, null);
            // 举报理由输入框，仅在选择第四项时显示
            final EditText et = (EditText) cnt_view.findViewById(R.id.alert_edt);
            et.setVisibility(View.GONE);
            et.setHint("请输入举报理由");
            // Maps each radio button's view id back to its position in jubao_type.
            final int[] rb_id = new int[TomoUtil.jubao_type.length];

            RadioGroup radioGroup = (RadioGroup) cnt_view.findViewById(R.id.alert_rg);
            // 根据举报类型的数量添加单选按钮并记录id
            for (int i = 0; i < TomoUtil.jubao_type.length; i++) {
                RadioButton radioButton = (RadioButton) View.inflate(context, R.layout.alert_dialog2_radiobutton, null);
                radioButton.setText(TomoUtil.jubao_type[i]);
                radioGroup.addView(radioButton);
                // The id is read after addView because RadioGroup gives an id to a child that has
                // none when it is added.
                rb_id[i] = radioButton.getId();
                Log.e("jubao" + i, rb_id[i] + "");
            }
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    Log.e("jubao", checkedId + "");
                    for (int i = 0; i < TomoUtil.jubao_type.length; i++) {
                        if (rb_id[i] == checkedId) {
                            index = i;
                            // Only the fourth type (index 3) shows the reason field. Other choices
                            // hide it again, although any text typed earlier is still sent.
                            if (i == 3) {
                                Log.e("jubao" + i, "ddddddd");
                                et.setVisibility(View.VISIBLE);
                            } else {
                                et.setVisibility(View.GONE);
                            }
                            break;
                        }
                    }
                }
            });

            new AlertDialog.Builder(this).setView(cnt_view).setPositiveButton(ssb, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With no type chosen (index -1), a toast is shown and the dialog is built
                    // again from scratch.
                    if (index == -1) {
                        Toast.makeText(getApplicationContext(), "请选择举报类型", Toast.LENGTH_SHORT).show();
                        share2jubao();
                        return;
                    } else {
                        jubao(index, et.getText().toString().trim());
                        return;
                    }
                }
            }).setNegativeButton(no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel_share(bottomshare);
                }
            }).show();
        }
    }

    /**
     * API 210 reports the album on the current page. The type argument shadows the field of the
     * same name, and the reason is URI-encoded because it is free text. isJubao drops further
     * calls until a callback resets it.
     */
    private void jubao(int type, String liyou) {
        if (!isJubao) {
            if (TomoUtil.goLoginReg(context)) {
                finish();
            } else {
                isJubao = true;
                String url = TomoUtil.host_api + "210&appid=" + TomoUtil.getAppid() + "&userid=" + this.userid
                        + "&album_id=" + albums.get(content.getCurrentItem()).getId() + "&type=" + type + "&content="
                        + Uri.encode(liyou);
                Log.e("TAG", " share2jubao()" + url);
                FinalHttp fh = new FinalHttp();
                fh.get(url, new AjaxCallBack<String>() {
                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        isJubao = false;
                        try {
                            JSONObject json = new JSONObject(result);
                            Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
                            cancel_share(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, String strMsg) {
                        super.onFailure(t, strMsg);
                        isJubao = false;
                        // A failure shows the toast and hides the panel only when the library
                        // supplies a non-blank message.
                        if (!TomoUtil.isBlank(strMsg)) {
                            Toast.makeText(context, "举报失败", Toast.LENGTH_SHORT).show();
                            cancel_share(null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Report type chosen in the dialog, or -1 for none. It is written by the radio listener and
     * read by the confirm button.
     */
    int index = -1;

    public void zhezhao(View view) {
        cancel_share(view);
    }

    /**
     * API 404 with type 1 deletes the album on the current page. The cache expiry is set on the
     * shared httpUtils, so it also applies to later requests sent through it.
     */
    private void album_delete() {
        if (!isDelete) {
            if (TomoUtil.goLoginReg(context)) {
                finish();
            } else {
                isDelete = true;
                httpUtils.configCurrentHttpCacheExpiry(5 * 1000);
                String url = TomoUtil.host_api + "404&appid=" + appid + "&userid=" + userid + "&type=" + 1 + "&album_id="
                        + albums.get(content.getCurrentItem()).getId();
                Log.e("album_delete", url);
                httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        isDelete = false;
                        // Deletion counts as successful only when the code is "200". Any other
                        // code leaves the list unchanged and shows nothing.
                        if (gson.fromJson(responseInfo.result, CodeMsg.class).getCode().equals("200")) {
                            UpPhotoManager.isRe = true;
                            // 成功
                            if (albums.size() == 1) {
                                finish();
                            } else {
                                albums.remove(content.getCurrentItem());
                                // getItemPosition returns POSITION_NONE, so every page is rebuilt
                                // from the shortened list.
                                adapter.notifyDataSetChanged();

                                // 控制删除后跳转到上一个
                                if (content.getCurrentItem() == adapter.getCount()) {
                                    content.setCurrentItem(adapter.getCount() - 1);
                                } else {
                                    pages.get(content.getCurrentItem()).initData(
                                            albums.get(content.getCurrentItem()).getId());
                                }
                                LogUtils.e(content.getCurrentItem() + "  " + adapter.getCount());
                            }

                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        isDelete = false;
                        Toast.makeText(context, "发生错误，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

    }

    /**
     * The follow state comes from the AlbumBean of the current page, so a page whose album has not
     * loaded yet cannot be followed. API 106 follows that album's user_id.
     */
    public void guanzhu() {// 关注
        if (!isGuanZhu) {
            if (TomoUtil.goLoginReg(context)) {
                finish();
            } else {
                if ("y".equals(pages.get(content.getCurrentItem()).getAlbum().getIs_followed())) {
                    Toast.makeText(context, "已经关注了该用户", Toast.LENGTH_SHORT).show();
                } else {
                    isGuanZhu = true;
                    String uid = TomoUtil.getUserid(context);
                    String url = TomoUtil.host_api + "106&appid=" + TomoUtil.getAppid() + "&userid=" + uid
                            + "&followed_id=" + pages.get(content.getCurrentItem()).getAlbum().getUser_id();
                    Log.e("guanzhu:", url);
                    FinalHttp fh = new FinalHttp();
                    fh.get(url, new AjaxCallBack<String>() {
                        @Override
                        public void onSuccess(String result) {
                            super.onSuccess(result);
                            isGuanZhu = false;
                            try {
                                JSONObject json = new JSONObject(result);
                                // The follow API reports success as code "1". On success the local
                                // bean is marked "y" so that a repeated tap only shows a toast.
                                if ("1".equals(json.getString("code"))) {
                                    Toast.makeText(context, "关注成功", Toast.LENGTH_SHORT).show();
                                    pages.get(content.getCurrentItem()).getAlbum().setIs_followed("y");
                                    btn_guanzhu.setVisibility(View.GONE);
                                } else {
                                    Toast.makeText(context, "关注失败", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Throwable t, String strMsg) {
                            super.onFailure(t, strMsg);
                            isGuanZhu = false;
                            if (!TomoUtil.isBlank(strMsg)) {
                                Toast.makeText(context, "关注失败" + strMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Both animations are loaded once and reused for every panel transition.
     */
    private void initAnim() {
        enter = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.timepicker_anim_enter_bottom);
        exit = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.timepicker_anim_exit_bottom);
    }

    /**
     * Shows the settings panel and hides the share panel, sliding the settings panel in from the
     * bottom.
     */
    private void startAnimSet() {
        set_more.setVisibility(View.VISIBLE);
        share_more.setVisibility(View.GONE);
        set_more.startAnimation(enter);
    }

    /**
     * Swaps the panels: the settings panel plays the exit animation while the share panel plays
     * the enter animation.
     */
    private void startAnimShare() {
        set_more.setVisibility(View.GONE);
        share_more.setVisibility(View.VISIBLE);
        set_more.startAnimation(exit);
        share_more.startAnimation(enter);
    }

    /**
     * Plays the exit animation on the given view if there is one, and always hides share_more.
     */
    private void cancelAnim(View view) {
        if (view != null) {
            view.startAnimation(exit);
        }
        share_more.setVisibility(View.GONE);
    }

    /**
     * The panels are found in the activity layout, so this must run after setContentView.
     */
    private void initSet() {
        set_more = (FrameLayout) findViewById(R.id.set_more);
        share_more = (FrameLayout) findViewById(R.id.share_more);
        bottomshare = (FrameLayout) findViewById(R.id.bottomshare);
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a
     * fragment corresponding to one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Reuses a fragment from pages when one exists, otherwise creates one bound to this
         * activity. FragmentPagerAdapter calls this only when the FragmentManager has no fragment
         * stored under the item id.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (pages.containsKey(position)) {
                fragment = pages.get(position);
            } else {
                LogUtils.i("getItem" + position);
                fragment = new AlbumDetilFragment(AlbumDetil.this);
            }
            return fragment;
        }

        /**
         * Safe to call only after albums is set. The adapter is created only for a non-empty list.
         */
        @Override
        public int getCount() {
            return albums.size();
        }

        /**
         * The map entry is removed first so that a detached fragment is not found by position
         * later.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            LogUtils.i("destroyItem" + position);
            if (pages.containsKey(position)) {
                pages.remove(position);
            }
            super.destroyItem(container, position, object);
        }

        /**
         * The fragment returned by the superclass may be new or one restored from the
         * FragmentManager. Either way it is recorded so that the actions and onPageSelected can
         * reach it.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            AlbumDetilFragment fragment = (AlbumDetilFragment) super.instantiateItem(container, position);
            pages.put(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        /**
         * The album id is used as the item id. Fragment tags therefore follow the album rather
         * than its position, so after a deletion shifts positions each page still finds the
         * fragment for its own album. A non-numeric id throws NumberFormatException.
         */
        @Override
        public long getItemId(int position) {
            LogUtils.e(albums.get(position).getId());
            return Long.parseLong(albums.get(position).getId());
        }

        /**
         * Always returning POSITION_NONE makes notifyDataSetChanged drop and re-instantiate every
         * page, which the deletion path relies on.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
