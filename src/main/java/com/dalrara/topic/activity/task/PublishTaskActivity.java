/*
 * Collects a new task's title, description, award, participant count, type and end date, checks
 * them, and posts them to the server. onCreate finds the views, attaches the EditTextValidator and
 * starts fetching the task-type list, which fills a dropdown PopupWindow. The chosen type id and
 * end date are kept as view tags on taskTypeView and endTimeView, and publishTask reads them back
 * from there. Publishing runs done, then a confirm dialog, then publishTask. A server code of "1"
 * opens PublishTaskDoneActivity with the Task and closes this screen, while any other code offers
 * a jump to the top-up screen.
 */
package com.dalrara.topic.activity.task;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationModel;
import com.lidroid.xutils.util.LogUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.dalrara.topic.R;
import com.dalrara.topic.activity.BaseActivity;
import com.dalrara.topic.activity.myCenter.MoneyInActivity;
import com.dalrara.topic.bean.CommentBean;
import com.dalrara.topic.bean.Task;
import com.dalrara.topic.bean.TaskTypeBean;
import com.dalrara.topic.config.ApiConfig;
import com.dalrara.topic.enums.MoneyIn;
import com.dalrara.topic.fragment.listIm.FragmentWDTaskList;
import com.dalrara.topic.utils.CommonUtils;
import com.dalrara.topic.utils.DensityUtils;
import com.dalrara.topic.utils.HttpClient;
import com.dalrara.topic.utils.ToastUtil;
import com.dalrara.topic.utils.callback.CommentCallback;
import com.dalrara.topic.utils.callback.JsonCallback;
import com.dalrara.topic.avalidations.TopicMoneyValidation;
import com.dalrara.topic.avalidations.TopicDescValidation;
import com.dalrara.topic.avalidations.TopicPersonValidation;
import com.dalrara.topic.avalidations.TopicNameValidation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * @Description: 发布任务
 */
public class PublishTaskActivity extends BaseActivity implements View.OnFocusChangeListener {
    /**
     * These four inputs are checked by formValidator; award and participant count also go through
     * the cross-check in done.
     */
    private EditText titleInput, descInput, awardInput, joinsNumInput;
    /**
     * Display fields whose tags carry values sent to the server: the type id and the end date in
     * year-month-day form.
     */
    TextView taskTypeView, endTimeView;
    private TextView awardRuleView;
    private CheckBox isShowCheck;
    private Button publishButton;
    /**
     * Built once, on the first successful type fetch, and reused after that; showTypePicker can
     * only show it once it exists.
     */
    PopupWindow typePopup;
    ListView typeList;
    /**
     * Built in initForm; done calls validate on it before any other check.
     */
    private EditTextValidator formValidator;
    private LinearLayout awardLayout;
    private ImageView awardShowIcon;
    /**
     * Checked sends award_type "1" in the request, unchecked sends "2".
     */
    private RadioButton awardRandomRadio;


