/*
 * Runs the last registration step with the mobile and password passed in as extras. On creation it
 * fetches a province and city list into two linked spinners, where choosing a province refills the
 * city spinner. A head image is picked with changeHeadimg, cropped by the system crop screen
 * through cropImage, and written to a file whose path doreg later uploads. doreg posts the
 * nickname, gender, place, mobile and password as a form. On success it shows an alert and, a
 * second later, opens loginScreen and closes this screen.
 */
package com.dalrara.topic.activity.logOrRegister;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.util.LogUtils;
import com.squareup.okhttp.Request;
import com.dalrara.topic.R;
import com.dalrara.topic.activity.BaseActivity;
import com.dalrara.topic.config.ApiConfig;
import com.dalrara.topic.utils.AlertUtils;
import com.dalrara.topic.utils.CommonUtils;
import com.dalrara.topic.utils.HttpClient;
import com.dalrara.topic.utils.ToastUtil;
import com.dalrara.topic.utils.builder.PostFormBuilder;
import com.dalrara.topic.utils.callback.StringCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Register3Activity extends BaseActivity {
    /**
     * Parallel lists: cities.get(i) holds the city names of provinces.get(i). Both stay null until
     * loadCityList gets a reply.
     */
    List<String> provinces;
    List<List<String>> cities;
    Spinner provinceSpinner;
    private Spinner citySpinner;
    /** The login screen a registered user goes on to. */
    protected Class<?> loginScreen = LoginActivity.class;
    private String mobile;
    private String pwd;
    /**
     * Read by doreg instead of the spinners, and only when the loc_area view is visible.
     */
    private String province;
    private String city;
    /**
     * Set only after a crop returns a bitmap; while it is null or empty, doreg sends the form
     * without an image file.
     */
    private String headImgPath;
    private Uri imageUri;
    private ImageView headImgView;
    private TextView addressView;
    /**
     * Expects a reply such as {"citylist":[{"p":"A","c":[{"n":"B"},{"n":"C"}]}]}, which gives
     * provinces [A] and cities [[B, C]]. A failed request does nothing, leaving both spinners
     * empty.
     */
    private void loadCityList() {
        final String url = ApiConfig.baseUrl + "900";
        HttpClient.get().url(url).build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
            }
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONArray items  = json.getJSONArray("citylist");
                    // Both lists are rebuilt from scratch, so a second reply replaces the first
                    // rather than adding to it.
                    provinces = new ArrayList<String>();
                    cities = new ArrayList();
                    for (int i = 0; i < items.length(); i++) {
                        provinces.add(items.getJSONObject(i).getString("p"));
                        JSONArray cityItems = items.getJSONObject(i).getJSONArray("c");
                        List<String> cityList = new ArrayList<String>();
                        for (int j = 0; j < cityItems.length(); j++) {
                            cityList.add(cityItems.getJSONObject(j).getString("n"));
                        }
                        cities.add(cityList);
                    }
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(Register3Activity.this,
                            android.R.layout.simple_spinner_item, provinces);
                    arrayAdapter.setDropDownViewResource(
                            android.R.layout.simple_spinner_dropdown_item);
                    provinceSpinner.setAdapter(arrayAdapter);
                    // The listener is only set once the lists exist, so updateCityList is never
                    // called while cities is still null.
                    provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            updateCityList(position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                } catch (Exception e) {
                    // Bad JSON or a missing key is only printed. Because the adapter is set after
                    // the loop, a failure part way through leaves the spinners as they were.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the cities of the province at provinceIndex; the indexes line up because both adapters
     * come from the same parallel lists.
     */
    void updateCityList(int provinceIndex) {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(Register3Activity.this,
                android.R.layout.simple_spinner_item, cities.get(provinceIndex));
        arrayAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        citySpinner.setAdapter(arrayAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register3);
        Intent intent = getIntent();
        mobile = intent.getStringExtra("mobile");
        pwd = intent.getStringExtra("pwd");
        headImgView = (ImageView) findViewById(R.id.img_head);
        provinceSpinner = (Spinner) findViewById(R.id.st_province);
        citySpinner = (Spinner) findViewById(R.id.st_city);
        addressView = (TextView) findViewById(R.id.addr);
        loadCityList();
    }

    public void changeHeadimg(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Request code 10000 marks the picker's reply in onActivityResult, which hands the picked
        // image on to cropImage.
        startActivityForResult(intent, 10000);
    }

    public void doreg(View v) {
        final String headimg = headImgPath;
        String nick = ((EditText) findViewById(R.id.nick)).getText()
                .toString();
        // A blank nickname stops the registration and puts focus back on the field.
        if (CommonUtils.isEmpty(nick)) {
            ((EditText) findViewById(R.id.nick)).requestFocus();
            Toast.makeText(context, "请填写昵称", Toast.LENGTH_SHORT).show();
            return;
        }
        String gender = "";
        // Gender is "0" only when the female button is checked; any other state, including no
        // choice, sends "1".
        if (((RadioButton) findViewById(R.id.female)).isChecked()) {
            gender = "0";
        } else {
            gender = "1";
        }
        String chosenCity = null;
        String chosenProvince = null;
        // A visible loc_area view means the place comes from the province and city fields;
        // otherwise it is read from the spinners.
        if (findViewById(R.id.loc_area).getVisibility() == View.VISIBLE) {
            chosenProvince = province;
            chosenCity = city;
        } else {
            // The spinners are empty until the city list has come: no province or city then.
            chosenProvince = provinceSpinner.getSelectedItem() == null ? "" : provinceSpinner.getSelectedItem().toString();
            chosenCity = citySpinner.getSelectedItem() == null ? "" : citySpinner.getSelectedItem().toString();
        }
        LogUtils.d("ret - headimg:" + headimg + "ret - nick:" + nick
                + "ret - gander:" + gender + "ret - province:" + chosenProvince
                + "ret - city:" + chosenCity + "ret - mobile:" + mobile);

        final PostFormBuilder builder = HttpClient.post().url(ApiConfig.baseUrl + "102").tag(this)
                .addParams("nick", nick).addParams("sex", gender)
                .addParams("province", chosenProvince).addParams("city", chosenCity)
                .addParams("mobile", mobile)
                .addParams("passwd",pwd);
        // The image is attached only for a non-empty path, under the form part "headimg" with a
        // fixed file name.
        if (headImgPath != null && !"".equals(headImgPath) && headImgPath.length() > 0) {
            builder.addFile("headimg","tomo_user_headimg.jpg",new File(headImgPath));
        }
        builder.build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.show("网络错误，请检查网络");
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A reply of 1 is success; any other code shows the server's "msg". A reply
                    // that isn't JSON or lacks these keys goes to onError and shows the network
                    // error toast.
                    switch (json.getInt("code")) {
                        case 1:
                            AlertUtils.show(context, "注册成功，请登录");
                            // The one-second delay leaves the alert on screen before loginScreen
                            // opens. finish() then drops this screen, so going back doesn't return
                            // to the filled-in form.
                            new Handler().postDelayed(new Runnable(){
                                public void run() {
                                    startActivity(new Intent(context, loginScreen));
                                    finish();
                                }
                            }, 1000);
                            break;
                        default:
                            Toast.makeText(getApplicationContext(),
                                    json.getString("msg"),
                                    Toast.LENGTH_LONG).show();
                            break;
                    }
                } catch (JSONException e) {
                    onError(null, e);
                }
            }
        });
    }

    /**
     * Does nothing until a picked image has set imageUri. It asks the system crop screen for a
     * square 150 by 150 crop returned as a bitmap, answered under request code 200.
     */
    public void cropImage() {
        if (imageUri != null) {
            Intent intent = new Intent();
            // 调用Android系统自带的一个图片剪裁页面,
            intent.setAction("com.android.camera.action.CROP");
            intent.setDataAndType(imageUri, "image/*");
            // 进行修剪
            intent.putExtra("crop", "true");
            // aspectX aspectY 是宽高的比例
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            // outputX outputY 是裁剪图片宽高
            intent.putExtra("outputX", 150);
            intent.putExtra("outputY", 150);
            // 直接返回裁剪后的 bitmap
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 200);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A pick reply with data stores the image's Uri and goes straight on to the crop step.
        if (requestCode == 10000 && data != null) {
            imageUri = data.getData();
            super.onActivityResult(requestCode, resultCode, data);
            cropImage();
        }
        // A crop that returns no bitmap leaves the head image as it was.
        if (requestCode == 200 && data != null && data.getParcelableExtra("data") != null) {
            Bitmap bitmap = data.getParcelableExtra("data");
            headImgView.setImageBitmap(CommonUtils.toHeadBitmap(bitmap));
            // Every crop writes to the same fixed file in external storage, so a new crop replaces
            // the previous image.
            headImgPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tomo_user_headimg.jpg";
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(headImgPath);
                // Stored in PNG format, which is lossless, so the quality value of 100 changes
                // nothing.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing in finally runs even when the write throws, and the null check
                    // covers an open that failed.
                    if (stream != null) stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Any click routed to this handler simply closes the screen.
        finish();
    }
}
