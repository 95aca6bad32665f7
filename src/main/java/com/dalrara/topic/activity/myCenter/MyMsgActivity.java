/*
 * Shows the user's private-message list page by page, lets the user mark rows and delete them on
 * the server, and shows a panel of recommended users with follow buttons when the list is empty.
 * onResume requests the first page, and scrolling to the bottom requests the next. Each response
 * appends the filtered rows to messages, rebuilds checked to the same length and refreshes
 * MsgAdapter. The list rows, the checked array and the click handlers all share messages by index.
 * The visibility of buttonArea serves as the selection-mode flag that getView copies onto each
 * row's radio icon.
 */
package com.dalrara.topic.activity.myCenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.dalrara.topic.R;
import com.dalrara.topic.activity.BaseActivity;
import com.dalrara.topic.activity.UserInfoActivity;
import com.dalrara.topic.adapter.PagingBaseAdapter;
import com.dalrara.topic.bean.CommentBean;
import com.dalrara.topic.config.ApiConfig;
import com.dalrara.topic.utils.CommonUtils;
import com.dalrara.topic.utils.DensityUtils;
import com.dalrara.topic.utils.HttpClient;
import com.dalrara.topic.utils.ImageLoader;
import com.dalrara.topic.utils.callback.CommentCallback;
import com.dalrara.topic.utils.callback.StringCallback;
import com.dalrara.topic.view.LoadMorelistview.ItemViewProvider;
import com.dalrara.topic.view.LoadMorelistview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMsgActivity extends BaseActivity {

	ListView listView;
	TextView deleteButton;
	LinearLayout buttonArea;
	/**
	 * Blocks overlapping page requests: set before a request is sent and cleared in both
	 * callbacks.
	 */
	boolean loading;
	MsgAdapter adapter;
	/**
	 * Each row is a map with keys is_show, user_id, headimg, nick, read and msgdate; index i here
	 * matches checked[i] and the adapter position.
	 */
	List<Map<String, Object>> messages;
	String logTag = "[MyMsgActivity]";
    final String baseUrl = ApiConfig.BASE_URL;
	/**
	 * Next page to request. It advances after every response, even one that failed to parse, but
	 * not after an error, so onResume's page == 1 test holds until the first response arrives.
	 */
	int page = 1;
	/**
	 * Copied from the response's has_more; only "y" lets loadMessages send another request.
	 */
	String hasMore = "y";
    private String userId;
    private String appId;
    TextView countText;
    TextView moreView;
    int messageCount;
    // Empty until the first page arrives, so a delete before then finds nothing checked.
    boolean[] checked = new boolean[0];
    EmptyViewTuiJian emptyView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_msg);
        deleteButton = (TextView) findViewById(R.id.btn_delmsg);
        buttonArea = (LinearLayout) findViewById(R.id.btnarea);
        messages = new ArrayList<>();
        listView = (ListView) findViewById(R.id.lv);
        // Added to the list's parent and registered as the list's empty view, so the ListView
        // shows it in place of the list while the adapter has no rows.
        emptyView = new EmptyViewTuiJian(this.context);
        emptyView.setBackgroundColor(Color.rgb(245, 245, 245));
        ((ViewGroup) listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);

        View headView = View.inflate(this, R.layout.mymsg_listview_head, null);
        // Header row is a fixed 60dp high, converted to pixels.
        headView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(60.0F)));
        countText = (TextView) headView.findViewById(R.id.tipinfo);
        moreView = (TextView) findViewById(R.id.my_msg_more);
        // Added as non-selectable, so tapping the count header does nothing.
        listView.addHeaderView(headView, null, false);
        adapter = new MsgAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 当已经滚动到最后一项将要加载更多
                if (scrollState == SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == view.getCount() - 1) {
                    loadMessages();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

        });
        // Read here so they are set before onResume makes the first loadMessages call.
        userId = CommonUtils.getUserId();
        appId = CommonUtils.getAppId();
    }


    public static void start(Context context) {
        Intent starter = new Intent(context, MyMsgActivity.class);
        context.startActivity(starter);
    }

    /**
     * Requests page `page` with 10 rows, shows the "more" indicator while waiting, and hands the
     * parsed rows to the adapter. Example: with page 1 the URL carries page=1&num=10, and after
     * the response page becomes 2.
     */
    final void loadMessages() {
        if ("y".equals(hasMore) && !loading){
            loading = true;
            moreView.setVisibility(View.VISIBLE);
            String url = baseUrl + "123" + "&appid=" + appId + "&userid=" + userId + "&page=" + page + "&num=10";
            HttpClient.get().url(url).build().execute(new StringCallback() {
                @Override
                public void onError(Request request, Exception e) {
                    // Only the loading flag is reset, so page and hasMore stay unchanged and the
                    // next scroll to the bottom retries the same page.
                    loading = false;
                }

                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);

                        // If any key is missing, the exception skips the rest of the parse, but
                        // the code after the catch still rebuilds checked and advances page.
                        messageCount = json.getInt("number");
                        hasMore = json.getString("has_more");
                        countText.setText(messageCount + "");
                        JSONArray list = new JSONArray(json.getString("list"));
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject listItem = list.getJSONObject(i);
                            Map<String, Object> item = new HashMap<String, Object>();
                            // Rows whose is_show is "1" are dropped before anything else is
                            // stored.
                            item.put("is_show", listItem.getString("is_show"));
                            if ("1".equals(listItem.getString("is_show"))) {
                                continue;
                            }
                            item.put("user_id", listItem.getString("user_id"));
                            // Rows from users that CommonUtils.isExcluded rejects are also
                            // dropped, so a page of 10 can add fewer rows.
                            if (CommonUtils.isExcluded(listItem.getString("user_id"))) {
                                continue;
                            }
                            item.put("headimg", listItem.getString("headimg"));
                            item.put("nick", listItem.getString("real_name"));
                            item.put("read", listItem.getString("read"));
                            item.put("msgdate", listItem.getString("create_time"));
                            messages.add(item);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Rebuilt to the new size, all false, after every page, so marks made before a
                    // later page loads are cleared.
                    checked = new boolean[messages.size()];
                    for (int i = 0; i < messages.size(); i++) {
                        checked[i] = false;
                    }
                    adapter.notifyDataSetChanged();
                    page++;
                    loading = false;
                    moreView.setVisibility(View.GONE);
                }
            });

        }
    }

	/**
	 * Cached in each row view's tag so a recycled row skips the findViewById calls.
	 */
	class ViewHolder {
		ImageView headImage;
		ImageView radio;
		LinearLayout layout;
		TextView nick;
		TextView time;
	}

	class MsgAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messages.size();
		}

		/**
		 * getItem and getItemId carry no data; handlers read messages directly through the index
		 * stored in a view tag.
		 */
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
			ViewHolder vh = null;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(MyMsgActivity.this).inflate(
						R.layout.mymsg_item, null);
				vh.headImage = (ImageView) convertView.findViewById(R.id.msg_headimg);
				vh.radio = (ImageView) convertView.findViewById(R.id.radio);
				vh.nick = (TextView) convertView.findViewById(R.id.msg_nick);
				vh.time = (TextView) convertView.findViewById(R.id.msg_date);
				vh.layout = (LinearLayout) convertView.findViewById(R.id.msgitem);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			Map<String, Object> item = messages.get(position);
			convertView.setVisibility(View.VISIBLE);
            vh.nick.setText(item.get("nick").toString());
            vh.time.setText(item.get("msgdate").toString());

            String chatUserId = item.get("user_id").toString();
			String headimg = item.get("headimg").toString();
            // goShowUser reads this tag back as the user id.
            vh.headImage.setTag(chatUserId);
            ImageLoader.displayImage(vh.headImage, headimg);
            // The "radio_" + user_id tag is how cancel, delmsg and doDel find on-screen radios,
            // and how doSelect recovers the user id.
            vh.radio.setTag("radio_" + chatUserId);
            // Rows scrolled into view (or recycled) take the selection mode and their own checked
            // state: the loops below reach only the rows on screen.
            vh.radio.setVisibility(buttonArea.getVisibility());
            vh.radio.setImageResource(checked[position] ? R.mipmap.xuanzhong : R.mipmap.weixuanzhong);
            // goMsgDetail reads this position to index messages.
            vh.layout.setTag(position);
			return convertView;
		}
	}

    /**
     * Leaves selection mode by hiding the radios on screen and bringing back the delete button;
     * the checked marks are kept.
     */
    public void cancel(View view) {
        for (int i = 0; i < messages.size(); i++) {
            View radio = listView.findViewWithTag("radio_" + messages.get(i).get("user_id").toString());
            if (radio != null) {
                radio.setVisibility(View.GONE);
            }
        }
        deleteButton.setVisibility(View.VISIBLE);
        buttonArea.setVisibility(View.GONE);
    }

    /**
     * Enters selection mode. Rows on screen show their radio now, and rows bound later copy
     * buttonArea's VISIBLE state in getView.
     */
    public void delmsg(View view) {
        for (int i = 0; i < messages.size(); i++) {
            View radio = listView.findViewWithTag("radio_" + messages.get(i).get("user_id").toString());
            if (radio != null) {
                radio.setVisibility(View.VISIBLE);
            }
        }
        buttonArea.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);
    }
	
	/**
	 * Leaves selection mode, then sends the user ids of the checked rows joined by commas. When
	 * the server answers with code "1", the checked rows are removed from messages.
	 */
	public void doDel(View view) {
        for (int i = 0; i < messages.size(); i++) {
            View radio = listView.findViewWithTag("radio_"+ messages.get(i).get("user_id").toString());
            if (radio != null) {
                radio.setVisibility(View.GONE);
            }
        }
        deleteButton.setVisibility(View.VISIBLE);
        buttonArea.setVisibility(View.GONE);
        String ids = "";
        for (int i = 0; i < checked.length; i++) {
            // Example: checked [true, false, true] over user ids a, b, c builds "a,c,", and the
            // trailing comma is cut off below to give "a,c".
            ids += checked[i] ? messages.get(i).get("user_id").toString() + "," : "";
        }
        // With nothing checked, no request is sent.
        if (ids.length() > 0) {
            ids = ids.substring(0, ids.length() - 1);
            String url = ApiConfig.BASE_URL + "124" + "&appid=" + CommonUtils.getAppId() + "&userid=" + userId + "&userid_send=" + ids;
            HttpClient.get().url(url).build().execute(new StringCallback() {
                @Override
                public void onError(Request request, Exception e) {

                }

                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
                        if ("1".equals(json.getString("code"))) {
                            // Runs from the end so each remove does not shift the indices still to
                            // be tested; removing index 0 first would move old index 2 to 1.
                            for (int i = checked.length -1; i >= 0; i--) {
                                if (checked[i]) {
                                    messages.remove(i);
                                }
                            }
                            // New array sized to the remaining rows, all false, so checked stays
                            // the same length as messages.
                            checked = new boolean[messages.size()];
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
	}

    /**
     * Finds the first row whose user_id matches the tapped radio's tag and flips its mark.
     */
    public void doSelect(View view) {
        String selectedId = (String) view.getTag();
        selectedId = selectedId.replace("radio_", "");
        for (int i = 0; i < messages.size(); i++) {
            if (selectedId.equals(messages.get(i).get("user_id").toString())) {
                checked[i] = !checked[i];
                ((ImageView)view).setImageResource(checked[i]?R.mipmap.xuanzhong : R.mipmap.weixuanzhong);
                break;
            }
        }
    }

    /**
     * Opens the conversation for the row whose position is stored in the tapped layout's tag.
     */
    public void goMsgDetail(View view) {
        int pos = (Integer) view.getTag();
        Map<String, Object> item = messages.get(pos);
        MyMsgDetailActivity.start(context, (String) item.get("user_id"), (String) item.get("headimg"));
    }

    public void goShowUser(View view) {
        UserInfoActivity.start(this, (String) view.getTag());
    }

    @Override
    public void onClick(View view) {
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads only while page is still 1, so returning to this screen later does not reload, and
        // a first load that ended in an error is retried here.
        if (page == 1) {
            loadMessages();
        }

    }

    /**
     * Empty-list panel. It inflates a paging list of recommended users and passes itself to
     * PagingBaseAdapter as the ItemViewProvider, so onGetView builds each row. Each row's button
     * calls follow with the user id stored in its tag.
     */
    class EmptyViewTuiJian extends FrameLayout implements ItemViewProvider {
        PagingListView listView;
        Context context;
        public EmptyViewTuiJian(Context context) {
            super(context);
            this.setVisibility(View.GONE);
            this.context = context;
            init();
        }

        /**
         * On code "1" the tapped button is disabled so the same user is not followed twice.
         */
        final void follow(String followedId, final View followButton) {
            // followedId comes from the tapped button's tag, set in onGetView.
            String url = ApiConfig.BASE_URL + "106" + "&appid=" + CommonUtils.getAppId() + "&userid=" + CommonUtils.getUserId() + "&followed_id=" + followedId;
            HttpClient.get().url(url).build().execute(new CommentCallback() {
                @Override
                public void onError(Request request, Exception e) {
                }

                @Override
                public void onResponse(CommentBean response) {

                    if ("1".equals(response.getCode())) {
                        followButton.setEnabled(false);
                    } else {
                        Toast.makeText(EmptyViewTuiJian.this.context, "关注失败" ,Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        /**
         * Builds the panel. In this code getData is reached only through the paging listener, and
         * row clicks open that user's profile.
         */
        private void init() {

            View headIsGuanZhuView = View.inflate(this.context, R.layout.empty_view_add_friend, null);
            TextView title = ((TextView)headIsGuanZhuView.findViewById(R.id.tuijian_text));
            ImageView icon = (ImageView)headIsGuanZhuView.findViewById(R.id.tuijian_icon);
            title.setText("关注更多火星图神...");
            icon.setImageResource(R.mipmap.tuijian_guanzhu_icon);
            listView = (PagingListView) headIsGuanZhuView.findViewById(R.id.user_tuijian);
            listView.setAdapter(new PagingBaseAdapter(this));
            listView.setHasMoreItems(true);
            listView.setPagingableListener(new PagingListView.Pagingable() {
                @Override
                public void onLoadMoreItems() {
                    getData();
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // This ViewHolder is the panel's own inner class, which shadows the
                    // activity's, and the profile id is read from the follow button's tag.
                    ViewHolder holder = (ViewHolder) view.getTag();
                    UserInfoActivity.start(context, (String) holder.isGuanZhu.getTag());
                }
            });
            addView(headIsGuanZhuView);
        }

        /**
         * Fetches the recommended users, parses them with Gson and passes the arr list to the
         * paging list with false; on error only the loading state is cleared.
         */
        public void getData() {
            String url = ApiConfig.BASE_URL + "133";
            HttpClient.get().url(url).build().execute(new StringCallback() {
                @Override
                public void onError(Request request, Exception e) {
                    listView.setIsLoading(false);
                }

                @Override
                public void onResponse(String response) {
                    Gson gson = new Gson();
                    // Gson fills UserTuiJian's private fields by name, so arr, headimgurl, num,
                    // real_name and user_id must match the response's JSON keys.
                    UserTuiJian recommended = gson.fromJson(response, UserTuiJian.class);
                    listView.onFinishLoading(false, recommended.getArr());
                }
            });
        }
        @Override
        public View onGetView(int position, View convertView, ViewGroup parent, Object item) {
            // Items are the ArrEntity objects handed to onFinishLoading in getData.
            UserTuiJian.ArrEntity arrEntity = (UserTuiJian.ArrEntity) item;
            ViewHolder holder = null;
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.empty_view_add_friend_item, null);
                holder.head = (ImageView) convertView.findViewById(R.id.tuijian_head);
                holder.name = (TextView) convertView.findViewById(R.id.tuijian_name);
                holder.intro = (TextView) convertView.findViewById(R.id.tuijian_intro);
                holder.isGuanZhu = (ImageButton) convertView.findViewById(R.id.tuijian_check);
                // The listener is attached once per inflated row and reads the tag when clicked,
                // so a recycled row follows whichever user was bound last.
                holder.isGuanZhu.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        follow((String)v.getTag(), v);
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            ImageLoader.displayImage(holder.head, arrEntity.getHeadimgurl());
            // Refreshed on every bind, since the click listener and the item click handler both
            // depend on it.
            holder.isGuanZhu.setTag(arrEntity.getUser_id());
            holder.intro.setText("作品数：" + arrEntity.getNum());
            holder.name.setText(arrEntity.getReal_name());

            return convertView;
        }
        /**
         * Gson target for the recommendation response; only the arr list is read.
         */
        class UserTuiJian {

            private List<ArrEntity> arr;

            public List<ArrEntity> getArr() {
                return arr;
            }

            public void setArr(List<ArrEntity> arr) {
                this.arr = arr;
            }

            public class ArrEntity {

                private String headimgurl;
                private String num;
                private String real_name;
                private String user_id;

                public String getHeadimgurl() {
                    return headimgurl;
                }

                public String getNum() {
                    return num;
                }

                public String getReal_name() {
                    return real_name;
                }

                public String getUser_id() {
                    return user_id;
                }

                public void setHeadimgurl(String headimgurl) {
                    this.headimgurl = headimgurl;
                }

                public void setNum(String num) {
                    this.num = num;
                }

                public void setReal_name(String real_name) {
                    this.real_name = real_name;
                }

                public void setUser_id(String user_id) {
                    this.user_id = user_id;
                }
            }
        }
        class ViewHolder {
            ImageView head;
            TextView name;
            TextView intro;
            ImageButton isGuanZhu;
        }
    }
}