    /**
     * Takes no extras, so the screen always opens on an empty form.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, PublishTaskActivity.class));
    }

    /**
     * Called from onCreate, and again from showTypePicker while the popup is still null. On
     * success it rebinds the list adapter and builds the popup if it does not exist yet; on
     * failure it only logs and shows a toast.
     */
    private void loadTaskTypes() {
        final String url = ApiConfig.API_URL + "200";
        HttpClient.get()
                .tag(this)
                .url(url)
                .build()
                .execute(new JsonCallback<List<TaskTypeBean>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        e.printStackTrace();
                        ToastUtil.show("获取任务类型失败");
                    }

                    @Override
                    public void onResponse(final List<TaskTypeBean> taskTypes) {
                        // The ListView and its click listener are created only once; later
                        // responses only swap the adapter.
                        if (typeList == null) {
                            typeList = new ListView(PublishTaskActivity.this);
                            typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Picking a row shows the name and keeps the type id in the
                                    // view tag, which publishTask sends as is_type.
                                    taskTypeView.setText(taskTypes.get(position).getName());
                                    taskTypeView.setTag(taskTypes.get(position).getId());
                                    typePopup.dismiss();
                                }
                            });
                        }
                        // A new adapter over the list just received, so the rows show the latest
                        // fetch.
                        typeList.setAdapter(new BaseAdapter() {
                            @Override
                            public int getCount() {
                                return taskTypes.size();
                            }

                            @Override
                            public Object getItem(int position) {
                                return taskTypes.get(position);
                            }

                            @Override
                            public long getItemId(int position) {
                                return position;
                            }

                            @Override
                            public View getView(int position, View view, ViewGroup parent) {
                                // Reuses the recycled row view when the ListView passes one in,
                                // inflating only when it is null.
                                if (view == null) {
                                    view = View.inflate(PublishTaskActivity.this, R.layout.topic_type_item, null);
                                }
                                ((TextView) view.findViewById(R.id.content)).setText(taskTypes.get(position).getName());
                                return view;
                            }
                        });

                        // Created lazily; its width is copied from taskTypeView so the dropdown
                        // lines up under the field.
                        if (typePopup == null) {
                            typePopup = new PopupWindow(getApplicationContext());
                            typePopup.setWidth(taskTypeView.getWidth());
                            typePopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                            typePopup.setContentView(typeList);
                            typePopup.setOutsideTouchable(true);
                            // Focusable and outside-touchable so the popup takes input and can be
                            // closed by touching outside it.
                            typePopup.setFocusable(true);
                            typePopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape));
                        }
                    }

                    @Override
                    public List<TaskTypeBean> parseNetworkResponse(Response response) throws IOException, JSONException {
                        List<TaskTypeBean> taskTypes = new ArrayList<>();
                        JSONArray jsonArray = new JSONArray(response.body().string());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            TaskTypeBean bean = new TaskTypeBean();
                            bean.setId(jsonObject.getString("id"));
                            bean.setImg(jsonObject.getString("img"));
                            bean.setName(jsonObject.getString("name"));
                            taskTypes.add(bean);
                        }
                        return taskTypes;
                    }
                });
    }

    private void initForm() {
        // Binds each input to its rule object and to publishButton; the rules themselves live in
        // the Topic*Validation classes.
        formValidator = new EditTextValidator(this)
                .setButton(publishButton)
                .add(new ValidationModel(titleInput, new TopicNameValidation()))
                .add(new ValidationModel(descInput, new TopicDescValidation()))
                .add(new ValidationModel(awardInput, new TopicMoneyValidation()))
                .add(new ValidationModel(joinsNumInput, new TopicPersonValidation()))
                .execute();
        formValidator.setEnabled(false);
    }

    private void initViews() {
        titleInput = (EditText) findViewById(R.id.task_title);
        descInput = (EditText) findViewById(R.id.task_desc);
        awardInput = (EditText) findViewById(R.id.task_award);
        joinsNumInput = (EditText) findViewById(R.id.task_joinsnum);
        // The focus listener clears the error background that done may have put on a field.
        titleInput.setOnFocusChangeListener(this);
        awardInput.setOnFocusChangeListener(this);
        awardInput.setOnFocusChangeListener(this);

        isShowCheck = (CheckBox) findViewById(R.id.task_is_show);
        taskTypeView = (TextView) findViewById(R.id.task_type);
        // These views send clicks to this activity's onClick, which dispatches on view id.
        taskTypeView.setOnClickListener(this);
        endTimeView = (TextView) findViewById(R.id.task_endtime);
        endTimeView.setOnClickListener(this);
        awardRuleView = (TextView) findViewById(R.id.award_rule);
        awardRuleView.setOnClickListener(this);

        publishButton = (Button) findViewById(R.id.task_publish);
        awardRandomRadio = (RadioButton) findViewById(R.id.task_award_suiji);

        awardLayout = (LinearLayout) findViewById(R.id.award_root);
        awardShowIcon = (ImageView) findViewById(R.id.set_award_show);
        TextView awardText = (TextView) findViewById(R.id.set_award);
        // The icon is given 15dp square bounds because setCompoundDrawables, unlike the
        // WithIntrinsicBounds variant, draws nothing without bounds.
        Drawable drawable = getResources().getDrawable(R.mipmap.task_shangjin);
        drawable.setBounds(0, 0, DensityUtils.dp2px(15.0F), DensityUtils.dp2px(15.0F));
        awardText.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * 加载奖励规则
     */
    private void loadAwardRule() {
        // Fetches the rule text again on each tap, with no caching.
        String url = ApiConfig.API_URL + "999&type=1";
        HttpClient.get()
                .url(url)
                .build()
                .execute(new CommentCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        ToastUtil.show("获取充值规则失败");
                    }

                    @Override
                    public void onResponse(CommentBean response) {
                        View view = LayoutInflater.from(PublishTaskActivity.this).inflate(R.layout.alert_dialog,null);
                        TextView content = (TextView) view.findViewById(R.id.alert_cnt);
                        TextView title = (TextView) view.findViewById(R.id.alert_title);
                        title.setVisibility(View.VISIBLE);
                        // The server text uses '@' as a line separator, so it is swapped for
                        // newlines before display: "a@b" shows as two lines.
                        content.setText(response.getMsg().replaceAll("@","\n"));
                        title.setText(response.getTitle());
                        new AlertDialog.Builder(PublishTaskActivity.this)
                                .setPositiveButton("OK",null)
                                .setView(view)
                                .show();
                    }
                });
    }

    private void showTypePicker() {
        // Clears any error background that done may have set on the type field.
        taskTypeView.setBackgroundResource(R.drawable.publish_edit_bg);
        // If the first fetch failed or has not returned yet, a tap retries the fetch instead of
        // showing anything; the popup appears on a later tap once it has been built.
        if (typePopup == null) {
            loadTaskTypes();
        } else {
            typePopup.showAsDropDown(taskTypeView);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showDatePicker() {
        // Holds the current moment; it seeds the dialog's start date and sets the earliest
        // selectable date.
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog dateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based, hence the +1: month index 2 is shown and sent
                // as 3. The tag is the unpadded y-m-d form sent as time_end, so day 5 gives "-5",
                // not "-05".
                endTimeView.setText(year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日");
                endTimeView.setTag(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE));
        // The earliest selectable day is today, so an end date in the past cannot be picked.
        dateDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        dateDialog.show();
    }

    /**
     * Runs only from done's confirmation dialog. It builds a Task from the form so the same object
     * can be handed to PublishTaskDoneActivity; the participant count and privacy flag go only
     * into the request.
     */
    final void publishTask() {
        showProgress("正在发布中...");
        String url = ApiConfig.API_URL + "205";
        final String joinNum = joinsNumInput.getText().toString();
        // Checked sends "y" as state_private, unchecked sends "n".
        final String privateState = isShowCheck.isChecked() ? "y" : "n";
        final Task task = new Task();
        task.setTitle(titleInput.getText().toString());
        task.setDescription(descInput.getText().toString());
        // These tags are set by the popup click and by onDateSet; a field never picked leaves its
        // tag null.
        task.setIs_type((String) taskTypeView.getTag());
        task.setAward(awardInput.getText().toString());
        task.setAward_type(awardRandomRadio.isChecked() ? "1" : "2");
        task.setTime_end((String) endTimeView.getTag());

        HttpClient.post()
                .url(url)
                .addParams("userid", CommonUtils.getUserId())
                .addParams("title", task.getTitle())
                .addParams("desc", task.getDescription())
                .addParams("is_type", task.getIs_type())
                .addParams("award", task.getAward())
                .addParams("person_num", joinNum)
                .addParams("award_type", task.getAward_type())
                .addParams("state_private", privateState)
                .addParams("time_end", task.getTime_end())
                .build()
                .execute(new CommentCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // Progress must be dismissed on both paths, since showProgress was called
                        // before the request.
                        dismissProgress();
                        ToastUtil.show("发布失败");
                    }

                    @Override
                    public void onResponse(CommentBean response) {
                        dismissProgress();
                        LogUtils.e(response.toString());
                        // Code "1" means success, and msg then carries the new task id; every
                        // other code gets the top-up prompt, whatever its cause.
                        if ("1".equals(response.getCode())) {
                            task.setId(response.getMsg());
                            FragmentWDTaskList.setNeedRefreshFans();
                            PublishTaskDoneActivity.start(PublishTaskActivity.this, task);
                            // Finishing takes the form off the back stack, so leaving the done
                            // screen does not return to a filled-in form.
                            PublishTaskActivity.this.finish();
                        } else {
                            View view = LayoutInflater.from(PublishTaskActivity.this).inflate(R.layout.alert_dialog,null);
                            TextView content = (TextView) view.findViewById(R.id.alert_cnt);
                            content.setText("您的余额不足了，是否前往充值？");

                            new AlertDialog.Builder(PublishTaskActivity.this)
                                    .setView(view)
                                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens top-up with MoneyIn.PUBLISH; this form stays
                                            // open, so the user can come back and publish again.
                                            MoneyInActivity.start(PublishTaskActivity.this, MoneyIn.PUBLISH);
                                        }
                                    })
                                    .setNegativeButton("否", null)
                                    .show();
                        }
                    }
                });
    }

    /**
     * Checks run in this order: an empty title gets the error background, then formValidator runs,
     * then the task type is checked, then the award and participant count. Only when all pass does
     * a confirm dialog lead to publishTask.
     */
    public void done(View view) {
        // An empty title is marked before the validator runs, so the field is highlighted whatever
        // the validator does.
        if ("".equals(titleInput.getText().toString())) {
            titleInput.setBackgroundResource(R.drawable.publish_edit_bg_error);
        }
        if (formValidator.validate()) {//验证基本信息
            if (taskTypeView.getText().toString().trim().isEmpty()) {
                ToastUtil.show("请选择任务类型");
                taskTypeView.setBackgroundResource(R.drawable.publish_edit_bg_error);
            } else {
                String award = awardInput.getText().toString();
                String joinNum = joinsNumInput.getText().toString();
                // && binds tighter than ||, so this passes when both fields are filled or both are
                // empty; one filled and one empty falls to the branches below.
                if (!"".equals(award) && !"".equals(joinNum)||"".equals(award) && "".equals(joinNum)) {//验证金额和人数是否存在
                    // Because of short-circuiting, parseInt runs only when both fields are
                    // non-empty. Both empty, or award >= count, passes: award 10 with count 3 goes
                    // on to the confirm dialog, while award 2 with count 5 shows the toast.
                    if ("".equals(award)&&"".equals(joinNum)||Integer.parseInt(award) >= Integer.parseInt(joinNum)) {//验证金额是否大于人数
                        View alertView = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
                        TextView content = (TextView) alertView.findViewById(R.id.alert_cnt);
                        content.setText("是否发布任务：" + titleInput.getText().toString());

                        new AlertDialog.Builder(this)
                                .setView(alertView)
                                .setPositiveButton("发布", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        publishTask();
                                    }
                                })
                                .setNegativeButton("再改改", null)
                                .show();
                    } else {
                        // The message says the participant count may not exceed the award amount.
                        Toast.makeText(getApplicationContext(), "人数不得大于赏金额", Toast.LENGTH_SHORT).show();
                        joinsNumInput.setBackgroundResource(R.drawable.publish_edit_bg_error);
                    }
                } else if ("".equals(award)) {
                    Toast.makeText(getApplicationContext(), "请填写金额", Toast.LENGTH_SHORT).show();
                    awardInput.setBackgroundResource(R.drawable.publish_edit_bg_error);
                } else if ("".equals(joinNum)) {
                    Toast.makeText(getApplicationContext(), "请填写人数", Toast.LENGTH_SHORT).show();
                    joinsNumInput.setBackgroundResource(R.drawable.publish_edit_bg_error);
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Handles clicks from the views registered in initViews, plus go_back and is_award.
        switch (v.getId()) {
            case R.id.go_back:
                finish();
                break;
            case R.id.task_type://选择任务类型
                showTypePicker();
                break;
            case R.id.task_endtime:
                showDatePicker();
                break;
            case R.id.is_award:
                // Toggles the award section and flips the arrow icon to match its state.
                if (awardLayout.getVisibility() == View.VISIBLE) {
                    awardLayout.setVisibility(View.GONE);
                    awardShowIcon.setImageResource(R.mipmap.icon_down);
                } else {
                    awardLayout.setVisibility(View.VISIBLE);
                    awardShowIcon.setImageResource(R.mipmap.icon_up);
                }
                break;
            case R.id.award_rule:
                loadAwardRule();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_task);
        // Order matters: initForm needs the inputs and publishButton found by initViews, and the
        // popup built after loadTaskTypes reads taskTypeView's width.
        initViews();
        initForm();
        loadTaskTypes();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus resets the background; losing focus leaves it as it is.
        if (hasFocus) {
            v.setBackgroundResource(R.drawable.publish_edit_bg);
        }
    }
}
