/*
 * Shows one task's detail through a FragmentTaskDetil and turns the list footer into a photo-add
 * button, with view clicks handled in onClick. Gallery picks come back to onActivityResult:
 * request code 1000 publishes the photo to an album, and 1001 uploads it as the task's cover
 * image. The more, share and report menus share the task bean read from view tags and dim the
 * window while they are open; onDismiss restores it. Follow, report and cover-upload HTTP calls
 * clear their pending flags and update views in their callbacks. onNewIntent reloads the same
 * fragment when a new task id arrives in this instance.
 */
package com.dalrara.topic.activity.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.util.LogUtils;
import com.bm.library.PhotoView;
import com.squareup.okhttp.Request;
import com.dalrara.topic.R;
import com.dalrara.topic.activity.BaseListActivity;
import com.dalrara.topic.activity.UserInfoActivity;
import com.dalrara.topic.activity.myCenter.CheckTaskImg4mvActivity;
import com.dalrara.topic.aplication.TomoApp;
import com.dalrara.topic.config.ApiConfig;
import com.dalrara.topic.bean.CommentBean;
import com.dalrara.topic.bean.TaskDetilBean;
import com.dalrara.topic.fragment.FragmentWD;
import com.dalrara.topic.fragment.gridIm.FragmentTaskDetil;
import com.dalrara.topic.utils.CommonUtils;
import com.dalrara.topic.utils.HttpClient;
import com.dalrara.topic.utils.ImageLoader;
import com.dalrara.topic.utils.LeadMask;
import com.dalrara.topic.utils.ToastUtil;
import com.dalrara.topic.utils.callback.CommentCallback;
import com.dalrara.topic.view.BitmapCropper;
import com.dalrara.topic.wxapi.WXEntryActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Serves as the PopupWindow dismiss listener for both LeadMask menus, so the window dim can be
 * lifted once they close.
 */
public class TaskDetilActivity extends BaseListActivity implements PopupWindow.OnDismissListener{
    /**
     * This instance's task, from the intent handled last; onNewIntent overwrites it.
     */
    private String taskId;
    /**
     * Passed along with taskId to the album-publishing, MV and actor screens.
     */
    private String taskTitle;
    /**
     * Created on the first share click and reused afterwards; null until then, which onDismiss and
     * cancel_action check.
     */
    private LeadMask shareMenu;
    /**
     * Set by onFragmentAttached or createFragment, whichever runs first; onNewIntent and
     * uploadCoverImage read it directly.
     */
    FragmentTaskDetil detailFragment;
    
    /**
     * True while a follow request is in flight; guanzhu returns early while it is set, so repeated
     * taps send one request.
     */
    boolean followPending;
    
    /**
     * Free-text reason box, shown only while the reason at index 3 is checked; its trimmed text is
     * sent as content for any type.
     */
    EditText reportInput;
    
    // 选中的举报类型，-1 表示未选择
    int reportType = -1;
    
    /**
     * True while a report request is in flight; submitReport does nothing while it is set.
     */
    boolean reportPending;
    
    /**
     * Inflated once and reused by every report dialog, so the checked reason and typed text carry
     * over between openings.
     */
    private View reportView;
    /**
     * Returns the id from the most recently handled intent, so after onNewIntent it is the new
     * task's id.
     */
    public String getCurrentTaskId() {
        return taskId;
    }
    
    /**
     * Fixed scratch file in the external storage root; uploadCoverImage overwrites it with each
     * re-encoded cover before sending it.
     */
    String imagePath = new File(Environment.getExternalStorageDirectory(), "test.jpg").getPath();
    /**
     * The footer view, cast to FrameLayout in initFoot; null before that.
     */
    private FrameLayout container;
    /**
     * The extra keys here must match those read in handleIntent; a missing or empty id makes the
     * opened activity finish.
     */
    public static void start(Context c, String id, String title){
        Intent intent = new Intent(c, TaskDetilActivity.class);
        intent.putExtra("com.dalrara.topic.Constants.task_id", id);
        intent.putExtra("com.dalrara.topic.Constants.task_title", title);
        c.startActivity(intent);
    }
    
