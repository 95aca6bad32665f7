/*
 * Lists the joins for one task, loaded from the server 20 at a time in one of three sort orders
 * chosen from a popup. PagingListView calls getData when it wants more items. The list's tag holds
 * the next page number and type holds the sort, and both go into the GET URL. Tapping a row opens
 * AlbumDetil with the album id, its position, the sort and the task's album count, while tapping
 * an avatar opens that user's profile. Picking a new sort cancels any load under way, resets the
 * page to 1 and empties the list so paging starts over.
 */
package com.dalrara.topic.activity11;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dalrara.topic.R;
import com.dalrara.topic.application.TomoApp;
import com.dalrara.topic.bean.TaskJoinsBean;
import com.dalrara.topic.user.UserInfoActivity;
import com.dalrara.topic.view.LoadMorelistview.PagingBaseAdapter;
import com.dalrara.topic.view.LoadMorelistview.PagingListView;
import com.dalrara.util.BitmapUtilsHelper;
import com.dalrara.util.DensityUtil;
import com.dalrara.util.TomoUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class TaskJoinActivity extends Activity implements View.OnClickListener
{
    private PagingListView content;
    /**
     * The initial list given to JoinsAdapter; rows are read back through the adapter's items.
     */
    private List<TaskJoinsBean.join> joins = new ArrayList<>();
    /**
     * Handle of the latest request. getData cancels it while it is still loading, so only one page
     * request is under way at a time, and a sort change cancels it too.
     */
    private HttpHandler httpHandler;
    private JoinsAdapter adapter;
    /**
     * Sort order sent as type: 1, 2 or 3, matching popup rows 0, 1 and 2 through position + 1.
     */
    private int type = 1;
    private ListView list;
    private PopupWindow pop;
    String task_id;
    String task_title;
    /**
     * 0 when the launcher sends no ALBUM_NUM; here it is only forwarded to AlbumDetil.
     */
    int albumcount ;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_join);
        Intent intent = getIntent();
        // This screen reads the task id from TASK, not from TASKID as JoinTask does.
        task_id = intent.getStringExtra("TASK");
        albumcount = intent.getIntExtra("ALBUM_NUM",0);
        task_title = intent.getStringExtra("TASK_TITLE");
        initView();
    }

    private void initView()
    {
        content = (PagingListView) findViewById(R.id.content);
        adapter = new JoinsAdapter(joins);
        content.setAdapter(adapter);
        // the tag holds the next page number to load
        content.setTag(1);
        // getData is called only from onLoadMoreItems, so the first page also relies on the paging
        // view asking for it while more items are flagged.
        content.setHasMoreItems(true);
        content.setPagingableListener(new PagingListView.Pagingable()
        {
            @Override
            public void onLoadMoreItems()
            {
                getData();
            }
        });
        content.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(TaskJoinActivity.this,AlbumDetil.class);
                // The album id is taken from the adapter's current items by the clicked position,
                // so the position must index that list directly; no header offset is applied.
                intent.putExtra(TomoUtil.intent_param_albumid,((TaskJoinsBean.join) adapter.getItems().get(position)).getId());
                intent.putExtra("TASK",task_id);
                intent.putExtra("ALBUM_NUM",albumcount);
                // The row's position in the current sort goes along with TYPE, so the detail
                // screen gets both the index and the order it refers to.
                intent.putExtra("ALBUM_INDEX",position);
                intent.putExtra("TYPE",type);
                intent.putExtra("TASK_TITLE",task_title);
                startActivity(intent);
            }
        });
    }

    private void getData()
    {
        // A request still loading is cancelled before a new one starts; a finished one is left
        // alone.
        if(httpHandler!=null && httpHandler.getState() == HttpHandler.State.LOADING)
        {
            httpHandler.cancel();
        }
        // For example, with the tag at 3 and type 2, the query ends in &num=20&page=3&type=2; the
        // page text comes from the tag's string form.
        String url = TomoUtil.host_api+"214&appid="+ TomoUtil.getAppid()+
                "&userid="+ TomoUtil.getUserid(this)+"&tid="+task_id+"&num=20&page="+content.getTag()+"&type="+type;
        Log.d("url",url);
        HttpUtils httpUtils = new HttpUtils();
        httpHandler = httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                Gson gson = new Gson();
                TaskJoinsBean taskJoinsBean;
                try
                {
                    // A malformed body is handled like no body: the bean becomes null and the list
                    // is told no more items follow.
                    taskJoinsBean=gson.fromJson(responseInfo.result,TaskJoinsBean.class);
                }
                catch (JsonSyntaxException e)
                {
                    taskJoinsBean = null;
                }
                if(taskJoinsBean!=null)
                {
                    // has_more must be exactly "y" to keep paging; any other value, including
                    // null, ends it.
                    content.onFinishLoading("y".equals(taskJoinsBean.getHas_more()),taskJoinsBean.getResults());
                    // The page tag advances only when rows came back, so tag 1 becomes 2 after a
                    // page of 20; an empty page leaves it unchanged.
                    if (taskJoinsBean.getResults().size() > 0) {
                        // The tag always holds an Integer here, boxed from the ints set earlier,
                        // so this cast unboxes it; a tag of any other type would throw.
                        int page = (int) content.getTag();
                        page++;
                        content.setTag(page);
                    }
                }
                else
                {
                    content.onFinishLoading(false, null);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg)
            {
                // A network failure is reported like an empty last page, with false for more
                // items.
                content.onFinishLoading(false, null);
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back:
                finish();
                break;
            case R.id.desc:
                if(pop == null){
                    // The popup and its list are built on the first tap and reused, so later taps
                    // only show it again below the desc view.
                    pop = new PopupWindow(TomoApp.getmContext());
                    list = new ListView(TomoApp.getmContext());
                    list.setDividerHeight(1);
                    list.setAdapter(new BaseAdapter() {
                        @Override
                        public int getCount() {
                            // Three fixed sort rows; the item listener maps positions 0 to 2 onto
                            // types 1 to 3.
                            return 3;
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
                            // convertView is ignored, and a new 48dp-high centred label is built
                            // on each call.
                            TextView label = new TextView(TaskJoinActivity.this);

                            label.setTextColor(Color.parseColor("#434a54"));
                            label.setGravity(Gravity.CENTER);
                            label.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(48)));
                            switch (position)
                            {
                                case 0:
                                    label.setText("时间");
                                    break;
                                case 1:
                                    label.setText("点赞");
                                    break;
                                case 2:
                                    label.setText("鄙视");
                                    break;
                            }
                            return label;
                        }
                    });
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            // Choosing the current sort again only closes the popup; for example,
                            // with type 2, a tap on position 1 changes nothing.
                            if (type - 1 != position)
                            {
                                // The old type's page on its way is cancelled and the page tag is
                                // reset before the items are cleared, so the next load starts at
                                // page 1 with the new type.
                                if (httpHandler != null) httpHandler.cancel();
                                content.setTag(1);
                                type = position + 1;
                                content.clearAllItems();
                                // Clearing stops the paging; the new sort loads on the next scroll.
                                content.setHasMoreItems(true);
                                ((TextView) findViewById(R.id.desc)).setText(((TextView)view).getText());
                            }
                            pop.dismiss();
                        }
                    });
                    pop.setWidth(DensityUtil.dip2px(100));
                    pop.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                    pop.setContentView(list);
                    pop.setOutsideTouchable(true);
                    // Focusable, with a background drawable set, lets a touch outside the popup or
                    // the back key close it.
                    pop.setFocusable(true);
                    pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape));
                }
                pop.showAsDropDown(findViewById(R.id.desc));
                break;
        }
    }
    /**
     * Binds each join to a row showing the avatar, the name, the award unless it is "0", and a
     * line with likes, dislikes and join time.
     */
    class JoinsAdapter extends PagingBaseAdapter
    {

        public JoinsAdapter(List items)
        {
            super(items);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0; the row click listener works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TaskJoinsBean.join joinItem = (TaskJoinsBean.join) items.get(position);
            ViewHolder viewHolder;
            if(convertView == null)
            {
                viewHolder = new ViewHolder();
                convertView = View.inflate(TaskJoinActivity.this, R.layout.task_join_item, null);
                viewHolder.head = (CircleImageView) convertView.findViewById(R.id.join_head);
                // The listener is attached once per inflated row and reads the user id from the
                // view's tag. getView resets that tag on every bind, so a recycled row opens the
                // right user.
                viewHolder.head.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String userId = (String) v.getTag();
                        Intent intent = new Intent(TaskJoinActivity.this,UserInfoActivity.class);
                        intent.putExtra("userid",userId);
                        startActivity(intent);
                    }
                });
                viewHolder.name = (TextView) convertView.findViewById(R.id.join_name);
                viewHolder.intro = (TextView) convertView.findViewById(R.id.join_intro);
                viewHolder.time = (TextView) convertView.findViewById(R.id.join_time);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.head.setTag(joinItem.getUser_id());
            BitmapUtilsHelper.display(viewHolder.head, joinItem.getHeadimgurl(), false);
            viewHolder.name.setText(joinItem.getReal_name());
            // Only the exact string "0" hides the award line; "0.00" or null would still show it.
            if("0".equals(joinItem.getAward()))
            {
                viewHolder.intro.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.intro.setVisibility(View.VISIBLE);
                viewHolder.intro.setText("获得赏金：" + joinItem.getAward() + "元");
            }
            // Joins the like count, the dislike count and create_time with fixed text, in that
            // order.
            viewHolder.time.setText(joinItem.getLike() + "个赞 · " + joinItem.getNolike() + "人鄙视 · " + joinItem.getCreate_time() + "参与");
            return convertView;
        }

        class ViewHolder
        {
            CircleImageView head;
            TextView name;
            TextView intro;
            TextView time;
        }

    }
}
