/*
 * Shows a paged list of topics for one topic type in three tabs: recommend (type 1), hot (type 2)
 * and new (type 3). Each tab has its own ListView, pull-to-refresh frame, footer, adapter, item
 * list, page counter and has-more flag. Tab clicks, pull-to-refresh and scrolling to the bottom
 * all go through getDate, which builds a URL from the shared page field and sends a Volley GET, or
 * reads the cached reply for that URL when offline. Replies pass through parseListItemDate, which
 * advances the tab's page and fills its list, and then refreshData redraws that tab and ends its
 * footer and pull animation. The isDoing flag and the url field are shared by all tabs, so getDate
 * sends nothing while any request is outstanding, and ReqOk caches under the last URL built.
 */
package com.dalrara.topic.publish;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lidroid.xutils.BitmapUtils;
import com.dalrara.topic.R;
import com.dalrara.topic.bean.TopicListItem;
import com.dalrara.util.CacheData;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Suppresses the lint warning that fragments should have only a no-argument constructor, which the
 * one-argument constructor below would raise.
 */
@SuppressLint("ValidFragment")
public class FragmentTopic2 extends Fragment implements View.OnClickListener {
    String tag = "[FragmentTopic]";
    /**
     * Busy flag shared by every tab: getDate sends nothing while it is set, and parseListItemDate,
     * ReqErr and tab clicks clear it.
     */
    private boolean isDoing;
    String topictypeid = "";
    String appid = TomoUtil.getAppid();
    /**
     * Page number written into the next request URL. It is shared, so each tab copies its own
     * counter into it on a tab click and after each parsed reply, and pull-to-refresh sets it back
     * to 1.
     */
    int page = 1;
    /**
     * Items asked for per request, sent as num in the URL.
     */
    int perpage_num = 10;
    /**
     * Taken from the inflated view in onCreateView and used by nearly every method, so none of
     * them may run before onCreateView.
     */
    Context cxt;
    String userid;
    BitmapUtils bitmapUtils;

    ListView topic_list_zuire;
    ListView topic_list_tuijian;
    ListView topic_list_zuixin;
    RelativeLayout tab_hot;
    RelativeLayout tab_recommend;
    RelativeLayout tab_new;
    TextView tab_hot_title;
    TextView tab_recommend_title;
    TextView tab_new_title;
    View tab_hot_bottomline;
    View tab_recommend_bottomline;
    View tab_new_bottomline;
    LinearLayout.LayoutParams layoutParams;

    /**
     * Backing lists for the three tabs. Each adapter holds the same list object, so
     * parseListItemDate fills them in place and refreshData only needs notifyDataSetChanged.
     */
    List<TopicListItem> ls_topic_tuijian = new ArrayList<TopicListItem>();
    List<TopicListItem> ls_topic_zuixin = new ArrayList<TopicListItem>();
    List<TopicListItem> ls_topic_zuire = new ArrayList<TopicListItem>();

    TopicAdapter tuijianAdapter;
    TopicAdapter zuireAdapter;
    TopicAdapter zuixinAdapter;

    /**
     * Last hasmore value from the server per tab; getDate stops asking for pages once it is not
     * "y", and pull-to-refresh resets it to "y".
     */
    String tuijianhasmore = "y";
    String zuirehasmore = "y";
    String zuixinhasmore = "y";

    /**
     * Position of the last visible row per list, set in onScroll. Each list has a header at
     * position 0, so a value equal to the adapter count means the last topic row is showing.
     */
    int tuijianlastitem = 0;
    int zuixinlastitem = 0;
    int zuirelastitem = 0;

    /**
     * Next page each tab will request; parseListItemDate increments it after every parsed reply,
     * so it is 2 right after the first page arrives.
     */
    int pagetuijian = 1;
    int pagezuire = 1;
    int pagezuixin = 1;

    public FragmentTopic2() {
    }

    /**
     * When the system recreates this fragment it uses the no-argument constructor, so topictypeid
     * falls back to its field initializer; onCreateView then reads it from the arguments set here.
     */
    public FragmentTopic2(String topictypeid) {
        this.topictypeid = topictypeid;
        Log.e("TAG", topictypeid);
        Bundle args = new Bundle();
        args.putString("topictypeid", topictypeid);
        setArguments(args);
    }