    /**
     * When a FragmentTaskDetil attaches before createFragment has made one, it is adopted here and
     * createFragment then returns null instead of building a second; only the first one seen is
     * kept.
     */
    @Override
    public void onFragmentAttached(Fragment fragment) {
        super.onFragmentAttached(fragment);
        if (detailFragment == null && fragment instanceof FragmentTaskDetil) {
            detailFragment = (FragmentTaskDetil) fragment;
            detailFragment.enableRefresh();
        }
    }
    
    /**
     * Both fields are overwritten on each call, including from onNewIntent; an empty or missing id
     * shows an error toast and finishes the activity.
     */
    @Override
    protected void handleIntent(Intent intent) {
        taskId = intent.getStringExtra("com.dalrara.topic.Constants.task_id");
        taskTitle = intent.getStringExtra("com.dalrara.topic.Constants.task_title");
        LogUtils.e(taskId);
        if(CommonUtils.isEmpty(taskId)){
            ToastUtil.show("发生错误");
            finish();
        }
    }
    
    @Override
    protected void initHead(View head) {
        new ImageView(this).setImageResource(R.mipmap.jubao_dian);
        
        
    }
    
    /**
     * Adds v into the footer frame and sets whether the frame itself takes clicks.
     */
    public void setContainerClickable(View v, boolean active){
        if(container !=null){
            container.addView(v);
        }
        container.setClickable(active);
    }
    
    /**
     * The footer's clicks go to onClick, where the R.id.foot case opens the gallery with request
     * code 1000.
     */
    @Override
    protected void initFoot(View foot) {
        foot.setVisibility(View.VISIBLE);
        foot.setBackgroundResource(R.drawable.button_selector);
        foot.setOnClickListener(this);
        container = (FrameLayout) foot;
    }
    
    /**
     * Built on the first action_more click and reset to null by onNewIntent; the share, cancel,
     * report and cover-upload paths call dismiss on it.
     */
    LeadMask moreMenu;
    
    /**
     * Bean of the shown task, taken from a clicked view's tag (is_followed while still null,
     * action_more when the menu is built); following, cover upload and sharing read it.
     */
    private TaskDetilBean task;
    
    
    /**
     * Sends a follow request for the task's publisher. Example: user 7 viewing a task by user 12
     * requests BASE_URL + "106&userid=7&followed_id=12".
     */
    public void guanzhu(final View view){
        if(followPending == true){
            return;
        }
        
        if(CommonUtils.needLogin(this)){
            finish();
        }
        
        // Set before the request and cleared in both callbacks, so a failed request allows a
        // retry.
        followPending = true;
        
        String url = ApiConfig.BASE_URL +
                "106&userid=" + CommonUtils.getUserId() +
                "&followed_id=" + task.getUser_id();
        
        HttpClient.get()
                .tag(this)
                .url(url)
                .build()
                .execute(new CommentCallback() {

                    @Override
                    public void onError(Request request, Exception e) {
                        ToastUtil.show("网络错误");
                        followPending = false;
                    }

                    @Override
                    public void onResponse(CommentBean comment) {
                        followPending = false;
                        // Only code "1" counts as followed: the button is disabled and relabelled,
                        // and FragmentWD is flagged to reload; any other code shows the server
                        // message.
                        if("1".equals(comment.getCode())){
                            view.setEnabled(false);
                            ((TextView)view).setText("已关注");
                            FragmentWD.markNeedReload();
                        }else{
                            ToastUtil.show(comment.getMsg());
                        }
                    }
                });
    }
    
    /**
     * Returns null when onFragmentAttached has already adopted a fragment.
     */
    @Override
    protected Fragment createFragment() {
        if(detailFragment!=null)return null;
        detailFragment = new FragmentTaskDetil();
        // Refresh is enabled on both creation paths.
        detailFragment.enableRefresh();
        return detailFragment;
    }
    
