/*
 * Settings menu whose click handler opens one of four settings screens, closes on back, or asks to
 * log out. logout builds a confirm dialog from the alert_dialog layout with two styled button
 * labels. Confirming calls TomoApp.logout and opens MainActivity; declining only closes the
 * dialog. This screen does not finish after logout, so it stays on the back stack under
 * MainActivity.
 */
package com.dalrara.topic.activity11;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalrara.topic.R;
import com.dalrara.topic.activity11.activiytSetting.AboutTomoActivity;
import com.dalrara.topic.activity11.activiytSetting.UpVersionActivity;
import com.dalrara.topic.activity11.activiytSetting.ViewsActivity;
import com.dalrara.topic.aplication.TomoApp;
import com.dalrara.topic.mycenter.MySettingActivity;
import com.dalrara.topic.publish.MainActivity;
import com.dalrara.util.DensityUtil;

public class SettingsActivity extends Activity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.set_gr:
                startActivity(new Intent(this, MySettingActivity.class));
                break;
            case R.id.set_version:
                startActivity(new Intent(this, UpVersionActivity.class));
                break;
            case R.id.set_yj:
                startActivity(new Intent(this, ViewsActivity.class));
                break;
            case R.id.set_tomo:
                startActivity(new Intent(this, AboutTomoActivity.class));
                break;
            case R.id.set_logout:
                logout();
                break;
        }
    }
    public void logout(){
        // Each button label is a one-character SpannableStringBuilder, and every span covers index
        // 0 to 1, the whole label, so a longer label needs new span ends.
        SpannableStringBuilder yes = new SpannableStringBuilder("是");
        // The positive label is drawn in rgb(153,153,153) and the negative one in rgb(253,209,0),
        // both at 18dp converted to pixels by DensityUtil.
        yes.setSpan(new ForegroundColorSpan(Color.rgb(153,153,153)),0,1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        yes.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)),0,1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder no = new SpannableStringBuilder("否");
        no.setSpan(new ForegroundColorSpan(Color.rgb(253,209,0)),0,1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        no.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)),0,1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Inflated with no parent and handed to setView; only the alert_cnt text is set here.
        View cnt_view = LayoutInflater.from(this).inflate(R.layout.alert_dialog,null);
        TextView cnt = (TextView) cnt_view.findViewById(R.id.alert_cnt);
        cnt.setText("是否退出登录？");
        new AlertDialog.Builder(this).setPositiveButton(yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Every key in the shared_key preferences file is removed, not only the login
                // fields, and the app's cached user is dropped with them (a target below API 30
                // tells no preference listener of a clear()).
                TomoApp.logout();
                // Started without intent flags, so the existing stack, including this screen,
                // stays beneath it.
                Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                SettingsActivity.this.startActivity(intent);
            }
        }).setNegativeButton(no, null).setView(cnt_view).show();
    }
}
