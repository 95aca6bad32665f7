/*
 * Builds a page with a city picker, a horizontal list of nearby topics and a grid of popular topic
 * types. onCreateView wires the views, restores the saved city and calls req, which posts that
 * city to the API, rebuilds two shared lists of maps and notifies both adapters. Nearby images
 * load through BitmapUtils. Grid images go through setImg, which checks an LRU memory cache and
 * otherwise starts MyAsyncTask, whose result is cached and set on whichever view in layoutpage
 * still carries the tag. A city picked in CityActivity comes back through onActivityResult, which
 * saves it and requests again.
 */
package com.dalrara.topic.publish;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lidroid.xutils.BitmapUtils;
import com.dalrara.topic.R;
import com.dalrara.topic.view.MyGridView;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A non-default constructor is used, so the lint check for fragment constructors is suppressed.
 * The system re-creates the page with the no-argument one; it then takes its activity as Main.
 */
@SuppressLint("ValidFragment")
public class FragmentFind extends Fragment {
    String tag = "[FragmentFind]";
    Context cxt;
    /**
     * Prefix for every request URL; req appends the action number and query parameters to it.
     */
    final String host = TomoUtil.host_api;
    String appid = TomoUtil.getAppid();
    /**
     * Filled in onCreateView, so req must not run before that.
     */
    String userid;
    LinearLayout city_root;
    BitmapUtils bitmapUtils;
    /**
     * Used by grid clicks to pass the chosen type id to the activity.
     */
    MainActivity Main;

    /**
     * The cast means a Context that is not a MainActivity fails here with ClassCastException.
     */
    public FragmentFind(Context Main){
        this.Main = (MainActivity) Main;
    }

    /**
     * Leaves Main null; onCreateView then takes it from getActivity().
     */
    public FragmentFind() {
    }

    //内存缓存
    private LruCache<String, Bitmap> mMemoryCaches;