    /**
     * Turns the picked URI into a file path: content URIs are queried for the MediaStore DATA
     * column, and other URIs use their own path. If that file does not exist, a toast is shown and
     * neither request code is handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(data != null){
            Uri originalUri = data.getData();
            String path = null;
            String[] projection = { MediaStore.Images.Media.DATA };  
            
            if("content".equals(originalUri.getScheme())){
                 // managedQuery ties the cursor to this activity's lifecycle, so it is not closed
                 // here.
                 Cursor cursor = managedQuery(originalUri, projection, null, null, null);  
                 if(cursor != null){
                     int columnIndex = cursor  
                     .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
                     cursor.moveToFirst();  
                     path = cursor.getString(columnIndex);  
                 }
            }else{
                path = originalUri.getPath();
            }
            
            File file = new File(path);
            if(!file.exists()){
                ToastUtil.show("图片错误，请重新选择");
                return;
            }
            
            
            // 1000 comes from the footer pick and opens album publishing with the photo; 1001
            // comes from set_bg and uploads it as the cover.
            if(requestCode == 1000){
                PublishAlbumActivity.launch(this, taskId, taskTitle, path);
            }else if(requestCode == 1001){
                showProgress("正在设置封面图片...");
                moreMenu.dismiss();
                uploadCoverImage(path);
            }
        }
    }
    
    /**
     * Re-encodes the picked image before uploading: it is decoded, rotated by
     * BitmapCropper.readDegree(path), and written as a quality-100 JPEG to imagePath, replacing
     * any earlier file.
     */
    private void uploadCoverImage(String path){
        
        // The URL carries the publisher's user id and the task id, both from the task bean.
        String url = ApiConfig.BASE_URL +
                "213&userid=" + task.getUser_id() +
                "&tid=" + task.getId();
        
        File cover = new File(imagePath);
        Bitmap rotated = BitmapCropper.rotate(BitmapCropper.decode(path), BitmapCropper.readDegree(path));
        
        if(cover.exists()){
            cover.delete();
        }
        
        BufferedOutputStream out;
        try {
            out = new BufferedOutputStream(new FileOutputStream(cover));
            rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
            
            out.flush();
            out.close();
            
            
        }catch (Exception e) {
            e.printStackTrace();
        }
        
        // Sent as multipart field "img" with file name bg.jpg; dismissProgress in both callbacks
        // closes the progress dialog opened in onActivityResult.
        HttpClient.post()
                .url(url)
                .addFile("img", "bg.jpg", cover)
                .build()
                .execute(new CommentCallback() {

                    @Override
                    public void onError(Request request, Exception e) {
                        dismissProgress();
                        ToastUtil.show("网络错误");
                    }

                    @Override
                    public void onResponse(CommentBean comment) {
                        dismissProgress();
                        // Only code "200" loads the returned face image into the fragment's
                        // background view; other codes just close the progress dialog.
                        if("200".equals(comment.getCode())){
                            ImageLoader.loadImage(detailFragment.bgImage, comment.getFaceimg());
                        }
                    }
                });
    }
    
