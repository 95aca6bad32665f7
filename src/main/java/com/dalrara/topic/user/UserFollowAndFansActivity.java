/*
 * Loads one page of users from the server and lists each one with a nickname, a follow state and a
 * head image. getData fetches on a plain thread and hands the body to handler, which on the main
 * thread appends parsed rows to datas and refreshes MyAdapter. For each row, setImg shows a bitmap
 * from the LRU cache keyed by image URL. On a miss it shows a placeholder while an
 * AsyncLoadimgTask downloads, shrinks and rounds the image, caches it and sets it on whichever
 * ImageView still carries that row's user id as its tag.
 */
package com.dalrara.topic.user;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.util.TomoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 关注 粉丝
 */
public class UserFollowAndFansActivity extends BaseActivity {
    TextView txt_title;
    ListView lv_users;
    MyAdapter myAdapter;
    List<Map<String, String>> datas;
    LruCache<String, Bitmap> mMemoryCaches;

    String has_more = "y";
    int page = 1, num = 10;
    /**
     * Request code chosen in onCreate: 121 when utype is "follow", 120 otherwise.
     */
    int action = 0;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_user_follow_and_fans );

        /*******************
         * 初始化LRUCACHE
         *********************/
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // A tenth of the VM's maximum heap in bytes, matching sizeOf below, which weighs each
        // entry by getByteCount: with a 256 MB limit the cache holds about 25.6 MB of bitmaps
        // before evicting the least recently used.
        int cacheSize = maxMemory / 10;

        mMemoryCaches = new LruCache<String, Bitmap>( cacheSize ) {

            @Override
            protected int sizeOf (String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        /**************************************************************/


        datas = new ArrayList<>();

        txt_title = (TextView) findViewById( R.id.txt_title );
        lv_users = (ListView) findViewById( R.id.lv_users );

        //加载listview
        myAdapter = new MyAdapter();
        lv_users.setAdapter( myAdapter );

        // utype is the literal "follow", so action is set to 121 here.
        String utype = "follow";
        //fans 120|follow 121

        if ("follow".equals( utype )) {
            action = 121;
        } else {
            action = 120;
        }

        //开始加载
        getData();
    }


    /**
     * 加载数据
     */
    void getData () {
        // action becomes the request code, followed by fixed appid and userid values and the
        // paging fields; with the defaults it asks for page 1 with 10 users.
        final String url = TomoUtil.host_api + action + "&appid=110&userid=34481&page=" + page + "&num=" + num;
        Log.d( tag, "getData -> url: " + url );
        // The network call runs off the main thread; only the handler touches datas and the
        // adapter, and it does so on the main thread.
        new Thread( new Runnable() {
            @Override
            public void run () {
                String res = TomoUtil.req_get( url );
                Message msg = handler.obtainMessage();
                msg.obj = res;
                handler.sendMessage( msg );
            }
        } ).start();
    }

    //解析返回的列表数据
    Handler handler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
            super.handleMessage( msg );
            // A null or non-JSON body makes the JSONObject constructor throw; the catch swallows
            // it and the list is still refreshed with the rows it already had.
            String res = (String) msg.obj;
            try {
                JSONObject obj = new JSONObject( res );
                JSONArray arr = obj.getJSONArray( "list" );
                has_more = obj.getString( "hasmore" );
                // Rows are appended to the existing list; if an item lacks one of the four keys,
                // getString throws and the loop stops, keeping the rows added before it.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.getJSONObject( i );
                    Map<String, String> map = new HashMap<String, String>();
                    map.put( "uid", item.getString( "user_id" ) );
                    map.put( "headimg", item.getString( "headimgurl" ) );
                    map.put( "nick", item.getString( "real_name" ) );
                    map.put( "is_follow", item.getString( "is_follow" ) );
                    datas.add( map );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            myAdapter.notifyDataSetChanged();
        }
    };


    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount () {
            return datas.size();
        }

        @Override
        public Object getItem (int i) {
            return null;
        }

        @Override
        public long getItemId (int i) {
            return 0;
        }

        @Override
        public View getView (int i, View view, ViewGroup viewGroup) {
            ViewHoler holder = null;
            // A new row inflates the layout and stores its views in a ViewHoler tag, while a
            // recycled row reads them back, so every field below must be set again for the new
            // position.
            if (view == null) {
                view = LayoutInflater.from( context ).inflate( R.layout.follow_fans_listitem, null );
                ImageView headimg = (ImageView) view.findViewById( R.id.headimg );
                ImageView icon_isfollow = (ImageView) view.findViewById( R.id.icon_isfollow );
                TextView nick = (TextView) view.findViewById( R.id.nick );
                TextView txt_isfollow = (TextView) view.findViewById( R.id.txt_isfollow );

                holder = new ViewHoler();
                holder.headimg = headimg;
                holder.nick = nick;
                holder.icon_isfollow = icon_isfollow;
                holder.txt_isfollow = txt_isfollow;

                view.setTag( holder );
            } else {
                holder = (ViewHoler) view.getTag();
            }

            Map<String, String> item = datas.get( i );
            holder.nick.setText( item.get( "nick" ) );
            String str_isfollow = "关注", is_follow = item.get( "is_follow" );
            int res_isfollow = R.drawable.icon_follow_add;
            // Only the exact value "y" counts as followed; anything else, null included, shows the
            // add state.
            if ("y".equals( is_follow )) {
                str_isfollow = "已关注";
                res_isfollow = R.drawable.icon_follow_now;
            }
            holder.txt_isfollow.setText( str_isfollow );
            holder.icon_isfollow.setImageResource( res_isfollow );

            String user_id = item.get( "uid" );
            String headimgurl = item.get( "headimg" );
            // The user id tag lets AsyncLoadimgTask find this view later; once the row is reused
            // for another user the tag changes and the old download no longer lands on it.
            holder.headimg.setTag( user_id );
            int size = 32;
            setImg( holder.headimg, headimgurl, user_id, size );
            return view;
        }
    }

    class ViewHoler {
        ImageView headimg;
        TextView nick;

        ImageView icon_isfollow;
        TextView txt_isfollow;
    }

    void setImg (ImageView iv, String imgurl, String tag, int size) {
        Bitmap bitmap = getBitmapFromMemoryCaches( imgurl );
        if (bitmap == null) {
            iv.setImageResource( R.drawable.blank );
            //填充一份小背景图
            Bitmap round = TomoUtil.toRoundCorner( TomoUtil.BitmapSmall( context, R.drawable.blank, size, size ) );
            iv.setImageBitmap( round );

            // Each miss starts its own task; the argument to execute is not read, because
            // doInBackground uses the url field set in the constructor.
            AsyncLoadimgTask asyncLoadimgTask = new AsyncLoadimgTask( imgurl, tag, size );
            asyncLoadimgTask.execute( imgurl );
        } else {
            iv.setImageBitmap( bitmap );
        }
    }


    Bitmap getBitmapFromMemoryCaches (String url) {
        return mMemoryCaches.get( url );
    }

    public void addBitmapToMemoryCaches (String url, Bitmap bitmap) {

        // Only the first bitmap stored for a URL is kept; a later download of the same URL is
        // dropped.
        if (getBitmapFromMemoryCaches( url ) == null) {
            mMemoryCaches.put( url, bitmap );
        }

    }

    class AsyncLoadimgTask extends AsyncTask<String, Void, Bitmap> {
        String url;
        String tag;
        int size;

        public AsyncLoadimgTask (String url, String tag, int size) {
            Log.d( tag, "AsyncLoadimgTask -> img:" + url );
            this.url = url;
            this.tag = tag;
            this.size = size;
        }

        @Override
        protected Bitmap doInBackground (String... strings) {
            Bitmap bitmap = null;
            try {
                // Any failure in download or decoding is caught and yields null, so onPostExecute
                // skips caching and the placeholder stays.
                byte[] data = TomoUtil.getImageFromUrl( url );
                bitmap = TomoUtil.toRoundCorner( TomoUtil.BitmapSmall( context, data, size, size ) );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute (Bitmap bitmap) {
            super.onPostExecute( bitmap );
            if (bitmap != null) {
                addBitmapToMemoryCaches( url, bitmap );

                // findViewWithTag searches the list's current rows for the user id; if that row
                // has scrolled away or been reused, it returns null and only the cache is filled.
                ImageView iv = (ImageView) lv_users.findViewWithTag( tag );
                if (iv != null) {
                    iv.setImageBitmap( bitmap );
                }

            }
        }
    }

}
