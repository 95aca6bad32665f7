/*
 * Shows one task's albums as swipeable pages and lets the user like, follow the author of, report,
 * delete or share the album on screen. On creation it reads the album, task and type from the
 * launch intent, fetches every album id of the task, and builds a pager that opens on the
 * requested album. The field albumId tracks the album on screen: page selection and deletion
 * update it, and report and delete send it. Report, follow, like and delete each set a boolean
 * flag before their request and clear it in both callbacks, so a second tap while one is pending
 * does nothing. The more and share popups dim the window, and onDismiss restores it only once both
 * are closed.
 */
package com.dalrara.topic.activity.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.util.LogUtils;
import com.bm.library.PhotoView;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.dalrara.topic.R;
import com.dalrara.topic.activity.BaseActivity;
import com.dalrara.topic.adapter.MyFragmentPagerAdapter;
import com.dalrara.topic.aplication.TomoApp;
import com.dalrara.topic.config.ApiConfig;
import com.dalrara.topic.bean.Album;
import com.dalrara.topic.bean.CommentBean;
import com.dalrara.topic.fragment.FragmentWD;
import com.dalrara.topic.fragment.gridIm.FragmentTaskDetil;
import com.dalrara.topic.fragment.listIm.FragmentAlbumDetil;
import com.dalrara.topic.utils.CommonUtils;
import com.dalrara.topic.utils.HttpClient;
import com.dalrara.topic.utils.ImageLoader;
import com.dalrara.topic.utils.LeadMask;
import com.dalrara.topic.utils.ToastUtil;
import com.dalrara.topic.utils.callback.CommentCallback;
import com.dalrara.topic.utils.callback.JsonCallback;
import com.dalrara.topic.wxapi.WXEntryActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens for popup dismissal so the window dim can be undone when the last open menu closes.
 */
public class AlbumDetilActivity extends BaseActivity implements PopupWindow.OnDismissListener {


    /**
     * Id of the album on screen; it starts as the launch extra, then follows page changes and
     * deletions, and is what report and deleteAlbum send.
     */
    String albumId;

    /**
     * Pages over a list of album id strings, one FragmentAlbumDetil per id. The list is the same
     * object as albumIds, so removing an id there changes what this adapter reports.
     */
    public class SectionsPagerAdapter extends MyFragmentPagerAdapter {

        private List<String> list;

        public SectionsPagerAdapter(FragmentManager fm,
                                    List<String> list) {
            super(fm);
            this.list = list;
        }

        /**
         * Returning POSITION_NONE for every page makes notifyDataSetChanged drop and recreate all
         * pages, so after a deletion no page keeps showing a removed album.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return FragmentAlbumDetil.newInstance(list.get(position));
        }

        /**
         * Parses the id as a long, so every id must be a decimal number within long range or
         * NumberFormatException is thrown.
         */
        @Override
        public long getItemId(int position) {
            return Long.parseLong(list.get(position));
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return list.get(position);
        }

        /**
         * Re-enables the more menu once a page becomes primary; onPageSelected turns it off, so
         * the menu stays closed from a page selection until the pager has set the new primary
         * page.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            moreEnabled = true;
        }
    }

    SectionsPagerAdapter pagerAdapter;
    List<String> albumIds;
    private String taskTitle;
    private String taskId;
    private int type;
    LeadMask moreMenu;
    private LeadMask shareMenu;
    boolean deleting;
    boolean liking;
    boolean following;
    /**
     * Starts true so the more menu works on the first page before any swipe.
     */
    boolean moreEnabled = true;

