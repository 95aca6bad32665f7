/*
 * Shows the installed app version, loads a version history from the server into an expandable
 * list, and offers an update check. onCreate prepares the list and title, reads the installed
 * versionName, then calls loadVersionList, whose VersionCallback turns each history entry into
 * rows and sets the adapter. checkUp requests update info, and UpCallback compares the returned
 * version with currentVersion: it either reports the app is current or opens a dialog whose
 * positive button starts UpDataVersionService with the download URL. Both requests share the
 * progressDialog field, which each callback dismisses on success or error.
 */
package com.dalrara.topic.activity.myCenter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.dalrara.topic.R;
import com.dalrara.topic.activity.BaseActivity;
import com.dalrara.topic.adapter.VersionExpandableAdapter;
import com.dalrara.topic.config.ApiConfig;
import com.dalrara.topic.bean.VersionBean;
import com.dalrara.topic.service.UpDataVersionService;
import com.dalrara.topic.utils.CommonUtils;
import com.dalrara.topic.utils.DensityUtils;
import com.dalrara.topic.utils.HttpClient;
import com.dalrara.topic.utils.ToastUtil;
import com.dalrara.topic.utils.callback.JsonCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UpVersionActivity extends BaseActivity {

    /**
     * Replaced by each request before it is sent, so a callback dismisses whichever dialog the
     * latest request opened.
     */
    private ProgressDialog progressDialog;
    private TextView currentVersionView;
    /**
     * Starts empty so the comparison in UpCallback still has a string to call equals on if
     * showCurrentVersion's package lookup throws.
     */
    private String currentVersion="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_up_version);
        versionList=(ExpandableListView)findViewById(R.id.version_info);
        View view=View.inflate(this, R.layout.up_version_head_icon, null);
        // Passing false keeps the header from being selectable; it is added here, before
        // VersionCallback sets any adapter.
        versionList.addHeaderView(view, null, false);
        // Width in pixels, used to put the group indicator in the last 50 pixels of the row, e.g.
        // width 1080 gives bounds 1030 to 1080.
        int width=getWindowManager().getDefaultDisplay().getWidth();
        // setIndicatorBoundsRelative only exists from API 18, so older devices keep the default
        // indicator position.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2){
            versionList.setIndicatorBoundsRelative(width-50, width);
}
        // Must be found before showCurrentVersion, which writes into this view.
        currentVersionView=(TextView) findViewById(R.id.title);
        showCurrentVersion();
        loadVersionList();
    }

    private class VersionCallback extends JsonCallback<VersionBean> {

        @Override
        public VersionBean parseNetworkResponse(Response response) throws IOException {
            // Reads the whole response body as one string and maps it onto VersionBean by field
            // name.
            return new Gson().fromJson(response.body().string(), VersionBean.class);
        }

        @Override
        public void onError(Request request, Exception e) {
            // Only closes the dialog; the list stays empty and no message is shown.
            progressDialog.dismiss();
        }

        @Override
        public void onResponse(VersionBean bean) {
            progressDialog.dismiss();
            if (bean == null) {
                return;
            }else{
                // Each entry becomes one row list: title at index 0, create time at index 1, then
                // its content split at "@", e.g. content "Fix A@Add B" gives [title, time, "Fix
                // A", "Add B"].
                List<VersionBean.ListEntity> list = bean.getList();
                for (VersionBean.ListEntity entity : list) {
                    List<String> contents = new ArrayList<String>();
                    contents.add(entity.getTitle());
                    contents.add(entity.getCreate_time());
                    appendContentLines(contents, entity.getContent());
                    versionItems.add(contents);
                }
                // The adapter is built over the rows gathered above and is set once per response.
                versionList.setAdapter(new VersionExpandableAdapter(versionItems,UpVersionActivity.this));
            }
        }
    }

    /**
     * Recreated in loadVersionList before each request, so rows from an earlier load are not kept.
     */
    private List<List<String>> versionItems;// 版本信息数据
    private ExpandableListView versionList;

    private void loadVersionList() {
        progressDialog = ProgressDialog.show(this, null, "正在加载中...");
        versionItems = new ArrayList<>();
        String requestURL = ApiConfig.BASE_URL + 997;
        HttpClient.get().tag(this).url(requestURL).build().execute(new VersionCallback());
    }

    public void showMessageDialog( String message) {
        // The two spans below cover index 0 to 2, which is exactly the two characters of "OK".
        SpannableStringBuilder sb = new SpannableStringBuilder("OK");
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#434a54"));
        sb.setSpan(foregroundColorSpan, 0, 2, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The 18 dp button text size is converted to pixels for AbsoluteSizeSpan.
        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(DensityUtils.dpToPx(18));
        sb.setSpan(absoluteSizeSpan, 0, 2, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.alert_dialog, null);
        TextView messageView = (TextView) view.findViewById(R.id.alert_cnt);
        messageView.setText(message);
        // A null listener on the positive button means it just closes the dialog.
        new AlertDialog.Builder(this).setPositiveButton(sb, null).setView(view).show();
    }

    /**
     * Gson fills this from the update-check reply by field name: retcode and a nested data object
     * with content, filesize, url and version.
     */
    public static class UpInfoBean {

        private DataEntity data;
        private String retcode;

        public class DataEntity {

            private String content;
            private String filesize;
            private String url;
            private String version;

            public  String getContent() {
                return content;
            }

            public String getFilesize() {
                return filesize;
            }

            public String getUrl() {
                return url;
            }

            public String getVersion() {
                return version;
            }

            public void setContent(String content) {
                this.content = content;
            }

            public void setFilesize(String filesize) {
                this.filesize = filesize;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public void setVersion(String version) {
                this.version = version;
            }
        }

        public DataEntity getData() {
            return data;
        }

        public String getRetcode() {
            return retcode;
        }

        public void setData(DataEntity data) {
            this.data = data;
        }

        public void setRetcode(String retcode) {
            this.retcode = retcode;
        }
    }

    public void checkUp(View v) {
      progressDialog = ProgressDialog.show(this, null, "正在检查更新...");
        HttpClient.get().url(ApiConfig.BASE_URL + 1000).build().execute(new UpCallback());
    }

    @Override
    public void onClick(View v) {
        // Finishes the activity whichever view was clicked.
        finish();
    }

    private class UpCallback extends JsonCallback<UpInfoBean> {

        @Override
        public UpInfoBean parseNetworkResponse(Response response) throws IOException {
            return new Gson().fromJson(response.body().string(), UpInfoBean.class);
        }

        @Override
        public void onError(Request request, Exception e) {
            progressDialog.dismiss();
            ToastUtil.show("获取更新信息失败，重重新尝试");
        }

        @Override
        public void onResponse(UpInfoBean bean) {
            progressDialog.dismiss();
           // Only the exact string "200" counts as success; any other retcode, or an empty reply
           // (no bean), shows the failure message.
           if(bean != null && "200".equals(bean.getRetcode())){
               // Compared as plain strings, so any difference, such as "1.2" against "1.2.0",
               // leads to the update dialog rather than the up-to-date message.
               String version = bean.getData().getVersion();
               if(currentVersion.equals(version)){
                   showMessageDialog("您已经最新版本了");
               }else{
                   showUpdateDialog(bean.getData());
               }
           }else{
               showMessageDialog( "获取更新信息失败，重重新尝试");
           }
        }
    }
    /**
     * entity is final so the button listener can read its URL after this method returns.
     */
    private void showUpdateDialog(final UpInfoBean.DataEntity entity) {
        List<String> contents = new ArrayList<String>();
        // The release notes are split at "@" and then shown as a numbered list.
        appendContentLines(contents, entity.getContent());
        new AlertDialog.Builder(this)
                .setTitle("有新的版本")
                .setMessage(buildNumberedText(contents))
                .setPositiveButton("下载更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpDataVersionService.startUpdate(UpVersionActivity.this, entity.getUrl());
                    }
                }).setNegativeButton("暂不更新", null).show();

    }

    /**
     * 给每行字符串加上序号
     */
    public static String buildNumberedText(List<String> lines) {
        // Numbering starts at 1 and every line, the last included, ends with a newline, e.g.
        // ["A","B"] gives "1.A\n2.B\n"; an empty list gives an empty string.
        StringBuilder contentSb = new StringBuilder();
        int i = 1;
        for (String line : lines) {
            contentSb.append(i).append(".").append(line).append("\n");
            i++;
        }
        return contentSb.toString();
    }

    /**
     * 按 "@" 拆分内容，逐段加入列表
     */
    public static void appendContentLines(List<String> lines,String text) {
        // Stops the recursion when CommonUtils.isEmpty reports the remaining text as empty.
        if (CommonUtils.isEmpty(text)){
            return;
        }
        // Takes the part before the first "@" and recurses on the rest, one call per "@": "a@b@c"
        // adds "a", "b", "c", and "a@@b" adds "a", an empty segment, then "b".
        if(text.contains("@")) {
            lines.add(text.substring(0,text.indexOf("@")));
            appendContentLines(lines,text.substring(text.indexOf("@")+1));
        }else{
            lines.add(text);
        }
    }

    /**
     * 展示版本
     */
    private void showCurrentVersion() {
        PackageManager pm =getPackageManager();
        try {
            // Looks up this app's own package with no extra flags to read its versionName.
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            // versionName is the value that UpCallback compares with the server's version string.
            currentVersion = info.versionName;
            currentVersionView.setText("当前版本："+currentVersion);
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only logged, leaving currentVersion empty and the title as the layout
            // set it.
            e.printStackTrace();
        }
    }
}