    /**
     * Pull-to-refresh frames wrapping the three lists; onClick shows one and hides the other two.
     */
    private PtrClassicFrameLayout tuijian_head;
    private PtrClassicFrameLayout zuire_head;
    private PtrClassicFrameLayout zuixin_head;

    /**
     * Footers showing load status. Each holds a single TextView at child 0, which getDate
     * rewrites.
     */
    private LinearLayout tuijian_layout_footer;
    private LinearLayout zuixin_layout_footer;
    private LinearLayout zuire_layout_footer;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_fragment_topic,
                container, false);
        cxt = view.getContext();
        if (topictypeid.isEmpty() && getArguments() != null) {
            topictypeid = getArguments().getString("topictypeid");
        }
        // Thumbnail loader used by getView; rows show blank while an image loads and blank2 if the
        // load fails.
        bitmapUtils = new BitmapUtils(cxt);
        bitmapUtils.configDefaultLoadingImage(R.drawable.blank);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.blank2);

        userid = TomoUtil.getUserid(cxt);

        // The memory cache is sized in bytes, because sizeOf returns each bitmap's byte count. It
        // gets a tenth of the heap limit: with maxMemory at 268,435,456 bytes that is 26,843,545
        // bytes.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        int cacheSize = maxMemory / 10;
        mMemoryCaches = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        topic_list_zuire = (ListView) view.findViewById(R.id.topic_list_zuire);
        topic_list_tuijian = (ListView) view
                .findViewById(R.id.topic_list_tuijian);
        topic_list_zuixin = (ListView) view
                .findViewById(R.id.topic_list_zuixin);

        // Each list gets a hidden header. A GONE header still takes list position 0, so topic i
        // sits at position i + 1, which the ScrollListener comparisons rely on.
        topic_list_tuijian.addHeaderView(getHead());
        topic_list_zuixin.addHeaderView(getHead());
        topic_list_zuire.addHeaderView(getHead());

        tuijian_head = (PtrClassicFrameLayout) view
                .findViewById(R.id.topic_list_tuijian_head);
        zuire_head = (PtrClassicFrameLayout) view
                .findViewById(R.id.topic_list_zuire_head);
        zuixin_head = (PtrClassicFrameLayout) view
                .findViewById(R.id.topic_list_zuixin_head);

        tuijian_head.setLastUpdateTimeRelateObject(this);
        zuire_head.setLastUpdateTimeRelateObject(this);
        zuixin_head.setLastUpdateTimeRelateObject(this);

        zuixin_head.setBackgroundColor(0xf5f5f5);
        zuire_head.setBackgroundColor(0xf5f5f5);
        tuijian_head.setBackgroundColor(0xf5f5f5);

        // Pull-to-refresh for the recommend tab resets its scroll marker, has-more flag and both
        // page counters to 1. getDate then asks for page 1, and parseListItemDate sees page 2
        // after its increment and clears the list before adding rows.
        tuijian_head.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                tuijianlastitem = 0;

                tuijianhasmore = "y";

                pagetuijian = 1;
                page = 1;
                getDate(1);
            }

            @Override
            public boolean checkCanDoRefresh(final PtrFrameLayout frame,
                    final View content, final View header) {
                // A refresh may start only when the list is scrolled to its top, as judged by the
                // library's default check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        content, header);
            }
        });

        tuijian_head.postDelayed(new Runnable() {

            @Override
            public void run() {
            }
        }, 100);

        // Same reset for the hot tab, type 2.
        zuire_head.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                zuirelastitem = 0;

                zuirehasmore = "y";

                pagezuire = 1;
                page = 1;
                getDate(2);
            }

            @Override
            public boolean checkCanDoRefresh(final PtrFrameLayout frame,
                    final View content, final View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        content, header);
            }
        });

        zuire_head.postDelayed(new Runnable() {

            @Override
            public void run() {
            }
        }, 100);

        // Same reset for the new tab, type 3.
        zuixin_head.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                zuixinlastitem = 0;

                zuixinhasmore = "y";

                pagezuixin = 1;
                page = 1;
                getDate(3);
            }

            @Override
            public boolean checkCanDoRefresh(final PtrFrameLayout frame,
                    final View content, final View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        content, header);
            }
        });

        zuixin_head.postDelayed(new Runnable() {

            @Override
            public void run() {
            }
        }, 100);

        // Each footer is attached while setAdapter runs and then detached, so the list starts
        // without it. onScroll attaches it again near the bottom, and getDate and refreshData
        // detach it.
        tuijian_layout_footer = initFooterView();
        zuixin_layout_footer = initFooterView();
        zuire_layout_footer = initFooterView();
        topic_list_tuijian.addFooterView(tuijian_layout_footer);
        // A separate ScrollListener serves each list; it switches on the list's view id.
        topic_list_tuijian.setOnScrollListener(new ScrollListener());
        tuijianAdapter = new TopicAdapter(ls_topic_tuijian, 1);
        topic_list_tuijian.setAdapter(tuijianAdapter);
        topic_list_tuijian.removeFooterView(tuijian_layout_footer);

        topic_list_zuire.addFooterView(zuire_layout_footer);
        topic_list_zuire.setOnScrollListener(new ScrollListener());
        zuireAdapter = new TopicAdapter(ls_topic_zuire, 2);
        topic_list_zuire.setAdapter(zuireAdapter);
        topic_list_zuire.removeFooterView(zuire_layout_footer);

        topic_list_zuixin.addFooterView(zuixin_layout_footer);
        topic_list_zuixin.setOnScrollListener(new ScrollListener());
        zuixinAdapter = new TopicAdapter(ls_topic_zuixin, 3);
        topic_list_zuixin.setAdapter(zuixinAdapter);
        topic_list_zuixin.removeFooterView(zuixin_layout_footer);

        tab_recommend = (RelativeLayout) view.findViewById(R.id.tab_recommend);
        tab_recommend.setOnClickListener(this);

        tab_hot = (RelativeLayout) view.findViewById(R.id.tab_hot);
        tab_hot.setOnClickListener(this);

        tab_new = (RelativeLayout) view.findViewById(R.id.tab_new);
        tab_new.setOnClickListener(this);

        tab_recommend_title = (TextView) view
                .findViewById(R.id.tab_recommend_title);
        tab_hot_title = (TextView) view.findViewById(R.id.tab_hot_title);
        tab_new_title = (TextView) view.findViewById(R.id.tab_new_title);

        tab_recommend_bottomline = view
                .findViewById(R.id.tab_recommend_bottomline);
        tab_hot_bottomline = view.findViewById(R.id.tab_hot_bottomline);
        tab_new_bottomline = view.findViewById(R.id.tab_new_bottomline);

        // The first load is for the recommend tab only. The other tabs load on their first click,
        // while their list is still empty.
        getDate(1);
        getLayoutParams();

        return view;
    }

    /**
     * The header is inflated as GONE, so it takes a list position but shows nothing. Each list
     * needs its own instance because a view can have only one parent.
     */
    private View getHead() {
        View view = View.inflate(cxt, R.layout.my_topic_head, null);
        view.setVisibility(View.GONE);
        return view;
    }

    /**
     * Tab switch: highlights the chosen tab, shows only its pull-to-refresh frame, copies its page
     * counter into the shared page, and fetches only while its list is still empty. A click on any
     * other view leaves all tabs unhighlighted and fetches nothing.
     */
    @Override
    public void onClick(View v) {
        int type = 1;
        boolean isGet = false;
        int id = v.getId();
        cleartabs();
        int seled = Color.rgb(253, 209, 0);
        if (id == R.id.tab_recommend) {
            tab_recommend_title.setTextColor(seled);
            tab_recommend_bottomline.setBackgroundColor(seled);
            tuijian_head.setVisibility(View.VISIBLE);
            zuire_head.setVisibility(View.GONE);
            zuixin_head.setVisibility(View.GONE);
            if (ls_topic_tuijian.size() == 0) {
                isGet = true;
            } else {
                isGet = false;
            }
            type = 1;
            page = pagetuijian;
        } else if (id == R.id.tab_hot) {
            tab_hot_title.setTextColor(seled);
            tab_hot_bottomline.setBackgroundColor(seled);
            zuire_head.setVisibility(View.VISIBLE);
            zuixin_head.setVisibility(View.GONE);
            tuijian_head.setVisibility(View.GONE);
            if (ls_topic_zuire.size() == 0) {
                isGet = true;
            } else {
                isGet = false;
            }
            type = 2;
            page = pagezuire;
        } else if (id == R.id.tab_new) {
            tab_new_title.setTextColor(seled);
            tab_new_bottomline.setBackgroundColor(seled);
            zuixin_head.setVisibility(View.VISIBLE);
            zuire_head.setVisibility(View.GONE);
            tuijian_head.setVisibility(View.GONE);
            if (ls_topic_zuixin.size() == 0) {
                isGet = true;
            } else {
                isGet = false;
            }
            type = 3;
            page = pagezuixin;
        }
        // Cleared so that a request still outstanding for another tab does not make getDate skip
        // this tab's first load.
        isDoing = false;
        if (isGet) {
            getDate(type);
        }
    }

    /**
     * Builds the square size that getView applies to every thumbnail slot, three per row with a
     * right margin.
     */
    private void getLayoutParams() {
        int width = 0;
        float scale = Resources.getSystem().getDisplayMetrics().density;
        width = MV.getScreenWidth(cxt);

        // Screen width (MV.getScreenWidth) minus 28dp, split three ways, gives the
        // side of each square thumbnail. For example, at density 2 and 1280 px: 28*2+0.5 truncates
        // to 56, and 1224/3 = 408 px. The right margin works out the same way: 4dp is 8 px.
        width = width - (int) (14 * 2 * scale + 0.5f);
        width = width / 3;

        layoutParams = new LinearLayout.LayoutParams(width, width);
        layoutParams.setMargins(0, 0, (int) (2 * 2 * scale + 0.5f), 0);
    }

    /**
     * Sets all three tab titles to dark grey and their bottom lines to white before onClick
     * highlights one.
     */
    public void cleartabs() {
        int color_text = Color.rgb(51, 51, 51);

        tab_recommend_title.setTextColor(color_text);
        tab_hot_title.setTextColor(color_text);
        tab_new_title.setTextColor(color_text);

        int color_bottomline = Color.rgb(255, 255, 255);

        tab_recommend_bottomline.setBackgroundColor(color_bottomline);
        tab_hot_bottomline.setBackgroundColor(color_bottomline);
        tab_new_bottomline.setBackgroundColor(color_bottomline);
    }

    /**
     * Volley success handler bound to the tab type that made the request.
     */
    private class ReqOk implements Response.Listener<String> {
        int type;

        ReqOk(int type) {
            this.type = type;
        }

        @Override
        public void onResponse(String response) {
            Log.d(tag, "topic:" + response);
            // Only first pages are cached, under the shared url field, which holds the URL the
            // latest getDate built. That is the key the offline branch of getDate reads back.
            if (page == 1) {
                CacheData.put(cxt, url, response);
            }
            // Parsing comes before refreshData so the adapter already holds the new rows when it
            // is notified.
            parseListItemDate(response, type);
            refreshData(type);
        }
    }

    /**
     * Volley error handler bound to the requesting tab type; the list and the page counters stay
     * as they were.
     */
    private class ReqErr implements Response.ErrorListener {
        int type;

        ReqErr(int type) {
            this.type = type;
        }

        /** Like a reply: the busy flag is cleared, and the tab's footer and pull animation end. */
        @Override
        public void onErrorResponse(VolleyError error) {
            isDoing = false;
            refreshData(type);
        }
    }

    /**
     * The single entry point for loading a tab's next page. It first drops the tab's footer. If
     * the tab's has-more flag is not "y", it sets the footer text to "没有更多了" and stops, so that
     * text is what shows when onScroll next attaches the footer.
     */
    private void getDate(int type) {
        switch (type) {
        case 1:
            topic_list_tuijian.removeFooterView(tuijian_layout_footer);
            if (!"y".equals(tuijianhasmore)) {
                ((TextView) tuijian_layout_footer.getChildAt(0)).setText("没有更多了");
                return;
            }
            break;
        case 2:
            topic_list_zuire.removeFooterView(zuire_layout_footer);
            if (!"y".equals(zuirehasmore)) {
                ((TextView) zuire_layout_footer.getChildAt(0)).setText("没有更多了");
                return;
            }
            break;
        case 3:
            topic_list_zuixin.removeFooterView(zuixin_layout_footer);
            if (!"y".equals(zuixinhasmore)) {
                ((TextView) zuixin_layout_footer.getChildAt(0)).setText("没有更多了");
                return;
            }
            break;
        default:
            break;
        }
        // While a request is outstanding, further calls from any tab build nothing;
        // parseListItemDate, ReqErr or onClick clears the flag.
        if (!isDoing) {
            isDoing = true;
            // Example: page 1 of the hot tab appends "202&appid=", the appid,
            // "&page=1&num=10&type=2&topictypeid=", the type id, "&userid=" and the user id to
            // host_api. The URL is kept in a field because ReqOk uses it as the cache key.
            url = TomoUtil.host_api + "202&appid=" + appid + "&page=" + page
                    + "&num=" + perpage_num + "&type=" + type + "&topictypeid="
                    + topictypeid + "&userid=" + userid;
            Log.d("wangbing", "url:" + url);
            if (TomoUtil.isConnNet(cxt)) {
                RequestQueue queue = TomoUtil.queue(cxt);
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new ReqOk(type), new ReqErr(type));
                queue.add(stringRequest);
            } else {
                Toast.makeText(cxt, "请检查网络", Toast.LENGTH_SHORT).show();
                String cache = (String) CacheData.get(cxt, url, "");
                parseListItemDate(cache, type);
                refreshData(type);
            }
        }
    }

    /**
     * Ends a load for one tab: detaches its footer, redraws its list from the shared list and
     * stops its pull-to-refresh animation. It runs after both success and error.
     */
    private void refreshData(int type) {
        switch (type) {
        case 1:
            topic_list_tuijian.removeFooterView(tuijian_layout_footer);
            tuijianAdapter.notifyDataSetChanged();
            tuijian_head.refreshComplete();
            break;
        case 2:
            topic_list_zuire.removeFooterView(zuire_layout_footer);
            zuireAdapter.notifyDataSetChanged();
            zuire_head.refreshComplete();
            break;
        case 3:
            topic_list_zuixin.removeFooterView(zuixin_layout_footer);
            zuixinAdapter.notifyDataSetChanged();
            zuixin_head.refreshComplete();
            break;
        default:
            break;
        }
    }

    /**
     * Shows the memory-cached bitmap at once. Otherwise it shows the blank placeholder and starts
     * a MyAsyncTask, which later looks the view up by tag rather than using iv.
     */
    void setImg(ImageView iv, String narrowImgUrl, String tag, int size) {
        Bitmap bitmap = getImgFromCache(narrowImgUrl);
        if (bitmap == null) {
            iv.setImageResource(R.drawable.blank);
            new MyAsyncTask(tag, size).execute(narrowImgUrl);
        } else {
            iv.setImageBitmap(bitmap);
        }
    }

    private LruCache<String, Bitmap> mMemoryCaches;

    Bitmap getImgFromCache(String url) {
        return mMemoryCaches.get(url);
    }

    /**
     * Null bitmaps are skipped because LruCache.put throws on null values, and an existing entry
     * is kept rather than replaced.
     */
    void addImgToCache(String url, Bitmap bitmap) {
        if (bitmap != null && getImgFromCache(url) == null) {
            mMemoryCaches.put(url, bitmap);
        }
    }

    // tag 用于在列表中找到对应的 ImageView
    class MyAsyncTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * The last character of tag picks the list to search: 1 for recommend, 2 for hot, 3 for
         * new. size is passed as both width and height to TomoUtil.BitmapSmall.
         */
        String tag;
        String url;
        int size;

        public MyAsyncTask(String tag, int size) {
            this.tag = tag;
            this.size = size;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            try {
                url = params[0];
                // The local file is tried first, then the network. A downloaded image is reduced
                // and saved locally, and either kind then goes into the memory cache. Any
                // exception is logged, and the bitmap obtained so far is returned, which may be
                // null.
                bitmap = TomoUtil.getBitmapFromLocal(url);
                if (bitmap == null) {
                    byte[] data = TomoUtil.getImageFromUrl(url);
                    bitmap = TomoUtil.BitmapSmall(cxt, data, size, size);
                    TomoUtil.saveBitmapToLocal(url, bitmap);
                }
                addImgToCache(url, bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(tag, "AsyncTask -> doInBackground: " + e.getMessage());
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // The target is found by tag at delivery time, so a row that no longer carries the tag
            // is left alone, and a null result changes nothing.
            if (result != null) {
                ImageView imageView = null;
                if (tag.endsWith("1")) {
                    imageView = (ImageView) topic_list_tuijian
                            .findViewWithTag(tag);
                } else if (tag.endsWith("2")) {
                    imageView = (ImageView) topic_list_zuire
                            .findViewWithTag(tag);
                } else if (tag.endsWith("3")) {
                    imageView = (ImageView) topic_list_zuixin
                            .findViewWithTag(tag);
                }
                if (imageView != null) {
                    imageView.setImageBitmap(result);
                }
            }
        }

    }

    /**
     * Renders one tab's topics. The list passed in is the fragment's own list, shared by
     * reference, and type records the tab.
     */
    private class TopicAdapter extends BaseAdapter {
        List<TopicListItem> ls_topic = new ArrayList<TopicListItem>();
        int type;

        TopicAdapter(List<TopicListItem> ls_topic, int type) {
            this.ls_topic = ls_topic;
            this.type = type;
        }

        @Override
        public int getCount() {
            return ls_topic.size();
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
            final TopicListItem topicListItem = ls_topic.get(position);
            // Row views are inflated once and then reused, with a ViewHolder in the row's tag to
            // avoid repeated findViewById calls. Every field below must therefore be set for each
            // position, because a reused row still shows the previous topic.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(cxt).inflate(
                        R.layout.topic_list_item, null);
                viewHolder.root = (LinearLayout) convertView;
                viewHolder.titile_area = (LinearLayout) convertView
                        .findViewById(R.id.titile_area);

                viewHolder.album_imgs = (LinearLayout) convertView
                        .findViewById(R.id.album_imgs);
                viewHolder.title = (TextView) convertView
                        .findViewById(R.id.title);
                viewHolder.award = (TextView) convertView
                        .findViewById(R.id.award);
                viewHolder.album_num = (TextView) convertView
                        .findViewById(R.id.album_num);
                viewHolder.expire = (TextView) convertView
                        .findViewById(R.id.expire);
                viewHolder.click_num = (TextView) convertView
                        .findViewById(R.id.click_num);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The listener is replaced on every bind so that a reused row opens the topic it now
            // shows, passing that topic's id and password to TopicAlbumListActivity.
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(cxt, TopicAlbumListActivity.class);
                    intent.putExtra("topicid", topicListItem.getId());
                    intent.putExtra("pwd", topicListItem.getPassword());
                    startActivity(intent);
                }
            });

            viewHolder.title.setText(topicListItem.getTitle() + " ");

            // A non-empty password adds a 13 by 14 dp lock at the right of the title;
            // setCompoundDrawables draws it with the bounds set here. The else branch removes a
            // lock left over from a reused row.
            if (topicListItem.getPassword().length() > 0) {
                Drawable drawable = cxt.getResources().getDrawable(R.drawable.lock);
                drawable.setBounds(0, 0, DensityUtil.dip2px(13),
                        DensityUtil.dip2px(14));
                viewHolder.title.setCompoundDrawables(null, null, drawable, null);
            } else {
                viewHolder.title.setCompoundDrawables(null, null, null, null);
            }

            // The award is hidden when blank or "0"; otherwise it is shown with its prefix, so an
            // award of 50 reads "悬赏￥50".
            if (TomoUtil.isBlank(topicListItem.getAward())
                    || "0".equals(topicListItem.getAward())) {
                viewHolder.award.setVisibility(View.GONE);
            } else {
                viewHolder.award.setVisibility(View.VISIBLE);
                viewHolder.award.setText("悬赏￥" + topicListItem.getAward());
                viewHolder.award.setEnabled(false);
            }

            viewHolder.album_num.setText("参与作品：" + topicListItem.getAlbum_num());
            viewHolder.click_num.setText("人气：" + topicListItem.getClick_num());
            // A state_expire of "y" shows the ended label; any other value hides it.
            if ("y".equals(topicListItem.getExpire())) {
                viewHolder.expire.setText("活动结束");
                viewHolder.expire.setVisibility(View.VISIBLE);
            } else {
                viewHolder.expire.setVisibility(View.GONE);
            }

            List<Map<String, String>> imgs = topicListItem.getImg_list();
            // With no images, slot 0 shows the default topic picture at thumbnail size and slots 1
            // and 2 are hidden, so album_imgs needs at least three children.
            if (imgs.size() == 0) {
                ((ImageView) viewHolder.album_imgs.getChildAt(0))
                        .setImageResource(R.drawable.defult_topic);
                viewHolder.album_imgs.getChildAt(0).setLayoutParams(
                        layoutParams);
                viewHolder.album_imgs.setClickable(false);
                viewHolder.album_imgs.getChildAt(1).setVisibility(View.INVISIBLE);
                viewHolder.album_imgs.getChildAt(2).setVisibility(View.INVISIBLE);
            } else {
                viewHolder.album_imgs.setVisibility(View.VISIBLE);
                // Images beyond the row's slot count are skipped by the null check: five images in
                // three slots show the first three. Unused slots become INVISIBLE rather than
                // GONE, so they keep their width and the filled slots stay in place; with one
                // image, slots 1 and 2 are hidden.
                for (int j = 0; j < imgs.size(); j++) {
                    if (viewHolder.album_imgs.getChildAt(j) != null) {
                        viewHolder.album_imgs.getChildAt(j).setVisibility(
                                View.VISIBLE);
                        bitmapUtils.display(viewHolder.album_imgs.getChildAt(j),
                                imgs.get(j).get("img"));
                        viewHolder.album_imgs.getChildAt(j).setLayoutParams(
                                layoutParams);
                    }
                }
                if (imgs.size() < viewHolder.album_imgs.getChildCount()) {
                    for (int j = imgs.size(); j < viewHolder.album_imgs
                            .getChildCount(); j++) {
                        viewHolder.album_imgs.getChildAt(j).setVisibility(
                                View.INVISIBLE);
                    }
                }
            }
            return convertView;
        }

        class ViewHolder {
            public LinearLayout root;
            public LinearLayout titile_area;
            public LinearLayout album_imgs;
            public TextView title;
            public TextView award;
            public TextView album_num;
            public TextView expire;
            public TextView click_num;
        }
    }

    /**
     * Last URL built by getDate, shared by all tabs; ReqOk uses it as the cache key.
     */
    private String url;

    /**
     * Clears isDoing, then either ends all three pull animations when the reply is blank or turns
     * the JSON into TopicListItem objects for the given tab. visit_num becomes the click count,
     * state_expire the expire flag, and each album's faceimg the "img" key that getView reads. A
     * parse failure is printed and leaves the list as it was.
     */
    private void parseListItemDate(String result, int type) {
        Log.d(tag, "parseListItemDate -> " + result);
        isDoing = false;
        if (TomoUtil.isBlank(result)) {
            tuijian_head.refreshComplete();
            zuixin_head.refreshComplete();
            zuire_head.refreshComplete();
        } else {
            try {
                JSONObject obj = new JSONObject(result);
                String hasmore = obj.getString("hasmore");
                // The tab's counter is incremented and copied into the shared page before the list
                // is touched, so the next getDate asks for the following page.
                switch (type) {
                case 1:
                    page = ++pagetuijian;
                    break;
                case 2:
                    page = ++pagezuire;
                    break;
                case 3:
                    page = ++pagezuixin;
                    break;
                default:
                    break;
                }
                JSONArray arr = obj.getJSONArray("list");
                TopicListItem topicListItem = null;
                List<TopicListItem> ls_topic_temp = new ArrayList<TopicListItem>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject topic = arr.getJSONObject(i);
                    topicListItem = new TopicListItem();
                    topicListItem.setTitle(topic.getString("title"));
                    topicListItem.setId(topic.getString("id"));
                    topicListItem.setAlbum_num(topic.getString("album_num"));
                    topicListItem.setClick_num(topic.getString("visit_num"));
                    topicListItem.setAward(topic.getString("award"));
                    topicListItem.setExpire(topic.getString("state_expire"));
                    topicListItem.setPassword(topic.getString("password"));
                    JSONArray albums = topic.getJSONArray("albums");
                    List<Map<String, String>> ls_album = new ArrayList<Map<String, String>>();
                    for (int j = 0; j < albums.length(); j++) {
                        JSONObject album = albums.getJSONObject(j);
                        String id = album.getString("id");
                        String img = album.getString("faceimg");
                        Map<String, String> mp = new HashMap<String, String>();
                        mp.put("id", id);
                        mp.put("img", img);
                        ls_album.add(mp);
                        mp = null;
                    }
                    topicListItem.setImg_list(ls_album);
                    Log.d("[toplist]", topicListItem.toString());
                    ls_topic_temp.add(topicListItem);
                }
                // A page of 2 means page 1 was just parsed, so the list is replaced rather than
                // appended. After a refresh the counter goes from 1 to 2 and the list is cleared;
                // the next scroll load makes it 3 and adds rows at the end.
                switch (type) {
                case 1:
                    if (page == 2) {
                        ls_topic_tuijian.clear();
                    }
                    ls_topic_tuijian.addAll(ls_topic_temp);
                    tuijianhasmore = hasmore;
                    break;
                case 2:
                    if (page == 2) {
                        ls_topic_zuire.clear();
                    }
                    ls_topic_zuire.addAll(ls_topic_temp);
                    zuirehasmore = hasmore;
                    break;
                case 3:
                    if (page == 2) {
                        ls_topic_zuixin.clear();
                    }
                    ls_topic_zuixin.addAll(ls_topic_temp);
                    zuixinhasmore = hasmore;
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The loading-text TextView must stay child 0, since getDate casts getChildAt(0) to TextView.
     */
    private LinearLayout initFooterView() {
        LinearLayout layout_footer = new LinearLayout(cxt);
        TextView loadinfo = new TextView(cxt);
        loadinfo.setText("正在加载更多...");
        layout_footer.addView(loadinfo);
        layout_footer.setGravity(Gravity.CENTER);
        return layout_footer;
    }

    /**
     * The list's view id picks which tab's counters are read and written.
     */
    public class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (view.getId()) {
            case R.id.topic_list_tuijian:
                // When scrolling stops with the last topic row visible, the tab's next page is
                // requested; that row's position equals the data count because the header sits at
                // 0. getDate itself stops when no pages remain or a request is pending.
                if (tuijianlastitem == tuijianAdapter.getCount()
                        && scrollState == SCROLL_STATE_IDLE) {
                    getDate(1);
                }
                break;
            case R.id.topic_list_zuixin:
                if (zuixinlastitem == zuixinAdapter.getCount()
                        && scrollState == SCROLL_STATE_IDLE) {
                    getDate(3);
                }
                break;
            case R.id.topic_list_zuire:
                if (zuirelastitem == zuireAdapter.getCount()
                        && scrollState == SCROLL_STATE_IDLE) {
                    getDate(2);
                }
                break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            switch (view.getId()) {
            case R.id.topic_list_tuijian:
                // Example: firstVisibleItem 5 with 6 visible rows gives 10. The footer is then
                // attached only when the adapter holds 11 topics and totalItemCount is also 11.
                tuijianlastitem = firstVisibleItem + visibleItemCount - 1;
                Log.d("ScrollListener", "onScroll -> lastitem:"
                        + tuijianlastitem);
                if (tuijianlastitem > 0 && tuijianAdapter != null
                        && tuijianlastitem == tuijianAdapter.getCount() - 1
                        && tuijianAdapter.getCount() == totalItemCount) {
                    Log.d("ScrollListener", "onScroll -> getDate1");
                    topic_list_tuijian.addFooterView(tuijian_layout_footer);
                }
                break;
            case R.id.topic_list_zuire:
                // Same calculation and footer rule for the hot list.
                zuirelastitem = firstVisibleItem + visibleItemCount - 1;
                Log.d("ScrollListener", "onScroll -> lastitem:" + zuirelastitem);
                if (zuirelastitem > 0 && zuireAdapter != null
                        && zuirelastitem == zuireAdapter.getCount() - 1
                        && zuireAdapter.getCount() == totalItemCount) {
                    Log.d("ScrollListener", "onScroll -> getDate2");
                    topic_list_zuire.addFooterView(zuire_layout_footer);
                }
                break;
            case R.id.topic_list_zuixin:
                // Same calculation and footer rule for the new list.
                zuixinlastitem = firstVisibleItem + visibleItemCount - 1;
                Log.d("ScrollListener", "onScroll -> lastitem:"
                        + zuixinlastitem);
                if (zuixinlastitem > 0 && zuixinAdapter != null
                        && zuixinlastitem == zuixinAdapter.getCount() - 1
                        && zuixinAdapter.getCount() == totalItemCount) {
                    Log.d("ScrollListener", "onScroll -> getDate3");
                    topic_list_zuixin.addFooterView(zuixin_layout_footer);
                }
                break;
            }
        }
    }
}
