/*
 * Shows the pictures picked on the previous screen, lets the user drop some and add a description,
 * then posts the selection to the server. imgs and imgs_id arrive as parallel intent extras, and a
 * long-press removes the same index from both, which keeps them the same length. GridAdapter shows
 * one cell per image plus a trailing cell that finishes this activity to return to the picker.
 * Image cells load through setImg, which checks the LruCache before starting an AsyncLoadimgTask.
 * done joins the ids, posts them with the description and, when the server returns code "1", opens
 * TopicJoinOkActivity.
 */
package com.dalrara.topic.publish;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicJoinPiclibPostActivity extends BaseActivity {
    Context cxt;

    GridView gridView;
    TextView tv_title;
    GridAdapter gridAdapter;
    EditText et_desc;
    String[] imgs;
    String[] imgs_id;
    LruCache<String, Bitmap> mMemoryCaches;

    String appid = TomoUtil.getAppid();

    String topic_id;
    String topic_title;
    String userid;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_join_piclib_post);
        cxt = this;

        userid = TomoUtil.getUserid(context);
        et_desc = (EditText) findViewById(R.id.et_desc);


        Intent intent = getIntent();
        topic_id = intent.getStringExtra("topic_id");
        topic_title = intent.getStringExtra("topic_title");
        imgs = intent.getStringArrayExtra("imgs");
        imgs_id = intent.getStringArrayExtra("ids");

        tv_title = (TextView) findViewById(R.id.topic_name);
        tv_title.setText(topic_title);

        gridView = (GridView) findViewById(R.id.gridview);

        // The grid height is fixed from the cell count, which includes the add cell, using 3
        // columns and 126 dip per row; e.g. 4 images give 5 cells, 5/3 = 1 with remainder 2, so 2
        // rows and 252 dip.
        int imgcount = imgs.length + 1;
        int row = imgcount / 3;
        if (imgcount % 3 != 0) {
            row = (imgcount / 3) + 1;
        }
        int gv_height = row * 126;
        ViewGroup.LayoutParams lp = gridView.getLayoutParams();
        // Changing the existing LayoutParams object in place takes effect when the view is next
        // laid out; the height is not recomputed after removals.
        lp.height = DensityUtil.dip2px(gv_height);


        gridAdapter = new GridAdapter();
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The trailing "add" cell holds no image to remove.
                if (position >= imgs.length) {
                    return false;
                }
                // Both arrays lose the same index so that imgs[i] and imgs_id[i] still refer to
                // the same picture.
                imgs_id_remove(position);
                imgs_remove(position);
                gridAdapter.notifyDataSetChanged();
                return true;
            }
        });

        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        int cacheSize = maxMemory / 10;

        // The budget is a tenth of the heap limit and is counted in bitmap bytes, as on the picker
        // screen.
        mMemoryCaches = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * Copies every element except index into an array one shorter; e.g. length 4 and index 1 copy
     * slots 0, 2 and 3 into new slots 0, 1 and 2. index must be a valid position, and the length
     * must be at least 1.
     */
    private void imgs_id_remove(int index) {
        String[] temp = new String[imgs_id.length - 1];
        for (int i = 0; i < imgs_id.length; i++) {
            if (i < index) {
                temp[i] = imgs_id[i];
            } else if (i != index) {
                temp[i - 1] = imgs_id[i];
            }
        }

        imgs_id = temp;
    }

    /**
     * Same shift-copy as imgs_id_remove, applied to the URL array.
     */
    private void imgs_remove(int index) {
        String[] temp = new String[imgs.length - 1];
        for (int i = 0; i < imgs.length; i++) {
            if (i < index) {
                temp[i] = imgs[i];
            } else if (i != index) {
                temp[i - 1] = imgs[i];
            }
        }

        imgs = temp;
    }

    class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The extra cell is the add button; e.g. 2 images give 3 cells, and position 2 is the
            // add cell.
            return imgs.length + 1;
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
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            // the last cell is the "add image" button, which returns to the picker
            if (position == imgs.length) {
                viewHolder.iv.setImageResource(R.drawable.icon_addimg);
                viewHolder.iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            } else {
                String imgurl = imgs[position];
                String imgid = imgs_id[position];
                viewHolder.iv.setTag(imgid);
                // The item id serves as both the view tag and the tag the loader searches for;
                // images are requested at 50 by 50.
                setImg(viewHolder.iv, imgurl, imgid, 50, position);
            }


            return convertView;
        }
    }

    class ViewHolder {
        ImageView iv;
    }

    /**
     * Loads one image in the background, stores it in the cache and sets it on whichever grid view
     * still carries the tag; the null check skips views that are no longer in the grid.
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
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            byte[] data;
            Bitmap bitmap = null;
            try {
                imgurl = params[0];
                Log.d(tag, "doInBackground -> img:" + imgurl);
                data = TomoUtil.getImageFromUrl(imgurl);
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
                final ImageView iv = (ImageView) gridView.findViewWithTag(tag);
                if (iv != null) {
                    iv.setImageBitmap(result);
                }
            }
        }
    }


    /**
     * A cache hit shows the bitmap at once; a miss shows the blank placeholder until
     * AsyncLoadimgTask finishes.
     */
    void setImg(ImageView iv, String imgurl, String tag, int size, int pos) {
        Bitmap bitmap = getBitmapFromMemoryCaches(imgurl);
        if (bitmap == null) {
            iv.setImageResource(R.drawable.blank);
            new AsyncLoadimgTask(tag, size, pos).execute(imgurl);
        } else {
            iv.setImageBitmap(bitmap);
        }
    }


    Bitmap getBitmapFromMemoryCaches(String url) {
        return mMemoryCaches.get(url);
    }

    /**
     * Keeps the first bitmap stored for a URL and ignores later ones for the same key.
     */
    public void addBitmapToMemoryCaches(String url, Bitmap bitmap) {
        if (getBitmapFromMemoryCaches(url) == null) {
            mMemoryCaches.put(url, bitmap);
        }
    }

    /**
     * Joins the remaining ids with commas, e.g. ["a","b","c"] gives "a,b,c" and an empty array
     * gives "", then posts them as album_img together with the description.
     */
    public void done(View v) {
        final String desc = et_desc.getText().toString();
        Log.d(tag, "done -> desc:" + desc);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < imgs_id.length; i++) {
            sb.append(imgs_id[i]);
            if (i != imgs_id.length - 1) {
                sb.append(",");
            }
        }
        String ids = sb.toString();
        Log.d(tag, "done -> ids:" + ids);

        AjaxParams params = new AjaxParams();
        params.put("album_img", ids);
        params.put("desc", desc);

        FinalHttp fh = new FinalHttp();

        // appid, userid and topic_id go in the query string, while the ids and description go in
        // the POST form parameters.
        fh.post(TomoUtil.host_api + "203&appid=" + appid + "&userid=" + userid + "&topic_id=" + topic_id, params, new AjaxCallBack() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                Log.e("postlog", result.toString());
                try {
                    JSONObject json = new JSONObject(result.toString());
                    // Only code "1" counts as success; msg then carries the album id passed on to
                    // TopicJoinOkActivity.
                    if ("1".equals(json.getString("code"))) {
                        Intent intent = new Intent(cxt, TopicJoinOkActivity.class);
                        intent.putExtra(TomoUtil.intent_param_topicid, topic_id);
                        intent.putExtra(TomoUtil.intent_param_albumid, json.getString("msg"));
                        intent.putExtra(TomoUtil.intent_param_topic_title, topic_title);
                        // The money extra is added only when the value is not "0", so the next
                        // screen can tell from its presence whether an amount was returned.
                        if (!"0".equals(json.getString("money"))) {
                            intent.putExtra(TomoUtil.intent_param_money, json.getString("money"));
                        }
                        startActivity(intent);
                    } else {
                        // On any other code the server's msg is shown as a toast and the user
                        // stays on this screen; a response that does not parse as JSON is only
                        // printed.
                        Toast.makeText(TopicJoinPiclibPostActivity.this.context, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }
}
