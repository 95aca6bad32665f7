/*
 * Shows and edits the user's profile. onCreate sends one asynchronous GET, and ReqOk parses the
 * JSON reply to fill the nickname and intro fields and the province spinner. Each province
 * selection refills the city spinner from the list at the same index in ls_city, so the two lists
 * must stay in matching order. Tapping the head image opens the gallery, and onActivityResult
 * shows the picked bitmap and keeps its file path in picpath. save logs the chosen image path,
 * intro, province and city, and depends on ReqOk having filled both lists.
 */
package com.dalrara.topic.mycenter;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.util.TomoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// 资料设置页面
public class SettingActivity extends BaseActivity {
    /**
     * Request code passed with the gallery intent and matched in onActivityResult, so only results
     * from that pick are handled there.
     */
    private static final int PHOTO_REQUEST_GALLERY = 10000;
    String tag = "[SettingActivity]";
    TextView tv_nick;
    ImageView headimg;
    EditText et_intro;
    Spinner st_province;
    Spinner st_city;
    /**
     * Built fresh by ReqOk from the reply's "info" object under the keys nick, headimg, intro,
     * province and city. Only nick and intro are shown on screen.
     */
    Map<String, Object> user_info;
    /**
     * Parallel to ls_city: ls_city.get(i) holds the city names for the province at position i.
     * Both stay null until the first successful reply, and setCitySpinner and save dereference
     * them.
     */
    List<String> ls_province;
    List<List<String>> ls_city;

    final String host = TomoUtil.host_api;

    /**
     * Stays null until a gallery pick returns a readable DATA column.
     */
    String picpath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        headimg = (ImageView) findViewById(R.id.st_headimg);

        headimg.setOnClickListener(new ClickPicListener());

        tv_nick =  (TextView)findViewById(R.id.st_nick);
        et_intro = (EditText)findViewById(R.id.st_intro);

        st_province = (Spinner) findViewById(R.id.st_province);
        st_city = (Spinner) findViewById(R.id.st_city);

        // The URL is the shared API host plus a fixed suffix. The request runs asynchronously, so
        // onCreate returns with empty fields and spinners, and ReqOk fills them later. On failure
        // ReqErr only logs, and the screen stays empty.
        String url = host + "110";
        final RequestQueue queue = TomoUtil.queue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new ReqOk(),
                new ReqErr()
        );
        queue.add(stringRequest);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data){
        // resultCode is not checked. A cancelled pick is skipped here only because it usually
        // comes back with null data.
        if (requestCode == PHOTO_REQUEST_GALLERY
                && data != null) {

            Uri uri = data.getData();

            ContentResolver cr = this.getContentResolver();
            try {
                // Decoding through the ContentResolver works for content URIs. If it fails, the
                // exception is printed and the previous head image stays.
                Bitmap bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
                headimg.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 得到图片的全路径
            final String[] projection = {MediaStore.Images.Media.DATA};
            // picpath keeps the picked image's MediaStore DATA column. save() reads it later.
            // A provider may give no cursor (a file uri) or an empty one: picpath is then left.
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                picpath = cursor.getString(columnIndex);
            }
            // The superclass is told only about results for this request code.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Swaps in a new city adapter built over the selected province's list. For example, province
     * position 2 shows ls_city.get(2). It needs ls_city filled and a selected province, because
     * with no selection the position is -1 and get throws.
     */
    public void setCitySpinner(){
        int pos_province = st_province.getSelectedItemPosition();
        ArrayAdapter<String> adapter_city = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                ls_city.get(pos_province)
        );
        st_city.setAdapter(adapter_city);
    }

    /**
     * Looks up the province and city names from the spinners' current positions in the parallel
     * lists and logs them with picpath and the intro text.
     */
    public void save(View v){
        Log.d("setting_save", "headimg:" + picpath);
        Log.d("setting_save", "et_intro:" + et_intro.getText());
        int pos_province = st_province.getSelectedItemPosition();
        String province = ls_province.get(pos_province);
        Log.d("setting_save", "province:" + province);
        int pos_city = st_city.getSelectedItemPosition();
        // The city index is read within the selected province's own list, so it is only valid
        // after setCitySpinner has loaded that list for the current province.
        String city = ls_city.get(pos_province).get(pos_city);
        Log.d("setting_save", "city:" + city);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (item.getItemId() == R.id.action_settings){
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    // 从相册选取图片
    private class ClickPicListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Opens a picker limited to images. The choice comes back in onActivityResult under
            // PHOTO_REQUEST_GALLERY.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
        }
    }

    private class ReqOk implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            try {
                // The expected reply is an object with an "info" object, a "province" array of
                // strings and a "city" array of string arrays. Any missing key throws, the catch
                // below prints it, and every later step in this method is skipped.
                JSONObject obj = new JSONObject(response);
                JSONObject info = obj.getJSONObject("info");
                user_info = new HashMap<String, Object>();
                user_info.put("nick", info.getString("nick"));
                user_info.put("headimg", info.getString("headimg"));
                user_info.put("intro", info.getString("intro"));
                user_info.put("province", info.getString("province"));
                user_info.put("city", info.getString("city"));
                tv_nick.setText(user_info.get("nick").toString());
                et_intro.setText(user_info.get("intro").toString());

                JSONArray arr_province = obj.getJSONArray("province");
                ls_province = new ArrayList<String>();
                for (int i=0; i<arr_province.length(); i++){
                    ls_province.add(arr_province.getString(i));
                }
                ArrayAdapter<String> adapter_province = new ArrayAdapter<String>(SettingActivity.this,
                        android.R.layout.simple_spinner_item,
                        ls_province
                        );
                st_province.setAdapter(adapter_province);
                // Every province change rebuilds the city spinner for that province.
                st_province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        setCitySpinner();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                JSONArray arr_citys = obj.getJSONArray("city");
                // The outer order must follow arr_province, because index i here serves the
                // province at position i.
                ls_city = new ArrayList<List<String>>();
                for (int i=0; i<arr_citys.length(); i++){
                    JSONArray arr_ct = arr_citys.getJSONArray(i);
                    List<String> city = new ArrayList<>();
                    for (int j=0; j<arr_ct.length(); j++){
                        city.add(arr_ct.getString(j));
                    }
                    ls_city.add(city);
                }
                // Fills the city spinner once for the province spinner's initial selection.
                setCitySpinner();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ReqErr implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("ReqErr", "err");
        }
    }
}
