/*
 * Drives a form for publishing a task: it loads task types from the API into a dropdown, records
 * network location fixes, and checks the entered fields before posting them. onCreate wires the
 * views, the validator and the listeners, sends the type request and starts location updates; the
 * type response builds the popup list once. Submission runs done, then showTixingDialog for
 * confirmation, then a POST whose reply either opens PublishTopicDoneActivity or shows
 * showGo2MoneyInDialog. Shared fields such as lat, lng, awardtype, Y, M, D and the tag on
 * topic_type_hint are filled by listeners and read when the POST and its log line are built.
 */
package com.dalrara.topic.publish;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationModel;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.topic.application.TomoApp;
import com.dalrara.topic.avalidations.TopicDescValidation;
import com.dalrara.topic.avalidations.TopicMoneyValidation;
import com.dalrara.topic.avalidations.TopicNameValidation;
import com.dalrara.topic.avalidations.TopicPersonValidation;
import com.dalrara.topic.avalidations.TopicPwdValidation;
import com.dalrara.topic.enums.MoneyIn;
import com.dalrara.topic.mycenter.MoneyInActivity;
import com.dalrara.topic.user.LoginActivity;
import com.dalrara.topic.view.Zhezhao;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布任务
 */
public class PublishTopicActivity extends BaseActivity implements View.OnFocusChangeListener{

    TextView btn_save;
    ScrollView scrollView;
    EditText topic_name;//任务标题
    EditText topic_desc;//任务描述
    TextView topic_type_hint;
    EditText txt_money;
    EditText txt_person_num;
    EditText txt_pwd;
    TextView txt_enddate;

    Animation anim_in;
    Animation anim_out;

    CheckBox checkBox;


    /**
     * One map per task type with the keys id and name, filled in server order by the types
     * response. MyAdapter and the item click both index it by list position, so row order and map
     * order must stay the same.
     */
    List<Map<String,String>> datas_type;
    private ListView list;
    private MyAdapter adapter;

    /**
     * Evaluated when the instance is constructed, before onCreate runs, and sent as the appid
     * parameter of the publish POST.
     */
    String appid=getAppid();


    private FrameLayout activity_publish_topic_root;
    /**
     * Read once in onCreate; the value "0" makes done open LoginActivity instead of checking the
     * form.
     */
    String userid ;
    /**
     * Both stay 0 until the network provider delivers a fix; whatever they hold when publishing is
     * confirmed is posted as lat and lng.
     */
    double lat=0;
    double lng=0;

    /**
     * Trimmed description captured on Enter key-down in topic_desc and written back on key-up.
     * done declares a local of the same name, which does not touch this field.
     */
    String desc;

    JSONArray type_arr=null;

