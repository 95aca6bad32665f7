/*
 * Shows one task's detail screen: a header with title, author, award, deadline, description and up
 * to six participant avatars, above a three-column grid of submitted photos loaded page by page
 * from a remote list call. getData builds the request from task_id and a page number and parses
 * the JSON reply into the shared task field with Gson. upData then fills the header only while the
 * page field is 1, appends the photos and advances page. Pull-to-refresh, the grid's load-more
 * callback and a resume after UpPhotoManager.isRe is set all go through getData. A slide-up
 * overlay offers sharing, reporting and, for the task owner, a background change; the image is
 * picked from the gallery and handled in onActivityResult.
 */
package com.dalrara.topic.activity11;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dalrara.topic.R;
import com.dalrara.topic.bean.TaskDetilBean;
import com.dalrara.topic.publish.MvImgsActivity;
import com.dalrara.topic.user.UserInfoActivity;
import com.dalrara.topic.view.LoadMorelistview.PagingGridView;
import com.dalrara.topic.wxapi.WXEntryActivity;
import com.dalrara.util.BitmapUtil;
import com.dalrara.util.BitmapUtilsHelper;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;
import com.dalrara.util.UpPhotoManager;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that is also the click listener for the header, the overlay and the avatar slots;
 * onClick sends each click on by view id.
 */
public class TaskDetil extends Activity implements View.OnClickListener {

    private PtrClassicFrameLayout task_detil_head;
    private PagingGridView task_detil;
    private View headView;
    /**
     * Replaced by every successful getData reply, so share, report, follow and navigation actions
     * read whatever the latest page reply held; it stays null until the first reply arrives.
     */
    private TaskDetilBean task;

    private ImageView task_bg;
    private TextView task_title;
    private TextView task_author;
    private Button is_followed;
    private TextView task_album;
    private TextView task_award_type;
    private TextView task_award_surplus;
    private TextView task_endtime;
    private TextView task_award2;
    private TextView task_desc;
    private ImageView user_headimg;
    private HttpUtils http;
    private String task_id;
    private List<TaskDetilBean.PhotoImg> list;
    private TaskDetilAdapter adapter;
    /**
     * Next page to request. It starts at 1 and is reset to 1 by refresh and onResume; upData
     * increments it only when a reply contains photos, so an empty reply leaves it unchanged.
     */
    private int page = 1;
    private String tasktitle;
    /**
     * Set true before a follow request and cleared in both of its callbacks, so taps made while a
     * request is pending send nothing.
     */
    private boolean isGuanZhu;
    private FrameLayout set_more;
    private FrameLayout share_more;
    private FrameLayout more_root;
    /**
     * Both stay null until the task_more button first opens the overlay, when initSet and initAnim
     * run together.
     */
    private Animation enter = null;
    private Animation exit = null;
    private LinearLayout task_award_root, visits, sofa;
    /**
     * Created in upBg's onStart and dismissed when that upload succeeds or fails.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root frame is kept so showSplash can later stack the guide overlay over the whole
        // content and remove it again.
        root = (FrameLayout) View.inflate(this, R.layout.activity_task_detil, null);
        setContentView(root);

        // Every request URL and child intent below reuses this id from the caller's TASKID extra.
        task_id = getIntent().getStringExtra("TASKID");
        Log.e("task_id", task_id);

        http = new HttpUtils();

        // 5 * 1000 ms gives this shared instance a five-second cache expiry; upBg sends through
        // it, while getData creates its own HttpUtils.
        http.configDefaultHttpCacheExpiry(5 * 1000);
        http.configCurrentHttpCacheExpiry(5 * 1000);

        // No request is sent from onCreate itself; initView only attaches the header, an empty
        // adapter and the paging and refresh callbacks.
        initView();

    }

    protected void onResume() {
        super.onResume();
        // isRe is static, and clearing it before reloading means each setting causes exactly one
        // reload; page 1 makes upData rebuild the header and replace the list.
        if (UpPhotoManager.isRe) {
            UpPhotoManager.isRe = false;
            page = 1;
            getData(page);
        }
    }

    private void initAnim() {
        enter = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.timepicker_anim_enter_bottom);
        exit = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.timepicker_anim_exit_bottom);
    }

    private void startAnimSet() {
        set_more.setVisibility(View.VISIBLE);
        share_more.setVisibility(View.GONE);
        set_more.startAnimation(enter);
    }

    /**
     * Swaps the settings panel for the share panel; the exit animation runs on the settings panel
     * it has just hidden while the share panel slides in.
     */
    private void startAnimShare() {
        set_more.setVisibility(View.GONE);
        share_more.setVisibility(View.VISIBLE);
        set_more.startAnimation(exit);

        share_more.startAnimation(enter);
    }

