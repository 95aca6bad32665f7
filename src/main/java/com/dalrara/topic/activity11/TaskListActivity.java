/*
 * Shows the user's tasks in two sections, the ones they created and the ones they joined, loaded
 * once from the server when the screen opens. getData sends a Volley GET request, and ReqOk_topic
 * flattens the response into topics_data. Each section gets a header row holding only a "name"
 * equal to the section key, followed by one row per task. MyAdapter_topic draws topics_data
 * directly. Tapping a task row opens MvImgsActivity with that task's id.
 */
package com.dalrara.topic.activity11;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.dalrara.topic.R;
import com.dalrara.topic.publish.MvImgsActivity;
import com.dalrara.util.TomoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
任务列表页面
* */
public class TaskListActivity extends Activity {
    @ViewInject(R.id.list_task)
    private ListView taskList ;

    MyAdapter_topic adapter ;

    final String type_launch = "launch" ;//自己创建
    final String type_join = "join" ;//参与
    List<String> topics_type = new ArrayList<>();//类型集合
    /**
     * Header rows and task rows share this one list. For example,
     * {"list":{"launch":[{"id":"7","title":"A","award":"0","num":"3"}],"join":[]}} becomes
     * [{name:launch}, {id:7,name:A,award:0,num:3}, {name:join}], which shows as the header 创建的任务,
     * then the row "A" with "3张照片 >", then the header 参与的任务.
     */
    List<Map<String,String>> topics_data = new ArrayList<>() ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);
        // Must follow setContentView, because the @ViewInject field taskList stays null until the
        // layout exists and this call fills it in.
        ViewUtils.inject(this);
        adapter = new MyAdapter_topic();
        taskList.setAdapter(adapter);
        taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // a section header row has no task id and opens nothing
                if (!topics_data.get(position).containsKey("id")) return;
                Intent intent = new Intent(TaskListActivity.this, MvImgsActivity.class);
                intent.putExtra(TomoUtil.intent_param_topicid,topics_data.get(position).get("id"));
                startActivity(intent);
            }
        });
        //初始化 主题的类型
        topics_type.add(type_launch);
        // The order of these adds decides the order of the sections, because ReqOk_topic walks
        // topics_type by index.
        topics_type.add(type_join);

        getData() ;
    }
    //获取主题列表
    private boolean isGetTopicing = false ;//是否正在获取主题
    private void getData() {
        // The flag lets only one request be in flight at a time. Both the success listener and the
        // error listener clear it, so a new fetch is possible once either has run.
        if ( !isGetTopicing ){
            isGetTopicing = true ;
            RequestQueue queue = TomoUtil.queue(this);
            // The endpoint code and the appid, userid and type parameters are joined straight onto
            // TomoUtil.host_api.
            String url_topic= TomoUtil.host_api+"113"+"&appid="+TomoUtil.getAppid()+"&userid="+TomoUtil.getUserid(this)+"&type=2";
            Log.d("getData", "url_topic:" + url_topic);
            StringRequest request = new StringRequest(Request.Method.GET, url_topic,
                    new ReqOk_topic(), new ReqErr());
            queue.add(request);
        }

    }
    private class ReqOk_topic implements Response.Listener<String>{
        @Override
        public void onResponse(String response) {
            // The flag is cleared before parsing, so a response that fails to parse still allows a
            // later getData call.
            isGetTopicing = false ;
            Log.d("onResponse", "topic res:" + response);
            try {
                JSONObject json = new JSONObject(response);
                JSONObject list = json.getJSONObject("list");
                for (int i = 0 ; i<topics_type.size();i++){
                    String type_name = topics_type.get(i);
                    // A header row for this section, whose name is the raw key such as "launch".
                    // getView turns that key into the displayed title.
                    Map<String ,String > map = new HashMap<>();
                    map.put("name",type_name);
                    topics_data.add(map);
                    // If a type key is absent, this throws and the catch below takes over. Rows
                    // added up to that point stay in the list, and the catch notifies the adapter.
                    JSONArray arr = list.getJSONArray(type_name);
                    for (int j = 0 ;j<arr.length();j++){
                        JSONObject item = arr.getJSONObject(j);
                        Map<String ,String > map_item = new HashMap<>();
                        map_item.put("id",item.getString("id"));
                        map_item.put("name",item.getString("title"));
                        map_item.put("award",item.getString("award"));
                        map_item.put("num",item.getString("num"));
                        topics_data.add(map_item);
                    }
                }
                // A single refresh after every section has been added, instead of one per row.
                adapter.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
                adapter.notifyDataSetChanged();
            }
        }
    }
    private class ReqErr implements Response.ErrorListener{
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            isGetTopicing = false ;
            Log.d("ReqErr", "err");
        }
    }


    private class MyAdapter_topic extends BaseAdapter{
        @Override
        public int getCount() {
            return topics_data.size();
        }

        @Override
        public Object getItem(int position) {
            return topics_data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Map<String,String> item = topics_data.get(position);
            String name = item.get("name") ;
            View view ;
            // A row counts as a header when its name is one of the section keys. Task rows store
            // the task title under "name", so the same key serves both kinds of row.
            if (topics_type.contains(name)){
                if (type_launch.equals(name)){
                    name = "创建的任务";
                }else {
                    name = "参与的任务";
                }
                // A new view is inflated on every call and convertView is not reused. Header rows
                // and task rows have different layouts.
                view = LayoutInflater.from(TaskListActivity.this).inflate(R.layout.userinfo_listview_title,null);
                TextView title = (TextView) view.findViewById(R.id.group_title);
                title.setText(name);
            }else{
                view = LayoutInflater.from(TaskListActivity.this).inflate(R.layout.userinfo_listview_item, null);
                TextView title = (TextView) view.findViewById(R.id.tesk_title);
                title.setText(name);
                TextView album_count = (TextView)view.findViewById(R.id.task_album_count);
                album_count.setText(item.get("num")+"张照片 >");

            }
            return view;
        }
    }
    /**
     * Has the public, View-parameter signature that a layout's onClick attribute needs.
     */
    public void goback(View v){
        finish();
    }
}