    /**
     * Dispatches by view id after the base class handles the click; several cases read the task or
     * a user id from the clicked view's tag.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        
        switch (v.getId()) {
        
        case R.id.is_followed:
            // A follow tap can come before the more menu has set task, so the button's tag fills
            // it in.
            if(task == null){
                task = (TaskDetilBean) v.getTag();
            }
            guanzhu(v);
            break;
        case R.id.set_bg:
            
            
            // Picks from external images with request code 1001, so onActivityResult uploads the
            // result as the cover.
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
            intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");  
            startActivityForResult(intent, 1001 );  
            break;
        case R.id.jubao:
            showReportDialog();
            break;
        case R.id.foot:
            
            Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
            pickIntent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");  
            startActivityForResult(pickIntent, 1000 );  

            break;
        case R.id.make_mv:
            LogUtils.e("task_id:"+taskId+",task_title:"+taskTitle);
            CheckTaskImg4mvActivity.start(this, taskId, taskTitle);
            break;
        // The avatar and the six visitor slots each carry a user id as their tag.
        case R.id.user_headimg:
        case R.id.visit1:
        case R.id.visit2:
        case R.id.visit3:
        case R.id.visit4:
        case R.id.visit5:
        case R.id.visit6:
            UserInfoActivity.start(this, (String) v.getTag());
            break;
        // The menu is built once per task. The task is read from the tag only on first open, and
        // set_bg is shown only when the current user published the task. The window is dimmed to
        // alpha 0.3 until onDismiss restores it.
        case R.id.action_more:
            LogUtils.e("more");
            if(moreMenu == null){
                View moreView = View.inflate(this, R.layout.task_action_more, null);
                moreMenu = new LeadMask(moreView);
                moreMenu.setOnDismissListener(this);
                task = (TaskDetilBean) v.getTag();
                if(task!=null){
                    // 只有任务发布者可以设置背景图
                    moreView.findViewById(R.id.set_bg).setVisibility(task.getUser_id().equals(CommonUtils.getUserId())?View.VISIBLE:View.GONE);
                }
            }
            moreMenu.show(getWindow().getDecorView().findViewById(android.R.id.content));
            
            WindowManager.LayoutParams wlp = getWindow().getAttributes();
            wlp.alpha = 0.3f;
            getWindow().setAttributes(wlp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            
            break;
        case R.id.share:
            // The share menu opens over the content view, and the more menu is then dismissed.
            if(shareMenu == null){
                shareMenu = new LeadMask(View.inflate(this, R.layout.action_share, null));
                shareMenu.setOnDismissListener(this);
            }
            shareMenu.show(getWindow().getDecorView().findViewById(android.R.id.content));
            moreMenu.dismiss();
            
            break;
        // Closes both menus; shareMenu may not have been built yet.
        case R.id.cancel_action:
            moreMenu.dismiss();
            if(shareMenu != null){
                shareMenu.dismiss();
            }
            break;
        // share_wx and share_circle differ only in the second argument passed to
        // WXEntryActivity.share, 0 here and 1 below.
        case R.id.share_wx:
            WXEntryActivity.share(this, 0, task);
            shareMenu.dismiss();
            break;
            
        case R.id.share_circle:
            WXEntryActivity.share(this, 1,task);
            shareMenu.dismiss();
            break;
        case R.id.visit_more:
            TaskActorActivity.start(this, taskId, taskTitle);
            break;
        }
    }

    // 举报
    final void showReportDialog(){
        
        // Login is required: when CommonUtils.needLogin returns true, the activity finishes
        // instead of showing the dialog.
        if(CommonUtils.needLogin(this)){
            finish();
            return;
        }

        // The view and its radio buttons are built on the first call only; later calls reuse them
        // with the earlier selection.
        if(reportView == null){
            reportView = View.inflate(this, R.layout.alert_dialog2, null);
            reportInput = (EditText) reportView.findViewById(R.id.alert_edt);
            reportInput.setVisibility(View.GONE);
            reportInput.setHint("请输入举报理由");
            
            // Ids of the inflated buttons, stored at the same index as their
            // CommonUtils.reportReasons entry, so a checked id maps back to its reason index.
            final int[] reasonButtonIds = new int[CommonUtils.reportReasons.length];
                
            RadioGroup reasonGroup = (RadioGroup) reportView.findViewById(R.id.alert_rg);
            for (int i = 0; i < CommonUtils.reportReasons.length; i++) { // 初始化radio按钮
                RadioButton reasonButton = (RadioButton) View.inflate(this, R.layout.alert_dialog2_radiobutton, null);
                reasonButton.setText(CommonUtils.reportReasons[i]);
                reasonGroup.addView(reasonButton);
                reasonButtonIds[i] = reasonButton.getId();
                
            }
            
            reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) { 
                    Log.e("devlog",""+checkedId);
                    // Example: checking the fourth button matches reasonButtonIds[3], sets
                    // reportType to 3 and shows the text box; any other index hides it.
                    for (int i = 0; i < CommonUtils.reportReasons.length; i++) {
                        if(reasonButtonIds[i] == checkedId){
                            reportType = i; // 选中了哪一个
                            if(i==3){
                                Log.e("devlog"+i,"ddddddd");
                                reportInput.setVisibility(View.VISIBLE);
                            }
                            else{
                                reportInput.setVisibility(View.GONE);
                            }
                            break;
                        }
                    }
                }
            });
            

        }
        
        // A reused view still belongs to the previous dialog's window and must be detached before
        // setView, or adding it again throws.
        if(reportView.getParent()!=null){
            ((ViewGroup)reportView.getParent()).removeView(reportView);
        }
        
        new AlertDialog.Builder(this)
                .setView(reportView)
                .setPositiveButton("举报", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        
                        // The button press closes the dialog, so with no type chosen it is shown
                        // again, keeping the view's state.
                        if(reportType == -1){
                            Toast.makeText(getApplicationContext(), "请选择举报类型", Toast.LENGTH_SHORT).show();
                            showReportDialog();
                        }else{
                            submitReport(reportType, reportInput.getText().toString().trim());
                        }
                    }
                })
                .setNegativeButton("算了", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling also closes the more menu.
                        moreMenu.dismiss();
                    }
                }).show();
    }
    
    /**
     * Ignored while another report is in flight. Example: type 3 with text "spam ad" on task 55
     * sends "...&topic_id=55&type=3&content=spam%20ad", with Uri.encode escaping the free text.
     */
    private void submitReport(int type, String content){
        
        if(reportPending == false){
            if(CommonUtils.needLogin(this)){
                finish();
            }else{
                reportPending = true;
                String url = ApiConfig.BASE_URL +
                        "210&userid=" + CommonUtils.getUserId() +
                        "&topic_id=" + taskId +
                        "&type=" + type +
                        "&content=" + Uri.encode(content);
                
                HttpClient.get()
                        .tag(this)
                        .url(url)
                        .build()
                        .execute(new CommentCallback() {

                            @Override
                            public void onError(Request request, Exception e) {
                                // Both outcomes clear the flag and close the more menu; a response
                                // shows the server message whatever its code.
                                reportPending = false;
                                moreMenu.dismiss();
                                ToastUtil.show("举报失败");
                            }

                            @Override
                            public void onResponse(CommentBean comment) {
                                reportPending = false;
                                moreMenu.dismiss();
                                ToastUtil.show(comment.getMsg());
                            }
                        });
            }
        }
    }
    /**
     * Runs when either menu closes. Example: tapping share shows shareMenu, then dismisses
     * moreMenu; this call sees shareMenu still showing and keeps the dim, and only the last menu
     * to close restores alpha 1.
     */
    @Override
    public void onDismiss() {
        if(moreMenu.isShowing() || (shareMenu!=null && shareMenu.isShowing())){
            return;
        }
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.alpha = 1f;
        getWindow().setAttributes(wlp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.e("onNewIntent");
        setIntent(intent);
        handleIntent(intent);
        // The new task is read again from the views' tags, and the menu built for it.
        task = null;
        moreMenu = null;
        // Marks the header for rebuilding and reloads the fragment, which reads the new id through
        // getCurrentTaskId.
        detailFragment.markHeadPending();
        detailFragment.refreshData();
    }
    
    /**
     * Each time focus returns while TomoApp.isLeadTask() holds, a full-screen guide is shown over
     * a dimmed window. Taps step through guideImages by an index kept in the view's tag; past the
     * last image (with one image, on the first tap) the mask closes, alpha returns to 1 and the
     * lead key is dismissed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            if(TomoApp.isLeadTask()){
                final String[] guideImages = new String[]{"assets://lead/hint/taskhint.png"};
                
                View view = View.inflate(this, R.layout.activity_big_img, null);
                final LeadMask leadMask = new LeadMask(view);
                final PhotoView guideView = (PhotoView) view.findViewById(R.id.bigImage);
                ImageLoader.showImage(guideView, guideImages[0]);
                guideView.setTag(0);
                leadMask.showFullScreen(getWindow().getDecorView().findViewById(android.R.id.content));
                WindowManager.LayoutParams wlp = getWindow().getAttributes();
                wlp.alpha = 0.3f;
                getWindow().setAttributes(wlp);
                
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                
                guideView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        int i = (Integer) v.getTag();
                        i++;
                        if(i<guideImages.length){
                            ImageLoader.showImage((ImageView) v, guideImages[i]);
                            v.setTag(i);
                        }else{
                            leadMask.dismiss();
                            v.setTag(0);
                            
                            WindowManager.LayoutParams wlp = getWindow().getAttributes();
                            wlp.alpha = 1f;
                            getWindow().setAttributes(wlp);
                            
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            
                            TomoApp.dismissLead("com.dalrara.topic.Constants.lead_task");
                        }
                    }
                });
            }
        }
    }
}