    /**
     * Plays the exit animation on the given panel if there is one, then hides the whole overlay at
     * once; upBg passes null just to hide it.
     */
    private void cancelAnim(View v) {
        if( null!=v ){
            v.startAnimation(exit);
        }
        more_root.setVisibility(View.GONE);
    }

    /**
     * Overlay views are looked up only when first needed; clicking more_root itself closes the
     * overlay through onClick.
     */
    private void initSet() {
        set_more = (FrameLayout) findViewById(R.id.set_more);
        share_more = (FrameLayout) findViewById(R.id.share_more);
        more_root = (FrameLayout) findViewById(R.id.more_root);
        more_root.setOnClickListener(this);

    }

    private void initView() {
        task_detil_head = (PtrClassicFrameLayout) findViewById(R.id.task_detil_head);
        task_detil = (PagingGridView) findViewById(R.id.task_detil);
        // Refresh resets page to 1 so the next reply rebuilds the header and replaces the photo
        // list instead of appending to it.
        task_detil_head.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                page = 1;
                getData(page);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // PtrDefaultHandler allows the pull only when the grid content can no longer
                // scroll up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        // The false flag makes the header row not selectable, so taps on it never reach the item
        // click listener.
        task_detil.addHeaderView(getHeadView(), null, false);

        list = new ArrayList<TaskDetilBean.PhotoImg>();
        adapter = new TaskDetilAdapter(list);
        task_detil.setAdapter(adapter);
        // Load-more passes the page field, which upData has already advanced past the last page
        // that returned photos.
        task_detil.setHasMoreItems(true);
        task_detil.setPagingableListener(new PagingGridView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                getData(page);
            }
        });
        task_detil.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.e("TAG", "position:" + position);
                // The header row takes the grid's first row of cells, so the photos start after it.
                position -= task_detil.getNumColumns();

                // Example: with 3 columns, a tap at grid position 4 becomes index 1, the second
                // loaded photo; the size check keeps the index within the photos loaded so far.
                if (list.size() > position) {
                    Intent intent = new Intent(TaskDetil.this, AlbumDetil.class);
                    TaskDetilBean.PhotoImg album = list.get(position);
                    intent.putExtra(TomoUtil.intent_param_albumid, album.getAlbum_id());
                    intent.putExtra("TASK", task_id);
                    // photocount is a string in the bean; Integer.valueOf parses it and throws
                    // NumberFormatException if it is not numeric.
                    intent.putExtra("ALBUM_NUM", Integer.valueOf(task.getPhotocount()));
                    intent.putExtra("ALBUM_INDEX", position);
                    intent.putExtra("TASK_TITLE", task.getTitle());
                    intent.putExtra("TYPE", 1);
                    startActivity(intent);
                }

            }
        });


    }

    /**
     * Inflates the header and caches its widgets in fields that upData writes on each page-1
     * reply; back and task_more are routed to onClick.
     */
    private View getHeadView() {
        headView = View.inflate(this, R.layout.task_detil_head, null);
        headView.findViewById(R.id.task_more).setOnClickListener(this);
        headView.findViewById(R.id.back).setOnClickListener(this);
        user_headimg = (ImageView) headView.findViewById(R.id.user_headimg);
        task_title = (TextView) headView.findViewById(R.id.task_title);
        task_author = (TextView) headView.findViewById(R.id.task_author);
        is_followed = (Button) headView.findViewById(R.id.is_followed);
        task_album = (TextView) headView.findViewById(R.id.task_album);

        Drawable photoIcon = getResources().getDrawable(R.mipmap.tuijian_zhaopian);
        // setCompoundDrawables draws with the bounds already set, so each icon is fixed to 11dp
        // square here rather than using its intrinsic size.
        photoIcon.setBounds(0, 0, DensityUtil.dip2px(11), DensityUtil.dip2px(11));
        task_album.setCompoundDrawables(photoIcon, null, null, null);

        task_endtime = (TextView) headView.findViewById(R.id.task_endtime);
        Drawable timeIcon = getResources().getDrawable(R.mipmap.tuijian_sj);
        timeIcon.setBounds(0, 0, DensityUtil.dip2px(11), DensityUtil.dip2px(11));
        task_endtime.setCompoundDrawables(timeIcon, null, null, null);

        task_award_surplus = (TextView) headView.findViewById(R.id.task_award_surplus);
        task_desc = (TextView) headView.findViewById(R.id.task_desc);

        task_award2 = (TextView) headView.findViewById(R.id.task_award2);
        task_award_type = (TextView) headView.findViewById(R.id.task_award_type);
        task_bg = (ImageView) headView.findViewById(R.id.task_bg);
        task_award_root = (LinearLayout) headView.findViewById(R.id.task_award_root);
        visits = (LinearLayout) headView.findViewById(R.id.visits);
        sofa = (LinearLayout) headView.findViewById(R.id.sofa);
        return headView;
    }

    @Override
    public void onClick(View v) {
        // For user_headimg and visit1 to visit6, upData stores the user id as the view tag, which
        // goUserInfo receives.
        switch (v.getId()) {
            case R.id.back:
                this.finish();
                break;
            case R.id.set_more:
                cancelAnim(set_more);
                break;
            case R.id.share_circle:
                shareCircle();
                break;
            case R.id.share_wx:
                shareWX();
                break;
            case R.id.set_bg:
                setBg();
                break;
            case R.id.user_headimg:
            case R.id.visit1:
            case R.id.visit2:
            case R.id.visit3:
            case R.id.visit4:
            case R.id.visit5:
            case R.id.visit6:
                goUserInfo((String) v.getTag());
                break;
            case R.id.make_mv:
                goGenMV(task_id);
                break;
            case R.id.publish_album:

                // When goLoginReg returns true this screen finishes; otherwise the gallery opens
                // with request code 1000, which onActivityResult turns into a JoinTask launch.
                // jubao, shareWX, shareCircle and guanzhu use the same check.
                if (TomoUtil.goLoginReg(this)) {
                    finish();
                } else {
                    getpic(1000);
                }

                break;
            case R.id.more_root:
                cancelAnim(set_more);
                break;
            case R.id.share:
                share_more.setVisibility(View.VISIBLE);
                startAnimShare();
                break;
            case R.id.jubao:
                jubao();
                break;
            case R.id.cancel_set:
                cancelAnim(set_more);
                break;
            case R.id.cancel_share:
                cancelAnim(share_more);
                break;
            // A null more_root marks that initSet and initAnim have not run yet; both run on the
            // first open only.
            case R.id.task_more:
                if (more_root == null) {
                    initSet();
                    initAnim();
                }
                more_root.setVisibility(View.VISIBLE);
                startAnimSet();
                break;
            case R.id.is_followed:
                Log.e("TAG", "关注");
                guanzhu();
                break;
            case R.id.visit_more:
                // Reads task fields, which are filled only after the first reply has arrived.
                Intent intent = new Intent(this, TaskJoinActivity.class);
                intent.putExtra("TASK", task_id);
                intent.putExtra("ALBUM_NUM", Integer.valueOf(task.getPhotocount()));
                intent.putExtra("TASK_TITLE", task.getTitle());
                startActivity(intent);
                break;
        }
    }

    private void setBg() {
        // Request code 1001 routes the picked image to upBg rather than to JoinTask.
        getpic(1001);
    }

    private void upBg(String picpath) {
        // Endpoint 213 takes the owner id and task id from the latest reply.
        String url = TomoUtil.host_api + "213&appid=110&userid=" + task.getUser_id() + "&tid=" + task.getId();
        File file = new File(filePath);
        Log.e("upBg:", file.exists() + picpath + url);

        // Decodes a reduced bitmap from the picked path and rotates it by its EXIF orientation,
        // then re-encodes it as JPEG quality 100 into the file at filePath, which is posted as the
        // multipart field img.
        Bitmap bitmap = BitmapUtil.getSmallBitmap(picpath);

        bitmap = BitmapUtil.rotateImage(bitmap, BitmapUtil.getExifOrientation(picpath));

        if (file.exists()) {
            file.delete();
        }
        try {
            BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestParams params = new RequestParams();
        params.addBodyParameter("img", file);
        // onStart shows the progress dialog and closes the overlay; on success the returned
        // faceimg is displayed in task_bg.
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                super.onStart();
                mProgressDialog = ProgressDialog.show(TaskDetil.this, null, "正在设置...");
                cancelAnim(null);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("upBg:", responseInfo.result);
                mProgressDialog.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // This endpoint signals success with the code string "200", while the follow
                    // call in guanzhu checks for "1".
                    if ("200".equals(jsonObject.getString("code"))) {
                        BitmapUtilsHelper.display(task_bg, jsonObject.getString("faceimg"), false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onFailure(HttpException error, String msg) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Builds the report dialog: red and grey 18dp labels for the confirm and cancel buttons, one
     * radio button per entry of TomoUtil.jubao_type, and a reason field that stays hidden until a
     * type that needs it is chosen.
     */
    private void jubao() {
        if (TomoUtil.goLoginReg(this)) {
            finish();
        } else {
            SpannableStringBuilder ssb = new SpannableStringBuilder("举报");
            // The span range 0 to 2 covers both characters of each two-character label.
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e60044")), 0, 2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)), 0, 2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableStringBuilder no = new SpannableStringBuilder("算了");
            no.setSpan(new ForegroundColorSpan(Color.rgb(0x99, 0x99, 0x99)), 0, 2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            no.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)), 0, 2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            View cnt_view = View.inflate(this, R.layout.alert_dialog2, null);
            final EditText et = (EditText) cnt_view.findViewById(R.id.alert_edt);
            et.setVisibility(View.GONE);
            et.setHint("请输入举报理由");
            // Maps each radio button's id back to its position; getId is read after addView, so
            // any id the group assigns on adding is the one recorded.
            final int[] rb_id = new int[TomoUtil.jubao_type.length];
            RadioGroup radioGroup = (RadioGroup) cnt_view.findViewById(R.id.alert_rg);
            for (int i = 0; i < TomoUtil.jubao_type.length; i++) {
                RadioButton radioButton = (RadioButton) View.inflate(this, R.layout.alert_dialog2_radiobutton, null);
                radioButton.setText(TomoUtil.jubao_type[i]);
                radioGroup.addView(radioButton);
                rb_id[i] = radioButton.getId();
                Log.e("wangb" + i, rb_id[i] + "");
            }
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    Log.e("wangb", checkedId + "");
                    // A linear search turns the checked id into a type index and stores it in the
                    // field index, which starts at -1.
                    for (int i = 0; i < TomoUtil.jubao_type.length; i++) {
                        if (rb_id[i] == checkedId) {
                            index = i;
                            // only the fourth report type asks for a typed reason
                            if (i == 3) {
                                Log.e("wangb" + i, "ddddddd");
                                et.setVisibility(View.VISIBLE);
                            } else {
                                et.setVisibility(View.GONE);
                            }
                            break;
                        }
                    }
                }
            });

            new AlertDialog.Builder(this).setView(cnt_view)
                    .setPositiveButton(ssb, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // -1 means no type was chosen: the toast shows and jubao() builds a
                            // fresh dialog. The field is not reset afterwards, so a later dialog
                            // starts with the previous choice's value.
                            if (index == -1) {
                                Toast.makeText(getApplicationContext(), "请选择举报类型", Toast.LENGTH_SHORT).show();
                                jubao();
                            } else {
                                // The trimmed reason is sent even when the input is hidden, in
                                // which case it holds whatever was typed before it was hidden.
                                jubao(index, et.getText().toString().trim());
                            }
                        }
                    })
                    .setNegativeButton(no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelAnim(share_more);
                        }
                    })
                    .show();
        }
    }

    /**
     * GET to endpoint 210 with the topic id, the type index and the reason; Uri.encode escapes
     * spaces and non-ASCII characters so the text survives in the query string.
     */
    private void jubao(int type, String liyou) {
        String url = TomoUtil.host_api + "210&appid=" + TomoUtil.getAppid() + "&userid=" + TomoUtil.getUserid(this) + "&topic_id=" + task_id
                + "&type=" + type + "&content=" + Uri.encode(liyou);
        Log.e("TAG", " share2jubao()" + url);
        FinalHttp fh = new FinalHttp();
        fh.get(url, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                try {
                    JSONObject json = new JSONObject(result);
                    // The server's msg field is shown as is, whether or not the report was
                    // accepted.
                    Toast.makeText(getApplicationContext(), json.getString("msg"), Toast.LENGTH_SHORT).show();
                    cancelAnim(share_more);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                super.onFailure(t, strMsg);
                // The toast and the closing of the overlay happen only when TomoUtil.isBlank
                // reports a non-blank message.
                if(!TomoUtil.isBlank(strMsg)){
                    Toast.makeText(getApplicationContext(), "举报失败", Toast.LENGTH_SHORT).show();
                    cancelAnim(share_more);
                }
            }
        });
    }

    /**
     * Shares to a WeChat chat through WXEntryActivity; award_type is forced to "0" when the award
     * is "0", so the receiver sees one value for every unrewarded task.
     */
    private void shareWX() {
        Log.e("TAG", " share2weixin()");
        if (TomoUtil.goLoginReg(this)) {
            finish();
        } else {
            if (task != null) {
                Intent it = new Intent(this, WXEntryActivity.class);
                it.putExtra("action_flag", "share2weixin");
                it.putExtra("weburl", TomoUtil.share_tpoic + task_id);
                it.putExtra("TASK_NAME", task.getTitle());
                it.putExtra("USERNAME", task.getUsername());
                if ("0".equals(task.getAward())) {
                    it.putExtra("award_type", "0");
                } else {
                    it.putExtra("award_type", task.getAward_type());
                }
                it.putExtra("authorname", task.getUsername());
                it.putExtra("DESC", task.getDescription());

                startActivity(it);
                cancelAnim(share_more);
            }
        }
    }

    /**
     * Same extras as shareWX except the action flag, and the intent is built from the application
     * context.
     */
    private void shareCircle() {
        Log.e("TAG", " share2pengyouquan()");

        if (TomoUtil.goLoginReg(this)) {
            finish();
        } else {
            if (task != null) {
                Intent it = new Intent(getApplicationContext(), WXEntryActivity.class);
                it.putExtra("action_flag", "share2pengyouquan");
                it.putExtra("weburl", TomoUtil.share_tpoic + task_id);
                it.putExtra("TASK_NAME", task.getTitle());
                it.putExtra("USERNAME", task.getUsername());
                it.putExtra("DESC", task.getDescription());

                if ("0".equals(task.getAward())) {
                    it.putExtra("award_type", "0");
                } else {
                    it.putExtra("award_type", task.getAward_type());
                }

                startActivity(it);
                cancelAnim(share_more);
            }
        }
    }

    private void goUserInfo(String id) {
        Intent intent = new Intent(this, UserInfoActivity.class);
        intent.putExtra("userid", id);
        startActivity(intent);
    }

    /**
     * Passes the task title as well as the id, so it reads task and needs a reply to have arrived.
     */
    public void goGenMV(String id) {
        Intent intent = new Intent(this, MvImgsActivity.class);
        intent.putExtra(TomoUtil.intent_param_topicid, id);
        intent.putExtra("TASK_NAME", task.getTitle());
        startActivity(intent);
    }

    /**
     * A tap while a follow request is pending does nothing because isGuanZhu is still true.
     */
    public void guanzhu() {
        if (!isGuanZhu) {
            if (TomoUtil.goLoginReg(this)) {
                finish();
                return;
            }
            isGuanZhu = true;
            String uid = TomoUtil.getUserid(this);
            // Endpoint 106 follows the task owner, user_id from the latest reply, on behalf of the
            // current user.
            String url = TomoUtil.host_api + "106&appid=" + TomoUtil.getAppid()
                    + "&userid=" + uid + "&followed_id=" + task.getUser_id();
            Log.e("guanzhu:", url);
            FinalHttp fh = new FinalHttp();
            fh.get(url, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    isGuanZhu = false;
                    try {
                        JSONObject json = new JSONObject(result);
                        // On code "1" both the in-memory task and the button are updated; the
                        // button stays disabled until a later page-1 reply reads is_follow again.
                        if ("1".equals(json.getString("code"))) {
                            Toast.makeText(TaskDetil.this, "关注成功", Toast.LENGTH_SHORT).show();
                            task.setIs_follow("y");
                            is_followed.setEnabled(false);
                            is_followed.setText("已关注");

                        } else {
                            Toast.makeText(TaskDetil.this, "关注失败", Toast.LENGTH_SHORT).show();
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
                        Toast.makeText(TaskDetil.this, "关注失败" + strMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * The parameter page shadows the field: the URL uses the parameter, while upData reads and
     * advances the field. Each request asks for 30 photos.
     */
    public void getData(final int page) {
        String url = TomoUtil.host_api + "212&appid=" + TomoUtil.getAppid() + "&userid="
                + TomoUtil.getUserid(this) + "&tid=" + task_id
                + "&num=" + 30 + "&page=" + page;

        Log.d("url", url);

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        // The refresh indicator is stopped on success and on failure, so a pull
                        // never stays stuck.
                        if (task_detil_head.isRefreshing()) {
                            task_detil_head.refreshComplete();
                        }

                        Log.e("responseInfo:", responseInfo.result);
                        Gson gson = new Gson();
                        // Each page reply replaces the shared task as a whole; header fields are
                        // read from it only on page 1, in upData.
                        task = gson.fromJson(responseInfo.result, TaskDetilBean.class);
                        if (task != null) {
                            upData(task);
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (task_detil_head.isRefreshing()) {
                            task_detil_head.refreshComplete();
                        }
                        // the page may be asked again on the next scroll
                        task_detil.setIsLoading(false);
                    }
                });
    }

    /**
     * The parameter task is the same object getData just stored in the field. On page 1 it
     * rebuilds the header and clears the list before appending; later pages only append photos.
     */
    private void upData(TaskDetilBean task) {
        if (page == 1) {
            task_title.setText(task.getTitle());
            task_author.setText(task.getUsername());
            BitmapUtilsHelper.display(task_bg, task.getFaceimg());
            user_headimg.setTag(task.getUser_id());
            BitmapUtilsHelper.display(user_headimg, task.getTduserimg(), false);
            user_headimg.setOnClickListener(this);
            // Example: a photocount of "12" is shown as " 12张" next to the photo icon.
            task_album.setText(" " + task.getPhotocount() + "张");
            if ("y".equals(task.getIs_follow())) {
                is_followed.setText("已关注");
                is_followed.setEnabled(false);
            } else {
                is_followed.setText("关注");
                is_followed.setEnabled(true);
            }

            // An award of "0" hides the award row. Otherwise an award of "50" reads " 奖励：50元 | ",
            // and award_type "1" shows 闪抽 while any other value shows 指定.
            if ("0".equals(task.getAward())) {
                task_award_root.setVisibility(View.GONE);
            } else {
                task_award_root.setVisibility(View.VISIBLE);

                Drawable awardIcon = getResources().getDrawable(R.mipmap.task_shangjin);
                awardIcon.setBounds(0, 0, DensityUtil.dip2px(18), DensityUtil.dip2px(18));

                task_award2.setCompoundDrawables(awardIcon, null, null, null);
                task_award2.setText(" 奖励：" + task.getAward() + "元 | ");
                task_award_type.setText("1".equals(task.getAward_type()) ? "闪抽" : "指定");
                task_award2.setVisibility(View.VISIBLE);
                task_award_type.setVisibility(View.VISIBLE);
            }
            task_endtime.setText(" " + task.getLasttime());

            if (TomoUtil.isBlank(task.getDescription())) {
                task_desc.setVisibility(View.GONE);
            } else {
                task_desc.setVisibility(View.VISIBLE);
                task_desc.setText(task.getDescription());
            }

            // The background-change entry is visible only when the task owner's id equals the
            // current user id.
            findViewById(R.id.set_bg).setVisibility(task.getUser_id().equals(TomoUtil.getUserid(this))?View.VISIBLE:View.GONE);
            FrameLayout publish_album = (FrameLayout) findViewById(R.id.publish_album);
            // btn_show "y" enables the upload button and may start the one-time guide; any other
            // value makes the button unclickable and labels the task as ended.
            if( "y".equals(this.task.getBtn_show()) ) {
                checkIsFirst();
                publish_album.setClickable(true);

                Drawable cameraIcon = getResources().getDrawable(R.mipmap.zplb_bnt_xj);
                cameraIcon.setBounds(0,0,DensityUtil.dip2px(16),DensityUtil.dip2px(16));

                ((TextView)findViewById(R.id.text1)).setCompoundDrawables(cameraIcon,null,null,null);
            } else{
                publish_album.setClickable(false);
                ((TextView)findViewById(R.id.text1)).setText("该任务已结束");
            }
            publish_album.setVisibility(View.VISIBLE);

            // The sofa placeholder replaces the photo heading when page 1 has no photos.
            if (this.task.getPhotoImg().size() == 0) {
                sofa.setVisibility(View.VISIBLE);
                headView.findViewById(R.id.text).setVisibility(View.GONE);
            } else {
                sofa.setVisibility(View.GONE);
                headView.findViewById(R.id.text).setVisibility(View.VISIBLE);
            }

            // Slot sizes come from the first slot's measured width; getWidth returns 0 until the
            // header has been laid out.
            LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(visits.getChildAt(0).getWidth(), visits.getChildAt(0).getWidth());
            FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(visits.getChildAt(0).getWidth(), visits.getChildAt(0).getWidth());
            // Six fixed slots: slot i shows participant i when there is one, with its second child
            // as a badge shown when that participant's award is "y", and the user id as the tag
            // for goUserInfo.
            for (int i = 0; i < 6; i++) {
                FrameLayout user = (FrameLayout) visits.getChildAt(i);
                ImageView imageView = (ImageView) user.getChildAt(0);

                if (this.task.getUserphoto().size() > i) {
                    imageView.setLayoutParams(avatarParams);
                    imageView.setVisibility(View.VISIBLE);
                    BitmapUtilsHelper.display(imageView, this.task.getUserphoto().get(i).getHeadimgurl(), false);
                    user.getChildAt(1).setVisibility("y".equals(this.task.getUserphoto().get(i).getAward()) ? View.VISIBLE : View.GONE);
                    imageView.setTag(this.task.getUserphoto().get(i).getUser_id());
                    imageView.setOnClickListener(this);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
            // The last child of visits is the more entry; INVISIBLE rather than GONE keeps its
            // space when user_more is not "y".
            visits.getChildAt(visits.getChildCount() - 1).setVisibility("y".equals(this.task.getUser_more()) ? View.VISIBLE : View.INVISIBLE);
            visits.getChildAt(visits.getChildCount() - 1).setOnClickListener(this);
            moreParams.setMargins(0, DensityUtil.dip2px(2), 0, 0);
            visits.getChildAt(visits.getChildCount() - 1).setLayoutParams(moreParams);
            // Clearing here, after the header work, lets a page-1 reply replace the old photos
            // instead of adding to them.
            list.clear();
        }

        // Example: page 1 returning 30 photos moves page to 2 for the next load; an empty reply
        // leaves page as it is.
        if (this.task.getPhotoImg().size() > 0) {
            list.addAll(this.task.getPhotoImg());
            page++;
        }

        adapter.notifyDataSetChanged();

        // has_more "y" keeps the grid asking for more through onLoadMoreItems; any other value
        // stops further loads.
        task_detil.onFinishLoading("y".equals(this.task.getHas_more()), null);
    }

    private FrameLayout root;
    /**
     * Guide images, shown in this order by successive taps on the overlay.
     */
    private String[] splashs = {"assets/lead/hint/taskhint1.png", "assets/lead/hint/taskhint2.png"};
    private int splashs_index = 0;

    /**
     * The guide runs until it is finished once; completion is stored as IsFirstTask in the
     * tomo_leaded preferences.
     */
    private void checkIsFirst() {
        SharedPreferences preferences = getSharedPreferences("tomo_leaded", Activity.MODE_PRIVATE);
        boolean leaded = preferences.getBoolean("IsFirstTask", false);
        if (!leaded) {
            showSplash(preferences);
        }
    }

    private void showSplash(final SharedPreferences preferences) {
        final LinearLayout page_splash = (LinearLayout) View.inflate(this, R.layout.task_splash, null);
        root.addView(page_splash);
        final View arrow = page_splash.findViewById(R.id.task_splash_jt);
        // The arrow moves 30 px down and back: CycleInterpolator(1) makes each 1000 ms run go out
        // and return, and a repeat count of 5 gives six runs in total.
        TranslateAnimation arrowAnimation = new TranslateAnimation(0, 0, 0, 30);
        arrowAnimation.setDuration(1000);
        arrowAnimation.setRepeatCount(5);
        arrowAnimation.setInterpolator(new CycleInterpolator(1));
        arrowAnimation.setStartOffset(0);
        arrow.setAnimation(arrowAnimation);
        arrowAnimation.start();

        page_splash.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first tap hides the arrow and task_iv and shows the first guide image; with
                // two images, the third tap saves the flag and removes the overlay.
                if (splashs_index < splashs.length) {
                    if(arrow.getVisibility()==View.VISIBLE){
                        arrow.setVisibility(View.GONE);
                        page_splash.findViewById(R.id.task_iv).setVisibility(View.GONE);
                    }
                    BitmapUtilsHelper.displayWithNull(page_splash, splashs[splashs_index++]);
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("IsFirstTask", true);
                    // commit writes synchronously, so the flag is stored before the overlay goes
                    // away.
                    editor.commit();
                    root.removeView(page_splash);
                }
            }
        });

    }

    /**
     * Opens the gallery picker; the request code picks the handler in onActivityResult: 1000 to
     * join the task, 1001 to change the background.
     */
    public void getpic(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, requestCode);

    }

    /**
     * One fixed file in the external storage root, overwritten by every background upload.
     */
    String filePath = new File(Environment.getExternalStorageDirectory(), "test.jpg").getPath();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String picpath;
        if (requestCode == 1000) {
            if (data != null) {
                Uri uri = data.getData();
                Log.e("url", uri.toString());
                String[] projection = {MediaStore.Images.Media.DATA};
                if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    // Content URIs are turned into a file path through the DATA column; any other
                    // scheme, such as file, uses the URI path directly.
                    Cursor cursor = managedQuery(uri, projection, null, null, null);

                    if (cursor != null) {
                        int columnIndex = cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        // The result of moveToFirst is not checked; the path is read from the
                        // first row.
                        cursor.moveToFirst();
                        picpath = cursor.getString(columnIndex);
                        Log.e("picpath", "" + picpath);

                    } else {
                        picpath = null;
                    }
                } else {
                    picpath = uri.getPath();
                }

                super.onActivityResult(requestCode, resultCode, data);
                // A picked image opens JoinTask only if it resolved to a path that exists on disk.
                // Otherwise the user is asked to choose again.
                if (picpath != null && new File(picpath).exists()) {
                    Intent intent = new Intent(this, JoinTask.class);
                    intent.putExtra("PATH", picpath);
                    // TASK carries the header title as a CharSequence, while TASK_TITLE is read
                    // from task.
                    intent.putExtra("TASK", task_title.getText());
                    intent.putExtra("TASKID", task_id);
                    intent.putExtra("TASK_TITLE", this.task.getTitle());
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "图片选择有问题，请重新选择", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 1001) {
            if (data != null) {
                Uri uri = data.getData();
                Log.e("url", uri.toString());
                String[] projection = {MediaStore.Images.Media.DATA};
                if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    Cursor cursor = managedQuery(uri, projection, null, null, null);

                    if (cursor != null) {
                        int columnIndex = cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        picpath = cursor.getString(columnIndex);
                    } else {
                        picpath = null;
                    }
                } else {
                    picpath = uri.getPath();
                }


                // Unlike the 1000 branch, a non-null path goes to upBg without checking that the
                // file exists.
                if (picpath != null) {
                    upBg(picpath);
                } else {
                    Toast.makeText(this, "图片选择有问题，请重新选择", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Report type chosen in the jubao dialog; -1 means none has been chosen yet.
     */
    int index = -1;

    /**
     * The adapter holds the same list instance the activity fills, so upData's changes plus
     * notifyDataSetChanged redraw the grid.
     */
    class TaskDetilAdapter extends BaseAdapter {
        List<TaskDetilBean.PhotoImg> list;

        public TaskDetilAdapter(List<TaskDetilBean.PhotoImg> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the click listener works from position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TaskDetilBean.PhotoImg item = list.get(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = new ImageView(TaskDetil.this);
                // Square cells a third of the device width minus 2dp; example: 1080 px at 3x
                // density gives (1080 - 6) / 3 = 358 px.
                int w = (DensityUtil.getDeviceWidth(TaskDetil.this)
                        - DensityUtil.dip2px(2)) / 3;
                convertView.setLayoutParams(new AbsListView.LayoutParams(w, w));
                viewHolder.album = (ImageView) convertView;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The holder remembers the URL it last loaded, so a recycled cell showing the same
            // photo is not loaded again; the empty starting URL makes the first bind load.
            if (!viewHolder.url.equals(item.getImg_small())) {
                viewHolder.url = item.getImg_small();
                BitmapUtilsHelper.display(viewHolder.album, item.getImg_small());
            }
            return convertView;
        }

        /**
         * Kept in the cell's tag: the ImageView that is the cell itself and the URL last displayed
         * in it.
         */
        class ViewHolder {
            ImageView album;
            String url;

            public ViewHolder() {
                url = "";
            }
        }
    }
}
