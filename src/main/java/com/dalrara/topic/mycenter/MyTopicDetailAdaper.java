/*
 * Supplies a grid of square image cells for a list of maps, downloading each item's "img" URL and
 * using its "id" to identify it, and lets the caller toggle a selection per position. getView
 * draws a cell from the bitmap cached under "imgobj", or starts a Volley download that fills that
 * cache. A selected cell gets a check image layered over the photo. choiceState flips one position
 * and redraws, and getSelectedID reports the ids of the chosen positions.
 */
package com.dalrara.topic.mycenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.dalrara.topic.R;
import com.dalrara.util.TomoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class MyTopicDetailAdaper extends BaseAdapter {
    ArrayList<Map<String, Object>> datas;
    private final Context mContext;

    /**
     * One flag per position, sized once from the list in the constructor; choiceState and
     * getSelectedID index it by the same positions as datas.
     */
    private boolean[] isChice;

    public MyTopicDetailAdaper(Context context,
                               ArrayList<Map<String, Object>> data) {
        mContext = context;
        datas = data;

        isChice = new boolean[datas.size()];
        for (int i = 0; i < datas.size(); i++) {
            isChice[i] = false;
        }
    }

    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ImageView imageView;
        if (view == null) {
            imageView = new ImageView(mContext);
            // Each cell is 150 by 150 px with 8 px padding, and the photo is cropped to fill it; a
            // recycled view keeps these settings.
            imageView.setLayoutParams(new AbsListView.LayoutParams(150, 150));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(8, 8, 8, 8);
        } else {
            imageView = (ImageView) view;
        }
        // The position the view shows now: a download that ends after the view was reused for
        // another position only fills the cache.
        imageView.setTag(i);

        Map<String, Object> item = datas.get(i);
        // No cached bitmap yet, so it is downloaded. On an error nothing is cached, and the next
        // getView for this position tries again.
        if (null == item.get("imgobj")) {
            String img_url = (String) item.get("img");
            Log.d("grid", img_url);
            RequestQueue queue = TomoUtil.queue(imageView.getContext());
            final ImageView target = imageView;
            // A max width and height of 0 ask Volley for the image at its decoded size without
            // scaling; RGB_565 stores 2 bytes per pixel.
            ImageRequest imageRequest = new ImageRequest(
                    img_url,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            // The cache is written by the position captured when the request was
                            // made, not by whatever the recycled view shows now; the view is painted
                            // only while it still shows that position.
                            datas.get(i).put("imgobj", response);
                            if (!Integer.valueOf(i).equals(target.getTag())) {
                                return;
                            }
                            target.setImageBitmap(response);

                            Drawable[] array = new Drawable[2];
                            Bitmap bitmapCheck;
                            LayerDrawable la;
                            // A selected cell stacks the photo and the checked image. Only the
                            // check layer is inset, 140 from the top and 210 from the right of the
                            // drawable's bounds, while the photo layer fills them.
                            if (isChice[i]) {

                                bitmapCheck = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.checked);

                                array[0] = new BitmapDrawable(response);
                                array[1] = new BitmapDrawable(bitmapCheck);
                                la = new LayerDrawable(array);
                                // 第一个参数int index表示那层layer
                                // 第二个参数表示左边矫正的位置值 dx
                                // 第三个参数表示上边矫正的位置值 dy
                                // 第四个参数表示右边矫正的位置值 dr
                                // 第五个参数表示下边矫正的位置值 db
                                la.setLayerInset(0, 0, 0, 0, 0);
                                la.setLayerInset(1, 0, 140, 210, 0);

                            } else {

                                // An unselected cell uses a single layer, so the two-slot array is
                                // replaced.
                                array = new Drawable[1];
                                array[0] = new BitmapDrawable(response);
                                la = new LayerDrawable(array);
                                la.setLayerInset(0, 0, 0, 0, 0);

                            }

                            target.setImageDrawable(la);
                        }
                    }, 0, 0, Bitmap.Config.RGB_565,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });


            queue.add(imageRequest);
        } else {
            // Cached bitmap: the same layering as in the download callback, drawn at once without
            // a request.
            Bitmap response = (Bitmap) (item.get("imgobj"));

            Drawable[] array = new Drawable[2];
            Bitmap bitmapCheck;
            LayerDrawable la;
            if (isChice[i]) {

                bitmapCheck = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.checked);

                array[0] = new BitmapDrawable(response);
                array[1] = new BitmapDrawable(bitmapCheck);
                la = new LayerDrawable(array);
                // 第一个参数int index表示那层layer
                // 第二个参数表示左边矫正的位置值 dx
                // 第三个参数表示上边矫正的位置值 dy
                // 第四个参数表示右边矫正的位置值 dr
                // 第五个参数表示下边矫正的位置值 db
                la.setLayerInset(0, 0, 0, 0, 0);
                la.setLayerInset(1, 0, 140, 210, 0);

            } else {

                array = new Drawable[1];
                array[0] = new BitmapDrawable(response);
                la = new LayerDrawable(array);
                la.setLayerInset(0, 0, 0, 0, 0);

            }

            imageView.setImageDrawable(la);

        }
        return imageView;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    /**
     * After the flip, the redraw rebuilds the cell from the cache with or without the check. The
     * position must be below the list size at construction.
     */
    public void choiceState(int position) {
        isChice[position] = !isChice[position];
        this.notifyDataSetChanged();
    }

    /**
     * Walks the positions in ascending order, so the ids come out in list order; an empty result
     * means nothing is selected.
     */
    public List<String> getSelectedID() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < isChice.length; i++) {
            if (isChice[i] == true) {
                String id = (String) (datas.get(i).get("id"));
                Log.d("getSelectedID", i + "," + id);
                ids.add(id);
            }
        }
        return ids;
    }


}
