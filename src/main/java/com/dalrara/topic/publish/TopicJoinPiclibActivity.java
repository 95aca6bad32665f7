/*
 * Lets the user pick up to six pictures from a list the server returns, then hands the picks to
 * TopicJoinPiclibPostActivity. onCreate fetches the list on a background thread and passes the raw
 * response to handler. handler parses it into list_img, sizes isChoice to match and refreshes the
 * grid. GridAdapter draws each entry through BitmapUtils, MyItemClickListener toggles entries in
 * isChoice while keeping num_choiced within num_limit, and done turns the selected entries into
 * two parallel arrays for the next screen. A second loading path (setImg, AsyncLoadimgTask and the
 * LruCache helpers) caches thumbnails in memory and draws a selection marker over each one.
 */
package com.dalrara.topic.publish;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.util.TomoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicJoinPiclibActivity extends BaseActivity {
    /**
     * Each entry maps "id" to the pid and "img" to the small-image URL; only handler fills it, and
     * its indices line up with isChoice.
     */
    List<Map<String, String>> list_img;
    LruCache<String, Bitmap> mMemoryCaches;
    Context cxt;
    GridView gridView;
    GridAdapter gridAdapter;
    BitmapUtils bitmapUtils;
    TextView txt_seled_num;
    /**
     * Parallel to list_img: isChoice[i] says whether list_img entry i is selected. It is
     * reallocated whenever the list is loaded, so its length always equals the item count (none
     * before the list arrives).
     */
    boolean[] isChoice = new boolean[0];

    String topic_id;
    String topic_title;
    String url;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_join_piclib);
        cxt = this;

        url = TomoUtil.host_api + "207&appid=110&userid=" + TomoUtil.getUserid(this);

        list_img = new ArrayList<Map<String, String>>();
        gridView = (GridView) findViewById(R.id.gridview);
        gridAdapter = new GridAdapter();
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new MyItemClickListener());
        txt_seled_num = (TextView) findViewById(R.id.txt_seled_num);

        bitmapUtils = new BitmapUtils(context);

        Intent intent = getIntent();
        topic_id = intent.getStringExtra("topic_id");
        topic_title = intent.getStringExtra("topic_title");


        // The cache budget is a tenth of the heap limit in bytes, e.g. a 256 MB limit gives about
        // 25.6 MB; the int cast assumes the limit fits in an int.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        int cacheSize = maxMemory / 10;

        mMemoryCaches = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };

        try {
            // The blocking GET runs off the main thread; the response goes back through handler so
            // that list_img and the adapter are only touched on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String res = TomoUtil.req_get(url);
                    Log.d(tag, "res -> " + res);
                    Message msg = handler.obtainMessage();
                    msg.obj = res;
                    handler.sendMessage(msg);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, "err -> " + e.getMessage());
        }
    }


    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage runs on the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String res = (String) msg.obj;
            try {
                // A malformed body or an entry lacking "pid" or "img_small" throws JSONException;
                // the catch prints it and skips every later step, including the resize of isChoice
                // and the grid refresh.
                JSONArray arr = new JSONArray(res);
                for (int i = 0; i < arr.length(); i++) {
                    Map<String, String> map = new HashMap<String, String>();
                    JSONObject obj = arr.getJSONObject(i);
                    String id = obj.getString("pid");
                    String img = obj.getString("img_small");

                    Log.d(tag, "pid:" + id);
                    Log.d(tag, "img:" + img);
                    // Entries whose pid or image is empty or the literal text "null" are dropped,
                    // so list_img can hold fewer entries than arr; e.g. 5 objects with one having
                    // img_small "null" yield 4 cells.
                    if (id != null && !"".equals(id) && !"null".equals(id) && img != null && !"".equals(img) && !"null".equals(img)) {
                        map.put("id", id);
                        map.put("img", img);

                        list_img.add(map);
                    }
                }

                // Reallocating after the loop keeps isChoice exactly as long as list_img; a fresh
                // boolean array already starts all false.
                isChoice = new boolean[list_img.size()];
                for (int i = 0; i < list_img.size(); i++) {
                    isChoice[i] = false;
                }

                gridAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Positions index list_img directly; getItem and getItemId are not used for lookups here, so
     * they return null and 0.
     */
    class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list_img.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // a new item view is inflated on every call
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(cxt).inflate(R.layout.grid_item_layout, null);
                viewHolder.iv = (ImageView) convertView.findViewById(R.id.photo);
                viewHolder.ischeck = (ImageView) convertView.findViewById(R.id.photo2);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String imgurl = list_img.get(position).get("img");
            String imgid = list_img.get(position).get("id");

            // Tagging the image view with the item id lets a loader find the view later with
            // findViewWithTag.
            viewHolder.iv.setTag(imgid);
            viewHolder.ischeck.setVisibility(View.VISIBLE);
            // Selection is shown through the enabled state of the marker view, read from isChoice
            // on each redraw.
            viewHolder.ischeck.setEnabled(isChoice[position]);
            bitmapUtils.display(viewHolder.iv, imgurl);


            return convertView;
        }
    }

    class ViewHolder {
        ImageView iv;
        ImageView ischeck;
    }

    /**
     * Downloads and scales one image, caches it, then finds its grid cell by tag and draws the
     * thumbnail under a selection marker chosen from isChoice[pos].
     */
    class AsyncLoadimgTask extends AsyncTask<String, Void, Bitmap> {
        String tag;
        String imgurl;
        int size;
        int pos;

        public AsyncLoadimgTask(String tag, int size, int pos) {
            super();
            this.tag = tag;
            this.size = size;
            this.pos = pos;

        }

        @Override
        protected Bitmap doInBackground(String... params) {
            byte[] data;
            Bitmap bitmap = null;
            try {
                imgurl = params[0];
                Log.d(tag, "doInBackground -> img:" + imgurl);
                data = TomoUtil.getImageFromUrl(imgurl);
                // The size argument is passed as both width and height; any exception yields a
                // null bitmap, which onPostExecute ignores.
                bitmap = TomoUtil.BitmapSmall(cxt, data, size, size);
            }catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            super.onPostExecute(result);

            if (result != null) {
                addBitmapToMemoryCaches(imgurl, result);

                // The view is looked up again by tag because the cell that started the load may
                // since have been rebuilt for the same id.
                final ImageView iv = (ImageView) gridView.findViewWithTag(tag);
                int res_front;
                if(isChoice[pos]){
                    res_front = R.drawable.yuanquan_xuanzhong3;
                }else {
                    res_front = R.drawable.yuanquan1;
                }
                Bitmap bitmap_front = BitmapFactory.decodeResource(cxt.getResources(), res_front);
                iv.setImageDrawable(TomoUtil.genLayerImg(result, bitmap_front, 86, 4, 4, 86));
            }
        }
    }

    /**
     * On a cache hit the layered image is drawn at once; on a miss a blank placeholder shows while
     * AsyncLoadimgTask fetches the image and later fills the view tagged with tag.
     */
    void setImg(ImageView iv, String imgurl, String tag, int size, int pos) {
        Bitmap bitmap = getBitmapFromMemoryCaches(imgurl);
        if (bitmap == null) {
            iv.setImageResource(R.drawable.blank);
            new AsyncLoadimgTask(tag, size, pos).execute(imgurl);
        } else {
            int res_front;
            if(isChoice[pos]){
                res_front = R.drawable.yuanquan_xuanzhong3;
            }else {
                res_front = R.drawable.yuanquan1;
            }
            Bitmap bitmap_front = BitmapFactory.decodeResource(cxt.getResources(), res_front);
            iv.setImageDrawable(TomoUtil.genLayerImg(bitmap, bitmap_front, 86, 4, 4, 86));
        }
    }

    Bitmap getBitmapFromMemoryCaches(String url) {
        return mMemoryCaches.get(url);
    }

    /**
     * Puts a bitmap only when the URL is absent, so the first bitmap stored for a URL stays until
     * the LruCache evicts it.
     */
    public void addBitmapToMemoryCaches(String url, Bitmap bitmap) {
        if (getBitmapFromMemoryCaches(url) == null) {
            mMemoryCaches.put(url, bitmap);
        }
    }

    /**
     * Toggles the tapped entry while holding num_choiced within 0..num_limit; e.g. with 6 already
     * chosen, tapping an unchosen picture only shows a toast and changes nothing.
     */
    class MyItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (isChoice[position]) {
                isChoice[position] = false;
                num_choiced--;
                view.findViewById(R.id.photo2).setEnabled(false);
                // The counter text then shows chosen/limit, e.g. "3/6".
                gridAdapter.notifyDataSetChanged();
                txt_seled_num.setText(num_choiced + "/" + num_limit);
            } else {
                if (num_choiced < num_limit) {
                    isChoice[position] = true;
                    num_choiced++;
                    view.findViewById(R.id.photo2).setEnabled(true);
                    gridAdapter.notifyDataSetChanged();
                    txt_seled_num.setText(num_choiced + "/" + num_limit);
                } else {
                    Toast.makeText(getApplicationContext(), "最多选择" + num_limit + "张照片", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * num_choiced must equal the number of true values in isChoice; only the click listener
     * changes either of them.
     */
    int num_choiced = 0;
    int num_limit = 6;

    /**
     * Walks isChoice in grid order and collects the id and URL of each selected entry into two
     * parallel lists, so index i of "ids" and of "imgs" always describe the same picture; with
     * nothing selected, both arrays are empty.
     */
    public void done(View v) {

        ArrayList<String> imgs_seled_id = new ArrayList<String>();
        ArrayList<String> imgs_seled_img = new ArrayList<String>();

        for (int i = 0; i < isChoice.length; i++) {
            if (isChoice[i]) {
                imgs_seled_id.add(list_img.get(i).get("id"));
                imgs_seled_img.add(list_img.get(i).get("img"));
            }
        }


        Intent intent = new Intent(cxt, TopicJoinPiclibPostActivity.class);
        intent.putExtra("topic_id", topic_id);
        intent.putExtra("topic_title", topic_title);
        intent.putExtra("ids", imgs_seled_id.toArray(new String[imgs_seled_id.size()]));
        intent.putExtra("imgs", imgs_seled_img.toArray(new String[imgs_seled_img.size()]));

        startActivity(intent);
    }
}
