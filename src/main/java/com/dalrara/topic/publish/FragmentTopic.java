/*
 * Shows a topic list split into three swipeable tabs (recommended, hottest, newest), each a
 * pull-to-refresh list that loads more rows as it is scrolled. Every tab fetches pages with a
 * Volley GET whose query carries the shared page number, the page size, the tab type, the topic
 * type id and the user id. When the network is down, the response last cached for that URL is used
 * instead. Pull-to-refresh, load-more and tab switches all go through getDate, which the isDoing
 * flag limits to one request at a time. parseListItemDate advances that tab's page counter and
 * fills its list, then refreshData redraws the list and ends the spinners.
 */
package com.dalrara.topic.publish;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.dalrara.topic.view.LoadMorelistview.PagingListView;
import com.dalrara.topic.view.MyViewPager;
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
 * The one-argument constructor also stores topictypeid in the arguments bundle, so an instance the
 * system re-creates with the no-argument constructor can recover it in onCreateView.
 */
@SuppressLint("ValidFragment")
public class FragmentTopic extends Fragment implements View.OnClickListener {
    /**
     * Square size and right margin shared by every album thumbnail in every row; built once by
     * getLayoutParams and reapplied in getView.
     */
    LinearLayout.LayoutParams layoutParams;
    MyViewPager vp_main_topic;
    RelativeLayout tab_recommend;   //推荐
    RelativeLayout tab_hot;         //最热
    RelativeLayout tab_new;         //最新

    TextView tab_recommend_title;
    TextView tab_hot_title;
    TextView tab_new_title;
    View tab_recommend_bottomline;
    View tab_hot_bottomline;
    View tab_new_bottomline;
    Context cxt;

    String tag = "[FragmentTopic]";
    String userid;
    String topictypeid = "";    //专题类别
    /**
     * Read once when the fragment object is created, not on each request.
     */
    String appid = TomoUtil.getAppid();
    /**
     * Page number placed in the next request URL, shared by all three tabs: onPageSelected copies
     * the chosen tab's counter into it, refresh sets it to 1, and each parsed response sets it to
     * that tab's incremented counter.
     */
    int page = 1;
    /**
     * Sent as the num parameter of every request.
     */
    int perpage_num = 10;

    /**
     * These lists are handed to the adapters by reference, so they are only changed in place
     * (clear and addAll); replacing a list would leave its adapter showing the old one.
     */
    List<TopicListItem> ls_topic_tuijian = new ArrayList<>();
    List<TopicListItem> ls_topic_zuixin = new ArrayList<>();
    List<TopicListItem> ls_topic_zuire = new ArrayList<>();
    TopicAdapter tuijianAdapter;
    TopicAdapter zuixinAdapter;
    TopicAdapter zuireAdapter;
    /**
     * Hold the server's hasmore string as received; only an exact "y" lets load-more send another
     * request.
     */
    String tuijianhasmore = "y";
    String zuirehasmore = "y";
    String zuixinhasmore = "y";

    int tuijianlastitem = 0;
    int zuixinlastitem = 0;
    int zuirelastitem = 0;

    /**
     * Set when getDate starts a request and cleared when a response is parsed, when the error
     * handler runs, or on a tab switch; while it is set, getDate does nothing at all.
     */
    private boolean isDoing;

    /**
     * Used when the system re-creates the fragment; topictypeid stays empty until onCreateView
     * reads it back from the arguments.
     */
    public FragmentTopic() {

    }

    @SuppressLint("ValidFragment")
    public FragmentTopic(String topictypeid) {
        this.topictypeid = topictypeid;
        Log.e("TAG", topictypeid);
        Bundle args = new Bundle();
        args.putString("topictypeid", topictypeid);
        setArguments(args);
    }
    /**
     * The last URL built by getDate; it is also the cache key, and ReqOk writes under whatever
     * value it holds when the response arrives.
     */
    private String url;