    /**
     * Created on the first click of topic_type_hint and reused afterwards, so its width is fixed
     * at the hint's width at that first click.
     */
    private PopupWindow pop;
    /**
     * 1 while topic_award_suiji is the checked radio button, 2 for any other choice; sent as
     * award_type and also passed to PublishTopicDoneActivity.
     */
    private int awardtype=1;
    private CheckBox topic_is_show;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_topic);

        userid =TomoUtil.getUserid(context);
        datas_type=new ArrayList<Map<String, String>>();
        activity_publish_topic_root= (FrameLayout) findViewById(R.id.activity_publish_topic_root);

        topic_type_hint= (TextView) findViewById(R.id.topic_type_hint);
        scrollView= (ScrollView) findViewById(R.id.scrollview);
        btn_save = (TextView) findViewById(R.id.btn_save);

        txt_money= (EditText) findViewById(R.id.topic_award);
        txt_money.setOnFocusChangeListener(this);

        topic_name= (EditText) findViewById(R.id.topic_name);
        topic_name.setOnFocusChangeListener(this);


        txt_person_num= (EditText) findViewById(R.id.topic_joinsnum);
        txt_person_num.setOnFocusChangeListener(this);
        txt_pwd= (EditText) findViewById(R.id.txt_pwd);




        topic_desc= (EditText) findViewById(R.id.topic_desc);

        txt_enddate= (TextView) findViewById(R.id.topic_endtime);

        topic_is_show= (CheckBox) findViewById(R.id.topic_is_show);

        TextView text=(TextView)findViewById(R.id.text);
        Drawable xj=getResources().getDrawable(R.mipmap.ic_shangjin);
        xj.setBounds(0, 0, DensityUtil.dip2px(16), DensityUtil.dip2px(16));
        text.setCompoundDrawables(xj,null,null,null);

        anim_in = AnimationUtils.loadAnimation(context,R.anim.playstyle_in);
        anim_out = AnimationUtils.loadAnimation(context, R.anim.playstyle_out);

        RadioGroup award_type = (RadioGroup) findViewById(R.id.topic_award_type);
        award_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId== R.id.topic_award_suiji){
                    awardtype=1;
                }else{
                    awardtype=2;
                }
            }
        });
        // The validator is built over btn_save and five fields, then has setEnabled(false)
        // applied; done calls validate only after its own checks pass.
        editTextValidator = new EditTextValidator(this).setButton(btn_save)
                .add(new ValidationModel(topic_name, new TopicNameValidation()))
                .add(new ValidationModel(topic_desc,new TopicDescValidation()))
                .add(new ValidationModel(txt_money,new TopicMoneyValidation()))
                .add(new ValidationModel(txt_person_num,new TopicPersonValidation()))
                .add(new ValidationModel(txt_pwd,new TopicPwdValidation()))
                .execute();
        editTextValidator.setEnabled(false);
        // The listener returns false, so the EditText still handles each key after it runs. On
        // Enter key-down the trimmed text is stored before the view reacts; on key-up the text is
        // reset to that stored value, which drops any line break the key added, the cursor is put
        // at the end and done runs. Enter therefore submits instead of breaking the line.
        topic_desc.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
                    desc = topic_desc.getText().toString().trim();
                }
                if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    //当用户点击完成时
                    topic_desc.setText(desc);

                    topic_desc.setSelection(desc.length());


                    done(v);
                }

                return false;
            }
        });
        checkIsFirst();

        // Task types come from API path "200" as a JSON array of objects, each with string fields
        // name and id.
        RequestQueue queue = TomoUtil.queue(this);
        String url =TomoUtil.host_api+"200";

        StringRequest stringRequest=new StringRequest(Request.Method.GET,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("volley", response);

                // A parse error ends the loop silently; types read before the error stay in
                // datas_type and the list below is still built from them.
                try {
                    type_arr = new JSONArray(response);
                    Log.d("my",""+type_arr.length());
                    for(int i=0;i<type_arr.length();i++){
                        Log.d("my",type_arr.get(i).toString());

                        JSONObject obj=type_arr.getJSONObject(i);
                        String name=obj.getString("name");
                        String id=obj.getString("id");

                        Map<String ,String > map=new HashMap<String, String>();
                        map.put("id",id);
                        map.put("name",name);

                        datas_type.add(map);



                    }


                } catch (Exception e) {
                }
                // The popup list and the click handler on topic_type_hint are set up only here and
                // only once. Until a response arrives, tapping the type field does nothing, and
                // after an error response it never does.
                if (list==null){
                    Log.d("my","初始化");
                    init_type();


                }
            }



        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context,"获取类型失败，请检查网络",Toast.LENGTH_SHORT).show();
                Log.d("volley", "err");
            }
        });


        queue.add(stringRequest);


        // Network fixes are asked for with zero minimum time and distance, so every update
        // overwrites lat and lng. Any exception, such as the SecurityException thrown when
        // location permission is missing, is swallowed and the coordinates stay 0.
        try{
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // The listener is assigned to the field while the argument is built, so onDestroy can
            // remove it.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                    lat =  location.getLatitude();
                    lng = location.getLongitude();

                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            });
        }catch (Exception e){

        }

    }

    /**
     * Year, 1-based month and day of the chosen end date. All three are 0 until a date is set, in
     * which case time_end is posted as "0-0-0".
     */
    int Y,M,D;
    DatePickerDialog dialog;
    /** Hears the network fixes while the screen lives; removed at onDestroy. */
    LocationListener locationListener;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the updates started in onCreate, so the listener stops writing into this finished
        // activity.
        if (locationListener != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
    }

    /**
     * Builds the dropdown for task types over datas_type and makes topic_type_hint open it; called
     * once, from the types response.
     */
    private void init_type() {

        list=new ListView(context);
        list.setDividerHeight(1);

        adapter=new MyAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Shows the name and stores the id string as the view's tag. done checks only the
                // text, and the POST sends the tag as is_type.
                topic_type_hint.setText(datas_type.get(position).get("name"));
                topic_type_hint.setTag(datas_type.get(position).get("id"));
                pop.dismiss();
            }
        });


        topic_type_hint.setClickable(true);
        topic_type_hint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the error background that done puts on the type field when no type is
                // chosen.
                topic_type_hint.setBackgroundResource(R.drawable.publish_edit_bg);
                Log.e("TAG",v.getId()+"    2131230727");
                if (pop==null){

                    pop = new PopupWindow(getApplicationContext());
                    pop.setWidth(topic_type_hint.getWidth());
                    pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);//高度为包裹内容
                    pop.setContentView(list);
                    pop.setOutsideTouchable(true);//点外部，关闭
                    pop.setFocusable(true);


                    pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape));

                }

                pop.showAsDropDown(topic_type_hint,0,0);


            }
        });


    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // done marks bad fields with publish_edit_bg_error; gaining focus restores the normal
        // background on topic_name, txt_money and txt_person_num, the fields this listener is
        // attached to.
        if(hasFocus){
            v.setBackgroundResource(R.drawable.publish_edit_bg);
        }
    }

    private void checkIsFirst() {


        // The guide counts as seen when the boolean under the key tag is true in the tomo_leaded
        // preferences. It is shown only while that is false and TomoApp still allows the hint.
        SharedPreferences preferences= getSharedPreferences("tomo_leaded",MODE_PRIVATE);
        boolean leaded=preferences.getBoolean(tag,false);




        if (!leaded && TomoApp.isFEWhShowHint()){

            // checkBox is looked up only on this path, and showSplash's click handler reads it.
            checkBox= (CheckBox) findViewById(R.id.checkbox);
            showSplash(preferences);
        }

    }

    private void showSplash(final SharedPreferences preferences) {
        final FrameLayout page_splash= (FrameLayout) findViewById(R.id.page_splash);
        ImageView page_splash_cancel= (ImageView) findViewById(R.id.page_splash_cancel);


        page_splash.setVisibility(View.VISIBLE);
        BitmapUtils bitmapUtils=new BitmapUtils(this);
        bitmapUtils.display(page_splash_cancel,"assets/wel/hintpublic.png");




        page_splash_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a ticked checkbox stores the flag, written at once by commit. Without it
                // nothing is saved, and whether the guide appears next time depends only on
                // TomoApp.isFEWhShowHint, which is set false below.
                if (checkBox.isChecked()){
                    SharedPreferences.Editor editor=preferences.edit();
                    editor.putBoolean(tag, true);
                    editor.commit();
                }
                page_splash.setVisibility(View.GONE);
                TomoApp.setFEWhShowHint(false);
            }
        });
    }

    private EditTextValidator editTextValidator;
    //完成
    public void done(View view) {
        //判空
        if("0".equals(userid)){
            //未登陆处理
            Intent intent = new Intent(context, LoginActivity.class);
            // A userid of "0" opens LoginActivity and finishes this screen, so the entered form is
            // discarded.
            startActivity(intent);
            finish();
        }else {
            String name=topic_name.getText().toString();
            String desc=topic_desc.getText().toString();
            // Checks run in order and stop at the first failure, which gets a toast and a red
            // background: name, then type, then reward and head count. The name is not trimmed, so
            // spaces alone pass here, unlike the type text.
            if ("".equals(name)){
                Toast.makeText(getApplicationContext(), "请填写任务名称", Toast.LENGTH_SHORT).show();
                topic_name.setBackgroundResource(R.drawable.publish_edit_bg_error);
            }else if(topic_type_hint.getText().toString().trim().isEmpty()) {
                Toast.makeText(getApplicationContext(), "请选择任务类型", Toast.LENGTH_SHORT).show();
                topic_type_hint.setBackgroundResource(R.drawable.publish_edit_bg_error);
            }else{

                // Both fields are raw text. After the one-empty case, the next branch passes when
                // both are empty, when either is not 1 to 18 digits, or when award is at least
                // person_num. 18 digits always fit in a long, and parseLong runs only after both
                // patterns match. Example: award 10 with person_num 3 passes because 10 >= 3;
                // award 2 with person_num 5 falls to the last else.
                String award=txt_money.getText().toString();
                String person_num=txt_person_num.getText().toString();
                // Exactly one of the two being empty is refused, and the toast names the empty
                // one.
                if (("".equals(award) && !"".equals(person_num)) || (!"".equals(award) && "".equals(person_num))){
                    if("".equals(award)) {
                        Toast.makeText(getApplicationContext(), "请填写金额", Toast.LENGTH_SHORT).show();
                        txt_money.setBackgroundResource(R.drawable.publish_edit_bg_error);
                    }else if ("".equals(person_num)){
                        Toast.makeText(getApplicationContext(), "请填写人数", Toast.LENGTH_SHORT).show();
                        txt_person_num.setBackgroundResource(R.drawable.publish_edit_bg_error);
                    }

                }else if("".equals(award) && "".equals(person_num) || !award.matches("\\d{1,18}") || !person_num.matches("\\d{1,18}")
                        || Long.parseLong(award)>=Long.parseLong(person_num)) {
                    // The validators run only after the manual checks above pass, and the
                    // confirmation dialog opens only if every registered field passes. A reward or
                    // head count that is no whole number is left to them to refuse.
                    if (editTextValidator.validate()) {
                        showTixingDialog();
                    }
                }else{
                    // Reached only when both are digit strings and award is below person_num, for
                    // example 2 against 5.
                    Toast.makeText(getApplicationContext(), "人数不得大于赏金额", Toast.LENGTH_SHORT).show();
                    txt_money.setBackgroundResource(R.drawable.publish_edit_bg_error);
                }
            }
        }
    }

    /**
     * Asks for confirmation with the task name in the text; only the positive button posts, and
     * the negative one just closes the dialog.
     */
    private void showTixingDialog() {
        SpannableStringBuilder ssb_ok=new SpannableStringBuilder("发布");
        // Span ranges 0..2 and 0..3 below match the label lengths, so each span covers the whole
        // label.
        ssb_ok.setSpan(new ForegroundColorSpan(Color.rgb(0xfd, 0xd1, 0x00)),0,2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb_ok.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)),0,2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder ssb_cancle=new SpannableStringBuilder("再改改");
        ssb_cancle.setSpan(new ForegroundColorSpan(Color.rgb(0x99, 0x99, 0x99)),0,3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb_cancle.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)),0,3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        View cnt_view = LayoutInflater.from(this).inflate(R.layout.alert_dialog,null);
        TextView cnt= (TextView) cnt_view.findViewById(R.id.alert_cnt);
        cnt.setText("是否发布任务："+topic_name.getText().toString());
        new AlertDialog.Builder(this)
                .setView(cnt_view)
                .setPositiveButton(ssb_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //显示遮罩
                        final Zhezhao zhezhao = new Zhezhao(getApplicationContext(), activity_publish_topic_root, "任务发表中...");
                        // The overlay is added to the root before posting; each outcome below
                        // removes it: onSuccess, onFailure, and an exception while building the
                        // request.
                        zhezhao.addZhezhao();
                        Log.d(tag,
                                new StringBuilder().append("lng:").append(lng).append("\nlat:").append(lat)
                                        .append("\nuserid:").append(userid)
                                        .append("\ntitle:").append(topic_name.getText().toString())
                                        .append("\ndesc:").append(topic_desc.getText().toString())
                                        .append("\ntype:").append(topic_type_hint.getTag())
                                        .append("\naward:").append(txt_money.getText().toString())
                                        .append("\nperson_num:").append(txt_person_num.getText().toString())
                                        .append("\naward_type:").append(awardtype)
                                        .append("\nstate_private:").append((topic_is_show.isChecked() ? "y" : "n"))
                                        .toString());
                        try {
                            AjaxParams params = new AjaxParams();
                            params.put("appid", appid);
                            params.put("userid", userid);
                            params.put("title", topic_name.getText().toString());
                            params.put("desc", topic_desc.getText().toString());
                            // The tag holds the id string set by the type list click; done has
                            // already required a type name, which only that click sets.
                            params.put("is_type", (String) topic_type_hint.getTag());
                            params.put("award", txt_money.getText().toString());
                            params.put("person_num", txt_person_num.getText().toString());
                            params.put("award_type", awardtype + "");
                            params.put("state_private", ((topic_is_show.isChecked()) ? "y" : "n"));
                            // Parts are joined without zero padding; a picked month of 3 is sent
                            // as "3", not "03".
                            params.put("time_end", Y+"-"+M+"-"+D);
                            params.put("pwd", txt_pwd.getText().toString());
                            params.put("lng", lng + "");
                            params.put("lat", lat + "");
                            FinalHttp fh = new FinalHttp();
                            // Posts the form to API path "205"; the reply decides whether the task
                            // screen or the recharge dialog follows.
                            fh.post(TomoUtil.host_api+"205", params, new AjaxCallBack() {
                                @Override
                                public void onLoading(long count, long current) {
                                }

                                @Override
                                public void onSuccess(Object o) {
                                    super.onSuccess(o);
                                    zhezhao.removeZhezhao();
                                    try {
                                        Log.d(tag,o
                                                        .toString() + o.toString().length() + "       wang"
                                        );
                                        // The reply must be a JSON object with string fields code
                                        // and msg. When code is "1", msg is passed on as
                                        // TomoUtil.intent_param_topicid for the new task.
                                        JSONObject obj = new JSONObject(o.toString());
                                        String code = obj.getString("code");
                                        String msg = obj.getString("msg");
                                        //code=1:任务发布成功
                                        if ("1".equals(code)) {
                                            Log.d(tag, msg + "sssssssss");
                                            Intent intent = new Intent(context, PublishTopicDoneActivity.class);
                                            intent.putExtra(TomoUtil.intent_param_topicid, msg);
                                            intent.putExtra("award_type", awardtype + "");
                                            intent.putExtra("TASK_NAME", topic_name.getText().toString());
                                            intent.putExtra("award", txt_money.getText().toString());
                                            intent.putExtra("authorname", TomoUtil.getLocalUserinfo(context).getNick());
                                            // The description as it was posted.
                                            intent.putExtra("DESC", topic_desc.getText().toString());
                                            startActivity(intent);
                                            // Finishing removes the filled form from the back
                                            // stack once the task is published.
                                            finish();



                                        } else {
                                            Log.d(tag, "code:" + code);
                                            zhezhao.removeZhezhao();
                                            // Any code other than "1" shows msg, whatever it says,
                                            // in the recharge dialog.
                                            showGo2MoneyInDialog(msg);
                                        }
                                        Log.d(tag, "msg:" + msg);
                                    } catch (Exception e) {
                                        Log.e(tag, "err:" + e.getMessage());
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(Throwable t, String strMsg) {
                                    super.onFailure(t, strMsg);
                                    zhezhao.removeZhezhao();
                                    // A toast appears only when there is a throwable or a
                                    // non-empty message; otherwise the failure is just logged.
                                    if (t == null && (strMsg == null || "".equals(strMsg))) {
                                        Log.d(tag, "err" + strMsg);
                                    } else {
                                        Toast.makeText(context, "发布失败", Toast.LENGTH_SHORT).show();
                                        Log.d(tag, "err:" + strMsg);
                                    }

                                }
                            });
                        } catch (final Exception e) {
                            Log.e(tag, "err:" + e.getMessage());
                            e.printStackTrace();
                            zhezhao.removeZhezhao();
                        }
                    }
                })
                .setNegativeButton(ssb_cancle,null)
                .show();
    }

    /**
     * Shows the server's text with a recharge button. This activity is not finished, so after
     * recharging the user comes back to the same form and can confirm again.
     */
    private void showGo2MoneyInDialog(String msg) {
        SpannableStringBuilder ssb_ok = new SpannableStringBuilder("去充值");
        ssb_ok.setSpan(new ForegroundColorSpan(Color.rgb(0xfd, 0xd1, 0x00)), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb_ok.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder ssb_cancle = new SpannableStringBuilder("以后");
        ssb_cancle.setSpan(new ForegroundColorSpan(Color.rgb(0x99, 0x99, 0x99)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb_cancle.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        View cnt_view = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
        TextView cnt = (TextView) cnt_view.findViewById(R.id.alert_cnt);
        cnt.setText(msg);
        new AlertDialog.Builder(this)
                .setView(cnt_view)
                .setPositiveButton(ssb_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Records MoneyIn.PUBLISH in TomoApp before MoneyInActivity starts.
                        TomoApp.setMoneyIn(MoneyIn.PUBLISH);
                        Intent intent = new Intent(PublishTopicActivity.this, MoneyInActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(ssb_cancle, null)
                .show();


    }
    //显示规则

    public void showRule(View view) {

        // Rule text comes from API path "999&type=1" as a JSON object with title and msg, handed
        // to the two-argument showRule. Network failures and parse errors show nothing.
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, TomoUtil.host_api+"999&type=1", new RequestCallBack<String>() {
            @Override

            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    showRule(jsonObject.getString("title"),jsonObject.getString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {

            }
        });

    }

    /**
     * Shows a titled dialog with one OK button and no action behind it.
     */
    private void showRule(String tit,String rule) {
        SpannableStringBuilder ssb = new SpannableStringBuilder("OK");
        ssb.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(18)),0,2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        View cnt_view = LayoutInflater.from(this).inflate(R.layout.alert_dialog,null);
        TextView cnt= (TextView) cnt_view.findViewById(R.id.alert_cnt);
        TextView title= (TextView) cnt_view.findViewById(R.id.alert_title);
        title.setVisibility(View.VISIBLE);
        // Each "@" in the server text becomes a line break; the pattern has no special regex
        // meaning, so "a@b" is shown as two lines.
        cnt.setText(rule.replaceAll("@","\n"));
        title.setText(tit);
        new AlertDialog.Builder(this)
                .setPositiveButton(ssb, null)
                .setView(cnt_view)
                .show();
    }
    Calendar calendar ;
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showDateDialog(View view) {
       // Taken at call time, so both the preset date and the lower limit are the current moment.
       calendar = Calendar.getInstance();

        dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker datePicker, int year, int month, int dayOfMonth) {
                // The picker's month is 0-based, so January arrives as 0 and is kept as 1; the
                // label below uses the same 1-based month.
                Y=year;
                M=month+1;
                D=dayOfMonth;
                txt_enddate.setText(year+"年"+(month+1)+"月"+dayOfMonth+"日");
            }
        },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
        DatePicker datePicker = dialog.getDatePicker();
        long data = System.currentTimeMillis();
        Log.e("data",""+calendar.getTimeInMillis());
        Log.e("data",""+data);
        // Days before today cannot be picked, while today stays selectable.
        datePicker.setMinDate(calendar.getTimeInMillis());
        Log.e("Tag", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.valueOf(data+525600000L)));
        dialog.show();
    }

    /**
     * Feeds the type dropdown straight from datas_type. getItemId returns 0 for every row, so the
     * item click works from the position only.
     */
    class MyAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return datas_type.size();
        }

        @Override
        public Object getItem(int position) {
            return datas_type.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated only when there is no recycled view; otherwise the holder
            // saved in the view's tag is reused, avoiding another findViewById.
            if(convertView==null){
                holder=new ViewHolder();
                convertView=View.inflate(getApplicationContext(), R.layout.topic_type_item,null);
                holder.content= (TextView) convertView.findViewById(R.id.content);
                convertView.setTag(holder);
            }else{
                holder= (ViewHolder) convertView.getTag();
            }

            // Each row shows only the type name; the id stays in datas_type for the click handler.
            holder.content.setText(datas_type.get(position).get("name"));
            return convertView;
        }

        /**
         * Per-row cache of child views, stored as the row view's tag.
         */
        class ViewHolder{

            TextView content;
            ImageView user;
            ImageView delete;


        }
    }
}