    /**
     * Sends a report of the current album with reason index type and the typed text. It does
     * nothing while a report is pending, and closes the activity instead when login is needed.
     * Either callback clears reporting and closes the more menu.
     */
    private void report(int type, String content) {
        if (!reporting) {
            if (CommonUtils.needLogin(context)) {
                finish();
            } else {
                reporting = true;
                String encodedContent;
                // Encoding keeps spaces, & and = in the typed reason from breaking the query
                // string; UTF-8 is a charset every Java platform must support, so the raw-text
                // fallback is not expected to run.
                try {
                    encodedContent = URLEncoder.encode(content, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    encodedContent = content;
                }
                String url = ApiConfig.BASE_URL + "210" +
                        "&userid=" + CommonUtils.getUserId() + "&album_id=" + albumId +
                        "&type=" + type + "&content=" + encodedContent;
                HttpClient.get().url(url).build().execute(new CommentCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        reporting = false;
                        moreMenu.dismiss();
                        ToastUtil.show("举报失败");
                    }

                    @Override
                    public void onResponse(CommentBean response) {
                        reporting = false;
                        moreMenu.dismiss();
                        ToastUtil.show(response.getMsg());
                    }
                });
            }
        }
    }

    /**
     * The extra keys here must match those read in readIntent, where type falls back to 1 when
     * absent.
     */
    public static void start(Context context, String albumId, String taskId, String taskTitle, int type){
        Intent intent = new Intent(context, AlbumDetilActivity.class);
        intent.putExtra("com.dalrara.topic.Constants.album_id", albumId);
        intent.putExtra("com.dalrara.topic.Constants.task_id", taskId);
        intent.putExtra("com.dalrara.topic.Constants.task_title", taskTitle);
        intent.putExtra("com.dalrara.topic.activity.task.AlbumDetilActivity.type", type);
        context.startActivity(intent);
    }

    /**
     * Follows the user whose id is in the view's tag; onClick sets that tag to the album author's
     * id just before the call. A response code of "1" hides the follow row and marks FragmentWD
     * for reload; any other code shows the server message.
     */
    private void follow(final View view) {
        if (!following) {
            if (CommonUtils.needLogin(this)) {
                finish();
            }
            following = true;
            String url = ApiConfig.BASE_URL + "106&userid=" + CommonUtils.getUserId() + "&followed_id=" + view.getTag();
            HttpClient.get().url(url).build().execute(new CommentCallback() {
                @Override
                public void onError(Request request, Exception e) {
                    ToastUtil.show("网络错误");
                    following = false;
                }

                @Override
                public void onResponse(CommentBean response) {
                    following = false;
                    if ("1".equals(response.getCode())) {
                        view.setVisibility(View.GONE);
                        FragmentWD.markNeedReload();
                    } else {
                        ToastUtil.show(response.getMsg());
                    }
                }
            });
        }
    }