    /**
     * Loads the album thumbnails, showing one blank drawable while loading and another on failure.
     */
    BitmapUtils bitmapUtils;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fragment_topic2, container, false);
        // This context is used later by the adapters, toasts, cache calls and the intent that
        // opens a topic.
        cxt = view.getContext();
        // A page the system re-creates (no-argument constructor) takes its type from the arguments.
        if (topictypeid.isEmpty() && getArguments() != null) {
            topictypeid = getArguments().getString("topictypeid");
        }

        bitmapUtils = new BitmapUtils(cxt);
        bitmapUtils.configDefaultLoadingImage(R.drawable.blank);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.blank2);

        userid = TomoUtil.getUserid(cxt);
        vp_main_topic = (MyViewPager) view.findViewById(R.id.vp_main_topic);
        // With three pages, a limit of 2 keeps every page alive once created, so each list keeps
        // its adapter, listeners and scroll position across swipes.
        vp_main_topic.setOffscreenPageLimit(2);
        vp_main_topic.setAdapter(new PagerAdapter() {

            //创建view
            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                // Each page inflates its own list and pull-to-refresh header; the position decides
                // which tab's data, counters and adapter it is wired to.
                View viewitem = View.inflate(cxt, R.layout.main_topic_item, null);
                final PagingListView main_topic_item = (PagingListView) viewitem.findViewById(R.id.main_topic_item);
                final PtrClassicFrameLayout main_topic_item_head = (PtrClassicFrameLayout) viewitem.findViewById(R.id.main_topic_item_head);
                // The header row comes from getHead and is hidden; passing false keeps it from
                // being selectable. It is added before setAdapter, which older ListView versions
                // require.
                main_topic_item.addHeaderView(getHead(),null,false);
                main_topic_item_head.setLastUpdateTimeRelateObject(this);

                // Starts by allowing load-more; refreshData later sets this from the tab's hasmore
                // flag.
                main_topic_item.setHasMoreItems(true);
                // Page position maps to request type: 0 gives 1 (recommended), 1 gives 2
                // (hottest), 2 gives 3 (newest); the same type picks the list, flag and counter in
                // parseListItemDate and refreshData.
                switch (position) {
                    case 0:
                        main_topic_item_head.setPtrHandler(new PtrHandler() {
                            @Override
                            public void onRefreshBegin(PtrFrameLayout frame) {
                                // A refresh resets this tab's counter and the shared page to 1, so
                                // the request asks for page 1; that response is cached, and after
                                // the counter rises to 2 the old rows are cleared before the new
                                // ones are added.
                                tuijianlastitem = 0;
                                tuijianhasmore = "y";
                                pagetuijian = 1;
                                page = 1;
                                getDate(1, main_topic_item, main_topic_item_head);
                            }

                            @Override
                            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
                            }
                        });
                        tuijianAdapter = new TopicAdapter(ls_topic_tuijian,1);
                        main_topic_item.setAdapter(tuijianAdapter);
                        main_topic_item.setPagingableListener(new PagingListView.Pagingable() {
                            @Override
                            public void onLoadMoreItems() {
                                // Another page is requested only while the last response said "y";
                                // otherwise the list is told loading ended with nothing more to
                                // add.
                                if ("y".equals(tuijianhasmore)) {
                                    getDate(1, main_topic_item, main_topic_item_head);
                                } else {
                                    main_topic_item.onFinishLoading(false, null);
                                }
                            }
                        });
                        // Only the recommended tab fetches as soon as its page is built; the other
                        // two tabs load when onPageSelected finds their list empty.
                        if (ls_topic_tuijian.size() == 0) {
                            getDate(1, main_topic_item, main_topic_item_head);
                        }
                        break;
                    case 1:
                        main_topic_item_head.setPtrHandler(new PtrHandler() {
                            @Override
                            public void onRefreshBegin(PtrFrameLayout frame) {
                                // Same reset as the recommended tab, applied to the hottest tab's
                                // flag and counter.
                                zuirelastitem = 0;
                                zuirehasmore = "y";
                                pagezuire = 1;
                                page = 1;
                                getDate(2, main_topic_item, main_topic_item_head);
                            }

                            @Override
                            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
                            }
                        });
                        // The adapter is stored in a field so refreshData can notify the one
                        // showing this tab.
                        zuireAdapter = new TopicAdapter(ls_topic_zuire,2);
                        main_topic_item.setAdapter(zuireAdapter);
                        main_topic_item.setPagingableListener(new PagingListView.Pagingable() {
                            @Override
                            public void onLoadMoreItems() {
                                if ("y".equals(zuirehasmore)) {
                                    getDate(2, main_topic_item, main_topic_item_head);
                                } else {
                                    main_topic_item.onFinishLoading(false, null);
                                }
                            }
                        });
                        break;
                    case 2:
                        main_topic_item_head.setPtrHandler(new PtrHandler() {
                            @Override
                            public void onRefreshBegin(PtrFrameLayout frame) {

                                // Same reset as the recommended tab, applied to the newest tab's
                                // flag and counter.
                                zuixinlastitem = 0;
                                zuixinhasmore = "y";

                                pagezuixin = 1;
                                page = 1;
                                getDate(3, main_topic_item, main_topic_item_head);
                            }

                            @Override
                            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
                            }
                        });
                        zuixinAdapter = new TopicAdapter(ls_topic_zuixin,3);
                        main_topic_item.setAdapter(zuixinAdapter);
                        main_topic_item.setPagingableListener(new PagingListView.Pagingable() {
                            @Override
                            public void onLoadMoreItems() {
                                if ("y".equals(zuixinhasmore)) {
                                    getDate(3, main_topic_item, main_topic_item_head);
                                } else {
                                    main_topic_item.onFinishLoading(false, null);
                                }
                            }
                        });
                        break;
                }


                // The inflated page is both added and returned as the page key, which
                // isViewFromObject matches by identity.
                container.addView(viewitem);
                return viewitem;
            }

            //销毁view
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            //viewpager个数
            @Override
            public int getCount() {
                // Always three tabs, matching the three cases above.
                return 3;
            }

            //是否从对象获取view
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "";
            }
        });
        vp_main_topic.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.e("pagedebug","onPageSelected" + position);
                // A fetch is started here only for a tab whose list is still empty; a filled tab
                // just keeps its rows.
                boolean isGet = false;
                int type = 1;
                cleartabs();
                // cleartabs first greys every tab, then only the chosen one gets this yellow text
                // and underline.
                int seled = Color.rgb(253, 209, 0);
                if (position == 0) {
                    tab_recommend_title.setTextColor(seled);
                    tab_recommend_bottomline.setBackgroundColor(seled);
                    if (ls_topic_tuijian.size() == 0) {
                        isGet = true;
                    } else {
                        isGet = false;
                    }
                    type = 1;
                    // Restores the tab's own counter into the shared page, so the next request
                    // continues that tab: after the recommended tab has loaded two pages
                    // pagetuijian is 3, and its next load-more asks for page 3.
                    page = pagetuijian;
                } else if (position == 1) {
                    tab_hot_title.setTextColor(seled);
                    tab_hot_bottomline.setBackgroundColor(seled);
                    if (ls_topic_zuire.size() == 0) {
                        isGet = true;
                    } else {
                        isGet = false;
                    }
                    type = 2;
                    page = pagezuire;
                } else if (position == 2) {
                    tab_new_title.setTextColor(seled);
                    tab_new_bottomline.setBackgroundColor(seled);
                    if (ls_topic_zuixin.size() == 0) {
                        isGet = true;
                    } else {
                        isGet = false;
                    }
                    type = 3;
                    page = pagezuixin;
                }
                // Clearing the flag lets the new tab start a request even if another tab's request
                // is still pending.
                isDoing = false;
                // The list and header are looked up inside the pager child, and the fetch runs
                // only when that child exists and the tab is empty.
                if (vp_main_topic.getChildAt(position) != null && isGet) {
                    getDate(type, (ListView) vp_main_topic.getChildAt(position).findViewById(R.id.main_topic_item),
                            (PtrClassicFrameLayout) vp_main_topic.getChildAt(position).findViewById(R.id.main_topic_item_head));
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        vp_main_topic.setCurrentItem(0);
        // Tab clicks only move the pager; the recolouring and any first load happen in
        // onPageSelected.
        tab_recommend	    = (RelativeLayout) view.findViewById(R.id.tab_recommend);	tab_recommend.setOnClickListener(this);
        tab_hot		        = (RelativeLayout) view.findViewById(R.id.tab_hot);			tab_hot.setOnClickListener(this);
        tab_new 			= (RelativeLayout) view.findViewById(R.id.tab_new);			tab_new.setOnClickListener(this);

        tab_recommend_title 	= (TextView) view.findViewById(R.id.tab_recommend_title);
        tab_hot_title 			= (TextView) view.findViewById(R.id.tab_hot_title);
        tab_new_title 		 	= (TextView) view.findViewById(R.id.tab_new_title);
        tab_recommend_bottomline= view.findViewById(R.id.tab_recommend_bottomline);
        tab_hot_bottomline 		= view.findViewById(R.id.tab_hot_bottomline);
        tab_new_bottomline 		= view.findViewById(R.id.tab_new_bottomline);

        // Runs before the method returns, so layoutParams is set before any row is drawn with it.
        getLayoutParams();
        return view;
    }

    /**
     * Makes the invisible header row that each page adds above its list.
     */
    private View getHead() {
        View view=View.inflate(cxt,R.layout.my_topic_head,null);
        view.setVisibility(View.GONE);
        return view;

    }

    @Override
    public void onClick(View v) {
        // Maps each tab id to its pager position: recommended 0, hottest 1, newest 2.
        int id = v.getId();
        if(id==R.id.tab_recommend){
            vp_main_topic.setCurrentItem(0);
        }else if(id==R.id.tab_hot){
            vp_main_topic.setCurrentItem(1);
        }else if(id==R.id.tab_new){
            vp_main_topic.setCurrentItem(2);
        }
    }

    private void getLayoutParams() {

        // Worked example: with density 2, the 28 dp gap is (int)(56.5) = 56 px; if
        // MV.getScreenWidth gives 1080, each thumbnail is (1080 - 56) / 3 = 341 px square, with a
        // right margin of (int)(8.5) = 8 px.
        float scal = Resources.getSystem().getDisplayMetrics().density;
        int width = MV.getScreenWidth(cxt);
        width = (width-(int)(28*scal+0.5f))/3;
        layoutParams = new LinearLayout.LayoutParams(width, width);
        layoutParams.setMargins(0, 0, (int) ((4*scal + 0.5f)), 0);
    }

    //style
    public void cleartabs(){
        int color_text = Color.rgb(51,51,51);
        tab_recommend_title.setTextColor(color_text);
        tab_hot_title.setTextColor(color_text);
        tab_new_title.setTextColor(color_text);

        int color_bottomline = Color.rgb(255,255,255);
        tab_recommend_bottomline.setBackgroundColor(color_bottomline);
        tab_hot_bottomline.setBackgroundColor(color_bottomline);
        tab_new_bottomline.setBackgroundColor(color_bottomline);
    }

   /**
    * Does nothing while a request is pending. Otherwise it builds the URL from the current shared
    * page, then either queues a Volley request or, with no network, parses the cached text at once
    * and refreshes the list.
    */
   private void getDate(final int type, final ListView lv, PtrClassicFrameLayout head) {
       if (!isDoing) {
           isDoing = true;
           url = TomoUtil.host_api + "202&appid=" + appid +
                   "&page=" + page + "&num=" + perpage_num
                   + "&type=" + type + "&topictypeid=" + topictypeid +
                   "&userid=" + userid;
           Log.d("urldebug", "url:" + url);

           // Online, the reply arrives later in ReqOk or ReqErr, and they clear isDoing then;
           // offline, parseListItemDate clears it before this method returns.
           if (TomoUtil.isConnNet(cxt)) {

               RequestQueue queue = TomoUtil.queue(cxt);
               StringRequest stringRequest = new StringRequest(
                       Request.Method.GET,
                       url,
                       new ReqOk(type, lv, head),
                       new ReqErr(lv, head));
               queue.add(stringRequest);

           } else {
               Toast.makeText(cxt, "请检查网络", Toast.LENGTH_SHORT).show();
               // Only first-page responses are ever cached, so offline a later page finds the
               // default empty string, which parseListItemDate treats as blank: it just ends the
               // refresh and leaves the list unchanged.
               String cache = (String) CacheData.get(cxt, url, "");
               parseListItemDate(cache, type, head);

               refreshData(type, (PagingListView) lv, head);

           }
       }
    }

    /**
     * Carries the tab type, list and header of the request, so the reply updates the page that
     * asked for it.
     */
    private class ReqOk implements Response.Listener<String> {
        int type;
        ListView lv;
        PtrClassicFrameLayout head;

        ReqOk(int type, ListView lv ,PtrClassicFrameLayout head) {
            this.type = type;
            this.lv = lv;
            this.head = head;
        }

        @Override
        public void onResponse(String response) {
            Log.d(tag, "topic:" + response);
            // Reads the shared page before parseListItemDate raises it, so only a first-page reply
            // is stored, under the URL it was requested with.
            if (page == 1) {
                CacheData.put(cxt, url, response);
            }
            parseListItemDate(response,type,head);
            refreshData(type,(PagingListView) lv, head);
        }
    }

    /**
     * On failure it only clears the lock and stops both spinners; the list, flag and counter are
     * untouched, so the next load asks for the same page again.
     */
    private class ReqErr implements Response.ErrorListener {
        PagingListView listView;
        PtrClassicFrameLayout head;
        ReqErr(ListView listView, PtrClassicFrameLayout head){
            this.listView = (PagingListView) listView;
            this.head = head;
        }
        @Override
        public void onErrorResponse(VolleyError error) {
            isDoing = false;
            head.refreshComplete();
            listView.setIsLoading(false);
        }
    }

    /**
     * Called after every parse, both online and offline: it redraws the tab's adapter, ends
     * pull-to-refresh and load-more, and allows load-more only if the tab's flag is "y".
     */
    private void refreshData(int type, PagingListView lv ,PtrClassicFrameLayout head) {
        switch (type) {
            case 1:
                tuijianAdapter.notifyDataSetChanged();
                head.refreshComplete();
                lv.setIsLoading(false);
                lv.setHasMoreItems("y".equals(tuijianhasmore));

                break;
            case 2:
                zuireAdapter.notifyDataSetChanged();
                head.refreshComplete();
                lv.setIsLoading(false);
                lv.setHasMoreItems("y".equals(zuirehasmore));
                break;
            case 3:
                zuixinAdapter.notifyDataSetChanged();
                head.refreshComplete();
                lv.setIsLoading(false);
                lv.setHasMoreItems("y".equals(zuixinhasmore));
                break;
        }
    }

    //解析Json数据
    int pagetuijian = 1;
    /**
     * Per-tab counters for the next page to request, together with pagetuijian above; refresh sets
     * them to 1 and each parsed reply raises them by one.
     */
    int pagezuire = 1;
    int pagezuixin =1;
    /**
     * Worked example for a refresh: the counter is 1; the reply raises it to 2 and copies that
     * into page, and because page is 2 the tab's old rows are cleared before the ten new ones are
     * added. The next load-more asks for page 2, raises the counter to 3 and appends. A missing
     * key throws, which is caught and printed, leaving the rows and the flag as they were.
     */
    private void parseListItemDate(String response,int type,PtrClassicFrameLayout head) {
        Log.d(tag, "parseListItemDate -> " + response);
        // Cleared before anything else, so a blank or malformed reply never leaves getDate locked.
        isDoing = false;
        if(TomoUtil.isBlank(response)){
            head.refreshComplete();
            return;
        }
        try {
            JSONObject obj = new JSONObject(response);
            // getString throws if the key is absent, which jumps to the catch block before any
            // counter changes.
            String hasmore = obj.getString("hasmore");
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
            }
            JSONArray arr = obj.getJSONArray("list");
            // Rows are first collected in a temporary list, so a parse failure partway through
            // leaves the tab's visible list unchanged.
            List<TopicListItem> ls_topic_temp = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject topic = arr.getJSONObject(i);
                TopicListItem topicListItem = new TopicListItem();
                topicListItem.setTitle(topic.getString("title"));
                topicListItem.setId(topic.getString("id"));
                topicListItem.setAlbum_num(topic.getString("album_num"));
                topicListItem.setClick_num(topic.getString("visit_num"));
                topicListItem.setAward(topic.getString("award"));                   //悬赏
                topicListItem.setExpire(topic.getString("state_expire"));           //是否已结束
                topicListItem.setPassword(topic.getString("password"));

                JSONArray albums = topic.getJSONArray("albums");                    //参与的作品

                // Each album becomes a map with "id" and "img"; getView reads only "img".
                List<Map<String, String>> ls_album = new ArrayList<>();
                for (int j = 0; j < albums.length(); j++) {
                    JSONObject album = albums.getJSONObject(j);
                    String id = album.getString("id");
                    String img = album.getString("faceimg");
                    Map<String, String> mp = new HashMap<>();
                    mp.put("id", id);
                    mp.put("img", img);
                    ls_album.add(mp);
                }
                topicListItem.setImg_list(ls_album);
                Log.d("[toplist]", topicListItem.toString());
                ls_topic_temp.add(topicListItem);
            }
            switch (type){
                case 1:
                    // A page of 2 here means the reply just parsed was the first page, so it
                    // replaces the tab's rows instead of adding to them.
                    if (page==2) {
                        ls_topic_tuijian.clear();
                    }
                    ls_topic_tuijian.addAll(ls_topic_temp);
                    tuijianhasmore = hasmore;
                    break;
                case 2:
                    if (page==2) {
                        ls_topic_zuire.clear();
                    }
                    ls_topic_zuire.addAll(ls_topic_temp);
                    zuirehasmore = hasmore;
                    break;
                case 3:
                    if (page==2) {
                        ls_topic_zuixin.clear();
                    }
                    ls_topic_zuixin.addAll(ls_topic_temp);
                    zuixinhasmore = hasmore;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one tab's rows from the list it was given, which it shares with the fragment; getItem
     * and getItemId return fixed values.
     */
    private class TopicAdapter extends BaseAdapter {
        List<TopicListItem> ls_topic = new ArrayList<>();
        int type;

        TopicAdapter(List<TopicListItem> ls_topic,int type) {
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
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final TopicListItem topicListItem = ls_topic.get(position);
            ViewHolder viewHolder;
            // Rows are recycled, so every field set below is also reset in its else branch, or a
            // reused row would show the previous topic's lock, award or expiry.
            if (view == null) {
                viewHolder=new ViewHolder();
                view = LayoutInflater.from(cxt).inflate(R.layout.topic_list_item, null);
                viewHolder.root= (LinearLayout)view;
                viewHolder.titile_area= (LinearLayout)view.findViewById(R.id.titile_area);          //父区域
                viewHolder.album_imgs= (LinearLayout)view.findViewById(R.id.album_imgs);            //三张专辑图片父区域
                viewHolder.title= (TextView)view.findViewById(R.id.title);                          //标题

                viewHolder.award=(TextView)view.findViewById(R.id.award);                           //悬赏
                viewHolder.album_num=(TextView)view.findViewById(R.id.album_num);                   //参与作品
                viewHolder.expire=(TextView)view.findViewById(R.id.expire);                         //是否过期
                viewHolder.click_num=(TextView)view.findViewById(R.id.click_num);                  //点击次数

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // The listener is set again on every bind so it captures this row's topic; it opens
            // TopicAlbumListActivity with the topic id and password as extras.
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(cxt,TopicAlbumListActivity.class);
                intent.putExtra("topicid",topicListItem.getId());
                intent.putExtra("pwd",topicListItem.getPassword());
                startActivity(intent);
            }
        });

                viewHolder.title.setText(topicListItem.getTitle() + " ");
            /*有密码的专题显示锁图标*/
            if(topicListItem.getPassword().length()>0){
                // setCompoundDrawables draws nothing unless bounds are set, so the lock is sized
                // explicitly to 13 by 14 dp.
                Drawable drawable = cxt.getResources().getDrawable(R.drawable.lock);
                drawable.setBounds(0, 0, DensityUtil.dip2px(13), DensityUtil.dip2px(14));
                viewHolder.title.setCompoundDrawables(null, null, drawable, null);
            }else{
                viewHolder.title.setCompoundDrawables(null, null, null, null);
            }



            // The award label shows only for a non-blank value other than "0", written with a yuan
            // sign, for example "悬赏￥50" for an award of 50.
            if(!TomoUtil.isBlank(topicListItem.getAward())&&!"0".equals(topicListItem.getAward())){
                viewHolder.award.setVisibility(View.VISIBLE);
                viewHolder.award.setText("悬赏￥"+topicListItem.getAward());
                viewHolder.award.setEnabled(false);
            }else{
                viewHolder.award.setVisibility(View.GONE);
            }
                viewHolder.album_num.setText("参与作品：" + topicListItem.getAlbum_num());
                viewHolder.click_num.setText("人气：" + topicListItem.getClick_num());

            // Only an expiry value of exactly "y" shows the "活动结束" (event ended) label.
            if("y".equals(topicListItem.getExpire())){
                viewHolder.expire.setText("活动结束");
                viewHolder.expire.setVisibility(View.VISIBLE);
            }else{
                viewHolder.expire.setVisibility(View.GONE);
            }

            List<Map<String,String>> imgs = topicListItem.getImg_list();
            // A topic with no albums shows the three placeholder images mu01 to mu03 in the first
            // three children, sized like real thumbnails.
            if(imgs.size()==0){

                viewHolder.album_imgs.setClickable( false);
                ((ImageView) viewHolder.album_imgs.getChildAt(0)).setImageResource(R.drawable.mu01);
                viewHolder.album_imgs.getChildAt(0).setLayoutParams(layoutParams);

                ((ImageView) viewHolder.album_imgs.getChildAt(1)).setImageResource(R.drawable.mu02);
                viewHolder.album_imgs.getChildAt(1).setLayoutParams(layoutParams);
                viewHolder.album_imgs.getChildAt(1).setVisibility(View.VISIBLE);

                ((ImageView) viewHolder.album_imgs.getChildAt(2)).setImageResource(R.drawable.mu03);
                viewHolder.album_imgs.getChildAt(2).setLayoutParams(layoutParams);
                viewHolder.album_imgs.getChildAt(2).setVisibility(View.VISIBLE);

            }else{
                viewHolder.album_imgs.setVisibility(View.VISIBLE);
                // The null check drops albums beyond the number of image children; for example,
                // five albums in a row with three children show only the first three.
                for(int index=0;index<imgs.size();index++){
                    if(viewHolder.album_imgs.getChildAt(index)!=null){
                        viewHolder.album_imgs.getChildAt(index).setVisibility(View.VISIBLE);
                        bitmapUtils.display(viewHolder.album_imgs.getChildAt(index), imgs.get(index).get("img"));
                        viewHolder.album_imgs.getChildAt(index).setLayoutParams(layoutParams);
                    }
                }
                // Unused slots become INVISIBLE, not GONE, so they keep their space: one album
                // fills slot 0 and leaves two blank squares of the same size.
                if(imgs.size()<viewHolder.album_imgs.getChildCount()){
                    for(int index=imgs.size();index<viewHolder.album_imgs.getChildCount();index++){
                        viewHolder.album_imgs.getChildAt(index).setVisibility(View.INVISIBLE);
                    }
                }
            }
            return view;
        }

        /**
         * Caches the row's child views in the view's tag, so a recycled row skips the findViewById
         * calls.
         */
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
}