    /**
     * The order of steps matters: both lists and both adapters are created before req, because the
     * response callback clears the lists and notifies the adapters.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fragment_find, container, false);
        // Kept for the adapters, click handlers and async tasks that run after this method
        // returns.
        this.cxt = view.getContext();
        if (Main == null) {
            Main = (MainActivity) getActivity();
        }

        view.findViewById(R.id.tv_go2find).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(cxt, SearchTopicActivity.class));
            }
        });

        userid = TomoUtil.getUserid(cxt);

        // Used only by the nearby list; the grid uses its own cache and tasks.
        bitmapUtils = new BitmapUtils(cxt);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.blank2);
        bitmapUtils.configDefaultLoadingImage(R.drawable.blank);

        //内存缓存
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // The size is in bytes, because sizeOf returns getByteCount; a 67108864-byte heap gives a
        // cache of 6710886 bytes.
        int cacheSize = maxMemory / 10;
        mMemoryCaches = new LruCache<String, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };

        datas_topicNearby = new ArrayList<Map<String,String>>();
        datas_topicTypes = new ArrayList<Map<String,String>>();
        tv_city = (TextView) view.findViewById(R.id.city);
        layoutpage = (ScrollView) view.findViewById(R.id.layoutpage);

        //热门专题推荐
        gridView = (MyGridView) view.findViewById(R.id.gridview_topic_type);
        topicTypeAdapter = new TopicTypeAdapter();
        gridView.setAdapter(topicTypeAdapter);

        //附近专题
        fragmentfind_recycler_root = (RelativeLayout) view.findViewById(R.id.fragmentfind_recycler_root);
        fragmentfind_recycler_view = (RecyclerView) view.findViewById(R.id.fragmentfind_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(cxt);
        // Horizontal, so nearby topics scroll sideways in one row.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        //设置布局管理器
        fragmentfind_recycler_view.setLayoutManager(layoutManager);
        //设置adapter
        myAdapter = new MyAdapters();
        fragmentfind_recycler_view.setAdapter(myAdapter);

        //选择城市
        city_root = (LinearLayout) view.findViewById(R.id.city_root);
        city_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(cxt, CityActivity.class);
                intent.putExtra("city",city);
                // onActivityResult checks only resultCode 200, not this request code 100.
                startActivityForResult(intent, 100);
            }
        });

        // Reads the city saved by onActivityResult. With none saved yet, the default 北京 is used.
        SharedPreferences sharedPreferences = cxt.getSharedPreferences("find_city", Context.MODE_PRIVATE);
        city = sharedPreferences.getString("city", "北京");
        tv_city.setText(city);

        // The first request uses fixed coordinates; the city goes in the POST body through
        // getParams.
        req(116.3972282409668, 39.90960456049752, city);
        return view;
    }

    //网络请求
    void req(double lng, double lat, final String city){
        // lng and lat are appended as Java's default double text, so req(1,1,...) sends "1.0".
        final String url = host + "201&appid=" + appid + "&userid=" + userid+"&lng="+lng+"&lat="+lat;
        Log.d(tag, "url:" + url);

        RequestQueue queue = TomoUtil.queue(cxt);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(tag, "res:" + response);
                        try {
                            JSONObject res = new JSONObject(response);

                            // If "around" is missing, this throws before anything is cleared and
                            // the old data stays; if "topType" is missing, the nearby list is
                            // already rebuilt but neither adapter is notified.
                            JSONArray arr_nearby = res.getJSONArray("around");
                            datas_topicNearby.clear();
                            for (int i = 0; i < arr_nearby.length(); i++){
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("id", arr_nearby.getJSONObject(i).getString("id"));
                                map.put("img", arr_nearby.getJSONObject(i).getString("faceimg"));
                                datas_topicNearby.add(map);
                            }

                            JSONArray arr_types = res.getJSONArray("topType");
                            datas_topicTypes.clear();
                            for (int i = 0; i < arr_types.length(); i++){
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("id", arr_types.getJSONObject(i).getString("id"));
                                map.put("img", arr_types.getJSONObject(i).getString("img"));
                                map.put("name", arr_types.getJSONObject(i).getString("name"));
                                datas_topicTypes.add(map);
                            }
                            // Both adapters are notified only after both lists are rebuilt; Volley
                            // delivers this callback on the main thread, so the views may be
                            // updated here.
                            topicTypeAdapter.notifyDataSetChanged();
                            myAdapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            Log.d(tag, "topicTypeAdapter size :"+datas_topicTypes.size());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only a log line is written; both lists and their views keep their
                // previous contents.
                Log.d("volley", "err");
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("city", city);
                return hashMap;
            }
        };
        queue.add(stringRequest);
    }

    MyAdapters myAdapter;
    List<Map<String, String>> datas_topicNearby;
    RecyclerView fragmentfind_recycler_view;
    RelativeLayout fragmentfind_recycler_root;
    class MyAdapters extends RecyclerView.Adapter<MyAdapters.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder{
            public ImageView mImageView;
            public View root;
            public ViewHolder(View v) {
                super(v);
                root = v;
                // Padding is in raw pixels, not dp.
                root.setPadding(15, 15, 15, 0);
                mImageView = (ImageView) root.findViewById(R.id.nearby_img);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with no parent, so the item layout's root layout params are not applied.
            View v = View.inflate(cxt, R.layout.find_nearby_item, null);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // position indexes datas_topicNearby directly, so getItemCount must stay in step with
            // that list.
            Map<String, String> item = datas_topicNearby.get(position);
            final String id = item.get("id");
            String img = item.get("img");

            // A new listener is set on each bind, so a recycled holder opens the topic of its
            // current item and not of the one it showed before.
            holder.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(cxt, TopicAlbumListActivity.class);
                    it.putExtra("topicid", id);
                    startActivity(it);
                }
            });
            bitmapUtils.display(holder.mImageView, img);

        }

        @Override
        public int getItemCount() {
            return datas_topicNearby.size();
        }
    }

    //热门专题
    MyGridView gridView;
    TopicTypeAdapter topicTypeAdapter;
    ScrollView layoutpage;
    String pre_nearby = "nearby_";
    String pre_type = "type";
    List<Map<String, String>> datas_topicTypes;
    /**
     * getItem and getItemId return fixed values; getView reads datas_topicTypes by position
     * instead.
     */
    class TopicTypeAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return datas_topicTypes.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Size is set only on newly inflated cells; recycled cells keep the size they already
            // have.
            if(view==null){
                view = LayoutInflater.from(cxt).inflate(R.layout.find_topictype_item, null);
                // Each cell is square. If MV.getScreenWidth returns 1000 and dip2px(30) returns
                // 60, then w = (1000 - 60) / 2 = 470.
                int w = (MV.getScreenWidth(cxt)-DensityUtil.dip2px(30))/2;
                view.setLayoutParams(new AbsListView.LayoutParams(w,w));
            }
            Map<String, String> item = datas_topicTypes.get(i);
            String id = item.get("id");
            String img = item.get("img");
            String name = item.get("name");
            Log.d(tag, "TopicTypeAdapter -> id:"+id+",img:"+img+",name:"+name+",position:"+i);