    /**
     * rootView is the tapped like row: its zan child being disabled marks an album already liked,
     * and its album_eva child holds the like count as an Integer tag. On code "200" the count goes
     * up by one, e.g. tag 4 becomes 5 and the text ends in 5, and zan is disabled so a second tap
     * shows the already-liked toast.
     */
    private void like(final View rootView, String likedAlbumId) {
        // The album id is taken from the zan_root tag. It is sent as album_id below.
        if (CommonUtils.isEmpty(likedAlbumId) || !rootView.findViewById(R.id.zan).isEnabled()) {
            ToastUtil.show("您已经赞过啦");
            return;
        }
        if (!liking) {
            if (CommonUtils.needLogin(context)) {
                finish();
            } else {
                liking = true;
                String url = ApiConfig.BASE_URL + "400";
                HttpClient.post().url(url)
                        .addParams("topic_id", taskId).addParams("userid", CommonUtils.getUserId())
                        .addParams("album_id", likedAlbumId).build().execute(new CommentCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        ToastUtil.show("网络错误，请重新尝试...");
                        liking = false;
                    }

                    @Override
                    public void onResponse(CommentBean response) {
                        liking = false;
                        if ("200".equals(response.getCode())) {
                            ToastUtil.show("点赞成功");
                            rootView.findViewById(R.id.zan).setEnabled(false);
                            TextView likeCountView = (TextView) rootView.findViewById(R.id.album_eva);
                            // The tag must already hold an Integer; a missing tag would fail on
                            // unboxing.
                            int likeCount = (int) likeCountView.getTag() + 1;
                            likeCountView.setText("喜欢" + likeCount);
                            likeCountView.setTag(likeCount);
                        } else {
                            ToastUtil.show(response.getMsg());
                        }
                    }
                });
            }
        }
    }

    /**
     * Must run after setContentView, since it looks up the title view in the inflated layout.
     */
    private void readIntent() {
        Intent intent = getIntent();
        albumId = intent.getStringExtra("com.dalrara.topic.Constants.album_id");
        taskTitle = intent.getStringExtra("com.dalrara.topic.Constants.task_title");
        taskId = intent.getStringExtra("com.dalrara.topic.Constants.task_id");
        type = intent.getIntExtra("com.dalrara.topic.activity.task.AlbumDetilActivity.type", 1);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(taskTitle);
    }

    /**
     * Asks for all album ids of the task in a single page by sending Integer.MAX_VALUE as num with
     * page 1, passing type through unchanged.
     */
    private void loadAlbumIds() {
        String url = ApiConfig.BASE_URL + "214" +
                "&userid=" + CommonUtils.getUserId() + "&tid=" + taskId + "&num="
                + Integer.MAX_VALUE + "&page=1"
                + "&type=" + type;
        HttpClient.get().tag(this).url(url).build().execute(new JsonCallback<List<String>>() {
            @Override
            public List<String> parseNetworkResponse(Response response) throws IOException, JSONException {
                // Expects a results array whose objects each carry an id; a missing key throws
                // JSONException, and the ids keep the server's order.
                JSONObject json = new JSONObject(response.body().string());
                JSONArray array = json.getJSONArray("results");
                List<String> list = new ArrayList<>(array.length());
                for (int i = 0 ; i < array.length(); i ++){
                    list.add(array.getJSONObject(i).getString("id"));
                }
                return list;
            }

            @Override
            public void onBefore(Request request) {
                super.onBefore(request);
                showProgress("正在加载中...");
            }

            @Override
            public void onAfter() {
                super.onAfter();
                dismissProgress();
            }

            // A failed load closes the activity, since there is then no page to show.
            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.show("数据异常");
                finish();
            }

            @Override
            public void onResponse(final List<String> response) {
                // albumIds, the adapter and the page listener below all hold this one list, so a
                // later removal stays in step across all three.
                albumIds = response;
                pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), response);
                ViewPager viewPager = (ViewPager) findViewById(R.id.content);
                viewPager.setAdapter(pagerAdapter);
                // If the launch album is not in the list, indexOf gives -1, which ViewPager clamps
                // to the first page.
                int index = response.indexOf(albumId);
                LogUtils.e(index + "");
                viewPager.setCurrentItem(index, false);
                viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
                    @Override
                    public void onPageSelected(int position) {
                        // Disables the more menu until setPrimaryItem runs for the new page, and
                        // moves albumId to the selected album.
                        moreEnabled = false;
                        albumId = response.get(position);
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_album_detil);
        readIntent();
        loadAlbumIds();
    }

    /**
     * Asks for confirmation before deleteAlbum runs; the negative button just closes the dialog.
     */
    private void showDeleteDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
        ((TextView) view.findViewById(R.id.alert_cnt)).setText("你确定删除该作品？");
        new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAlbum();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * reportType is the index of the checked reason in REPORT_REASONS, or -1 before any is
     * checked; it and reportEdit persist with the reused report view.
     */
    boolean reporting;
    EditText reportEdit;
    int reportType = -1;

    /**
     * Deletes the current album. On code "200" it marks FragmentTaskDetil for reload, then closes
     * the activity if this was the only page, or removes the id and rebuilds the pager.
     */
    final void deleteAlbum() {
        if (!deleting) {
            if (CommonUtils.needLogin(context)) {
                finish();
            } else {
                deleting = true;
                String url = ApiConfig.BASE_URL + "404&" +
                        "&userid=" + CommonUtils.getUserId() + "&type=1&album_id=" + albumId;
                HttpClient.get().url(url).build().execute(new CommentCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        deleting = false;
                        ToastUtil.show("发生错误，请稍后再试");
                    }

                    @Override
                    public void onResponse(CommentBean response) {
                        deleting = false;
                        if ("200".equals(response.getCode())) {
                            FragmentTaskDetil.markNeedReload();
                            if (pagerAdapter.getCount() == 1) {
                                finish();
                            } else {
                                // albumId is a String, so this is List.remove(Object), which
                                // removes by value, not by index. With ids [7, 9, 12] on page 1, 9
                                // is removed, the pager stays on index 1 and albumId becomes 12;
                                // deleting 12 on page 2 leaves the pager clamped to index 1 and
                                // albumId 9.
                                albumIds.remove(albumId);
                                pagerAdapter.notifyDataSetChanged();
                                // The page now shown may keep the deleted one's index, so no
                                // onPageSelected comes: albumId is taken from it here.
                                albumId = albumIds.get(((ViewPager) findViewById(R.id.content)).getCurrentItem());
                            }
                        } else {
                            ToastUtil.show(response.getMsg());
                        }
                    }
                });
            }
        }
    }

    private View reportView;

    /**
     * Builds the report view once and reuses it, so the checked reason and typed text carry over
     * between openings of the dialog.
     */
    final void showReportDialog() {
        if (CommonUtils.needLogin(context)) {
            finish();
        } else {
            if (reportView == null) {
                reportView = View.inflate(context, R.layout.alert_dialog2, null);
                reportEdit = (EditText) reportView.findViewById(R.id.alert_edt);
                reportEdit.setVisibility(View.GONE);
                reportEdit.setHint("请输入举报理由");
                // Holds one RadioButton id per reason, in the same order as REPORT_REASONS.
                final int[] reasonButtonIds = new int[CommonUtils.REPORT_REASONS.length];
                RadioGroup group = (RadioGroup) reportView.findViewById(R.id.alert_rg);
                for (int i = 0, size = CommonUtils.REPORT_REASONS.length; i < size; i++) {
                    RadioButton reasonButton = (RadioButton) View.inflate(context, R.layout.alert_dialog2_radiobutton, null);
                    reasonButton.setText(CommonUtils.REPORT_REASONS[i]);
                    group.addView(reasonButton);
                    // The id is read after addView because RadioGroup gives an id to a child that
                    // has none when it is added. reasonButtonIds[i] then maps a checked id back to
                    // reason index i.
                    reasonButtonIds[i] = reasonButton.getId();
                }
                group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        for (int i = 0, size = CommonUtils.REPORT_REASONS.length; i < size; i++) {
                            if (reasonButtonIds[i] == checkedId) {
                                reportType = i;
                                // the fourth reason asks for a typed explanation
                                if (i == 3) {
                                    reportEdit.setVisibility(View.VISIBLE);
                                } else {
                                    reportEdit.setVisibility(View.GONE);
                                }
                                break;
                            }
                        }
                    }
                });
            }
            // A view can have only one parent, so it is detached from the previous dialog before
            // being set on a new one; adding it while still attached would throw
            // IllegalStateException.
            if (reportView.getParent() != null) {
                ((ViewGroup) reportView.getParent()).removeView(reportView);
            }
            new AlertDialog.Builder(this)
                    .setView(reportView)
                    .setPositiveButton("举报", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog closes on any button press, so with no reason checked it
                            // is shown again after the toast.
                            if (reportType == -1) {
                                Toast.makeText(getApplicationContext(), "请选择举报类型", Toast.LENGTH_SHORT).show();
                                showReportDialog();
                            } else {
                                report(reportType, reportEdit.getText().toString().trim());
                            }
                        }
                    })
                    .setNegativeButton("算了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling the report also closes the more menu.
                            moreMenu.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Called when either popup closes. The dim is undone only when both are closed: the share case
     * shows shareMenu before dismissing moreMenu, so this call sees shareMenu showing and keeps
     * the window dimmed.
     */
    @Override
    public void onDismiss() {
        if (!moreMenu.isShowing() && (shareMenu == null || !shareMenu.isShowing())) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 1f;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Whenever the window gains focus while TomoApp.isLeadAlbum() is true, shows a guide image
     * over the content and dims the window. The image's tag is an index into guideImages; each tap
     * moves to the next, and past the last one, here after a single tap since there is one image,
     * it closes the guide, undims and calls TomoApp.dismissLead with the album guide key.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && TomoApp.isLeadAlbum()) {
            final String[] guideImages = {"assets://lead/hint/albumhint.png"};
            View view = View.inflate(this, R.layout.activity_big_img, null);
            final LeadMask guideMask = new LeadMask(view);
            PhotoView guideView = (PhotoView) view.findViewById(R.id.bigImage);
            ImageLoader.display(guideView, guideImages[0]);
            guideView.setTag(0);
            guideMask.showCenter(getWindow().getDecorView().findViewById(android.R.id.content));
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 0.3f;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            guideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    index ++;
                    if (index < guideImages.length) {
                        ImageLoader.display((ImageView) v, guideImages[index]);
                        v.setTag(index);
                    } else {
                        guideMask.dismiss();
                        v.setTag(0);
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 1f;
                        getWindow().setAttributes(lp);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        TomoApp.dismissLead("com.dalrara.topic.Constants.lead_album");
                    }
                }
            });
        }
    }

    /**
     * Handles clicks by view id for the title bar, the more and share popups, and an album's like
     * row.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_action:
                moreMenu.dismiss();
                if (shareMenu != null) {
                    shareMenu.dismiss();
                }
                break;
            case R.id.go_back:
                finish();
                break;
            case R.id.action_more:
                LogUtils.e("more");
                // The more menu is created on first use and then reused; it reports its dismissal
                // to onDismiss.
                if (moreMenu == null) {
                    View view = View.inflate(this, R.layout.album_action_more, null);
                    moreMenu = new LeadMask(view);
                    moreMenu.setOnDismissListener(this);
                }
                // The current primary page is assumed to be a FragmentAlbumDetil. When getAlbum
                // returns null, the menu stays closed.
                Album album = ((FragmentAlbumDetil) pagerAdapter.getmCurrentPrimaryItem()).getAlbum();
                // The follow row shows only when the album's is_follow is "n" and its author is
                // not the current user.
                if (album != null && moreEnabled) {
                    moreMenu.getContentView().findViewById(R.id.follow).setVisibility("n".equals(album.getIs_follow()) && !CommonUtils.getUserId().equals(album.getUser_id()) ?
                            View.VISIBLE : View.GONE);
                    moreMenu.show(getWindow().getDecorView().findViewById(android.R.id.content));
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 0.3f;
                    getWindow().setAttributes(lp);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
                break;
            case R.id.share:
                if (shareMenu == null) {
                    shareMenu = new LeadMask(View.inflate(this, R.layout.action_share, null));
                    shareMenu.setOnDismissListener(this);
                }
                // Showing share before dismissing more is the order onDismiss relies on to keep
                // the window dimmed.
                shareMenu.show(getWindow().getDecorView().findViewById(android.R.id.content));
                moreMenu.dismiss();
                break;
            case R.id.share_wx:
                Album wxAlbum = ((FragmentAlbumDetil) pagerAdapter.getmCurrentPrimaryItem()).getAlbum();
                if (wxAlbum != null) {
                    // shareAlbum receives 0 here and 1 for share_circle; both cases close the
                    // share menu even when no album is loaded.
                    WXEntryActivity.shareAlbum(this, 0, wxAlbum);
                }
                shareMenu.dismiss();
                break;
            case R.id.share_circle:
                Album circleAlbum = ((FragmentAlbumDetil) pagerAdapter.getmCurrentPrimaryItem()).getAlbum();
                if (circleAlbum != null) {
                    WXEntryActivity.shareAlbum(this, 1, circleAlbum);
                }
                shareMenu.dismiss();
                break;
            case R.id.follow:
                Album authorAlbum = ((FragmentAlbumDetil) pagerAdapter.getmCurrentPrimaryItem()).getAlbum();
                if (authorAlbum != null) {
                    // The author's id reaches follow through the clicked view's tag.
                    v.setTag(authorAlbum.getUser_id());
                    follow(v);
                }
                break;
            case R.id.jubao:
                showReportDialog();
                break;
            case R.id.album_delete:
                showDeleteDialog();
                break;
            case R.id.zan_root:
                // like treats an empty tag the same as an album already liked.
                like(v, (String) v.getTag());
                break;
        }
    }
}
