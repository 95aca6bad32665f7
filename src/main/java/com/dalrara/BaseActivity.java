/*
 * Base screen that the app's activities extend. It fixes a title-less portrait window and reports
 * resume and pause to StatService. It also loads images into ImageViews through a local file, then
 * an in-memory LRU cache, then a download. setLoadedImg runs that lookup on the UI thread and
 * hands downloads to LoadImgTask, whose callback scales, optionally rounds, caches, saves and
 * displays the result. BaseAsyncLoadimgTask does the same lookup entirely on a worker thread. The
 * cache is created in onCreate, so the image methods work only after onCreate has run.
 */
package com.dalrara;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.dalrara.topic.R;
import com.dalrara.topic.activity.UserInfoActivity;
import com.dalrara.util.TomoUtil;

public class BaseActivity extends Activity {


    public Context context;

    /**
     * Built from the runtime class, so each subclass logs under its own class name; for this class
     * itself it is "[com.dalrara.BaseActivity]".
     */
    public String tag = "[" + this.getClass().getName() + "]";

    /**
     * Shared by both image loaders, keyed by image URL and measured in bytes (see initImgCache).
     */
    LruCache<String, Bitmap> imgCache;

    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this has to come
        // before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Set before the image cache and loaders exist, since they and StatService read context.
        this.context = this;
        initImgCache();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
    }

    /**
     * Caps the cache at one tenth of the VM's maximum heap, counted in bytes. With a 64 MB heap
     * the limit is 6,710,886 bytes, and least recently used bitmaps are evicted once their summed
     * sizes pass it.
     */
    private void initImgCache() {
        //获取当前可用内存
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        //内存图片缩存框架
        int cacheSize = maxMemory / 10;

        imgCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counting bytes makes the byte limit above meaningful; the default sizeOf would
                // count each bitmap as 1.
                return value.getByteCount();
            }
        };
    }

    public void goback(View v) {
        finish();
    }

    /** The layouts shared with the newer screens call onClick: their back button goes back here. */
    public void onClick(View v) {
        if (v.getId() == R.id.go_back) {
            goback(v);
        }
    }

    public String getAppid() {
        return TomoUtil.getAppid();
    }

    /**
     * A null key is answered with null rather than passed to LruCache, which rejects null keys.
     */
    protected Bitmap getImgFromCache(String key) {
        if (key == null) {
            return null;
        } else {
            return imgCache.get(key);
        }
    }

    /**
     * Keeps the first bitmap stored for a URL. A later bitmap for the same key is dropped instead
     * of replacing it, and a null bitmap is ignored.
     */
    protected void addImgToCache(String key, Bitmap bitmap) {
        if (bitmap != null && getImgFromCache(key) == null) {
            imgCache.put(key, bitmap);
        }
    }

    //加载图片组件
    public void setLoadedImg(Context context, ImageView iv, String url, String tag, int width, boolean rounded) {
        // The first child of the content frame is the root of the layout given to setContentView.
        // It is searched later to find the image view by its tag.
        View rootView = ((ViewGroup) ((Activity) context).findViewById(android.R.id.content)).getChildAt(0);
        setLoadedImg(rootView, iv, url, tag, width, rounded);
    }

    /**
     * Shows a placeholder at once and fills in the real image later. For a blank URL the blank
     * drawable is shown, scaled to width x width and rounded if asked. On a cache miss the
     * download callback looks the target up by tag under rootView rather than using iv, so a view
     * re-tagged meanwhile, such as a recycled row, does not receive the wrong image.
     */
    public void setLoadedImg(View rootView, ImageView iv, String url, String tag, int width, boolean rounded) {
        //没有图片
        if (TomoUtil.isBlank(url)) {
            if (rounded) {
                Bitmap bm = TomoUtil.BitmapSmall(context, R.drawable.blank, width, width);
                iv.setImageBitmap(TomoUtil.toRoundCorner(bm));
            } else {
                iv.setImageResource(R.drawable.blank);
            }
        }
        //有图片
        else {
            //从本地加载图片
            Bitmap locimg = TomoUtil.getBitmapFromLocal(url);
            if (locimg != null) {
                addImgToCache(url, locimg);
                iv.setImageBitmap(locimg);
            }
            // Read back from the cache even after a local hit, so an entry already cached for this
            // URL wins over the freshly read file.
            Bitmap bitmap = getImgFromCache(url);
            //缓存里没有图片
            if (bitmap == null) {
                // Placeholder shown until the download callback runs on the UI thread.
                iv.setImageResource(R.drawable.blank);
                LoadImgTask loadImgTask = new LoadImgTask(new LoadImgCallback() {
                    @Override
                    public void dowith(byte[] data) {
                        Bitmap bm;
                        if (rounded) {
                            // With null or empty data (a failed download), the blank drawable is
                            // used and is neither cached nor saved, so a later load tries again.
                            if (data != null && data.length != 0) {
                                bm = TomoUtil.toRoundCorner(TomoUtil.BitmapSmall(BaseActivity.this.context, data, width, width));
                                addImgToCache(url, bm);
                            } else {
                                bm = TomoUtil.toRoundCorner(TomoUtil.BitmapSmall(BaseActivity.this.context, R.drawable.blank, width, width));
                            }
                        } else {
                            if (data != null && data.length != 0) {
                                bm = TomoUtil.BitmapSmall(BaseActivity.this.context, data, width, width);
                                addImgToCache(url, bm);
                            } else {
                                bm = TomoUtil.BitmapSmall(BaseActivity.this.context, R.drawable.blank, width, width);
                            }
                        }
                        if (bm != null && data != null && data.length != 0) {
                            TomoUtil.saveBitmapToLocal(url, bm);
                        }
                        ImageView img = (ImageView) rootView.findViewWithTag(tag);
                        if (img != null) {
                            img.setImageBitmap(bm);
                        }
                    }
                });
                loadImgTask.execute(url);
            } else {
                iv.setImageBitmap(bitmap);
            }
        }
    }


    /**
     * Does the whole local-file, download, scale, save and cache sequence off the UI thread,
     * scaling to width x height. Any exception leaves the result null, and the blank drawable is
     * shown instead. Unlike setLoadedImg, it writes straight into iv.
     */
    public class BaseAsyncLoadimgTask extends AsyncTask<String, Void, Bitmap> {
        String tag;
        int width, height;
        ImageView iv;
        String url;

        public BaseAsyncLoadimgTask(ImageView iv, String tag, int width, int height) {
            this.tag = tag;
            this.width = width;
            this.height = height;
            this.iv = iv;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {

            // Kept in a field so onPostExecute, which runs later on the UI thread, caches under
            // the same key.
            url = strings[0];

            Bitmap bitmap = TomoUtil.getBitmapFromLocal(url);
            if (bitmap != null) {
                addImgToCache(url, bitmap);
            } else {
                try {
                    byte[] data = TomoUtil.getImageFromUrl(url);
                    bitmap = TomoUtil.BitmapSmall(context, data, width, height);
                    TomoUtil.saveBitmapToLocal(url, bitmap);
                    addImgToCache(url, bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                // Repeats the add from doInBackground; addImgToCache ignores it when the URL is
                // already cached.
                addImgToCache(url, bitmap);
                iv.setImageBitmap(bitmap);
            } else {
                iv.setImageResource(R.drawable.blank);
            }
        }
    }

    public interface LoadImgCallback {
        void dowith(byte[] bytes);
    }

    /**
     * Only downloads the bytes; decoding, caching and display are all left to the callback. A
     * failed download still delivers null to the callback, so the callback must not be null.
     */
    public class LoadImgTask extends AsyncTask<String, Void, byte[]> {
        LoadImgCallback loadImgCallback;

        public LoadImgTask(LoadImgCallback callback) {
            loadImgCallback = callback;
        }

        @Override
        protected byte[] doInBackground(String... strings) {
            byte[] data = null;
            try {
                data = TomoUtil.getImageFromUrl(strings[0]);
            } catch (Exception e) {
                e.printStackTrace();
                // String.valueOf turns a null exception message into "null", since Log.e rejects a
                // null message.
                Log.e(tag, String.valueOf(e.getMessage()));
            }
            return data;
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            super.onPostExecute(bytes);
            loadImgCallback.dowith(bytes);
        }
    }


    /**
     * The clicked view's tag must hold the user id as a String, or the cast fails. The id is
     * passed under the extra key below.
     */
    public void goShowUser(View view) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        Log.e("showuser", view.getTag() + "");
        intent.putExtra("com.dalrara.topic.activity.UserInfoActivity.userid", (String) view.getTag());
        startActivity(intent);
    }

    public void zhezhao(View v) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with StatService.onPause so the statistics service sees each period the screen is
        // in front.
        StatService.onResume(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(context);
    }


}