            ImageView iv = (ImageView) view.findViewById(R.id.iv);
            // The tag does two jobs: MyAsyncTask finds the view by it after loading, and the click
            // handler reads the id back from it, e.g. id "7" gives tag "type7", and replace turns
            // it back into "7".
            iv.setTag(pre_type + id);
            // 100 is passed to BitmapSmall as both the target width and height.
            setImg(iv, img, pre_type + id, 100);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Main.topictypeid = view.getTag().toString().replace(pre_type,"");
                    // Passes 0 to the activity after topictypeid is set, so the activity can read
                    // the new id.
                    Main.setChioceItem(0);
                }
            });

            TextView tv = (TextView) view.findViewById(R.id.name);
            tv.setText(name);
            return view;
        }
    }

    /**
     * Downloads and scales one image off the main thread, then caches it and shows it on the view
     * that still has this task's tag.
     */
    class MyAsyncTask extends AsyncTask<String, Void, Bitmap> {

        String url;
        String tag;
        int size;
        public MyAsyncTask(String tag, int size){
            this.tag = tag;
            this.size = size;
        }
        @Override
        protected Bitmap doInBackground(String... strings) {
            Bitmap bitmap = null;
            // Saved because onPostExecute needs the URL as the cache key.
            this.url = strings[0];
            try {
                byte[] data = TomoUtil.getImageFromUrl(url);
                // On any exception bitmap stays null; onPostExecute then does nothing and the
                // blank placeholder remains.
                bitmap = TomoUtil.BitmapSmall(cxt, data, size, size);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if(bitmap!=null){

                addImgToCache(url,bitmap);
                // The search covers all of layoutpage, so it finds a view only while that view is
                // still attached there and still carries this tag.
                ImageView iv = (ImageView) layoutpage.findViewWithTag(tag);
                // the view may have been re-tagged for another item meanwhile
                if(iv!=null){
                    iv.setImageBitmap(bitmap);
                }
            }

        }
    }

    /**
     * The cache is keyed by URL, while the target view is found by tag. Each miss starts its own
     * task, so two cells with the same uncached URL both download it.
     */
    void setImg(ImageView iv, String url, String tag, int size){
        Bitmap bitmap = getImgFromCache(url);
        if(bitmap==null){
            // Clears any image a recycled view still shows from an earlier item while the download
            // runs.
            iv.setImageResource(R.drawable.blank);
            new MyAsyncTask(tag, size).execute(url);
        }else{
            iv.setImageBitmap(bitmap);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    Bitmap getImgFromCache(String url){
        return mMemoryCaches.get(url);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    void addImgToCache(String url,Bitmap bitmap){
        if(bitmap==null)return;
        // When two tasks load the same URL, the first bitmap stored is kept and the later one is
        // not cached, though it is still shown.
        if(getImgFromCache(url)==null){
            mMemoryCaches.put(url, bitmap);
        }
    }

    String city;
    TextView tv_city;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode 200 is handled; any other result leaves the city as it was.
        if(resultCode==200){
            city = data.getStringExtra("city");
            // This request sends lng and lat of 1 together with the chosen city.
            req(1,1,city);
            tv_city.setText(city);
            SharedPreferences sharedPreferences = cxt.getSharedPreferences("find_city", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("city", city);
            // commit writes synchronously, so the next onCreateView reads this city instead of the
            // default.
            editor.commit();
        }
    }
}
