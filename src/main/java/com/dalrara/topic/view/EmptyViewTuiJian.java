/*
 * Shows a paged list of recommended users, each row with an avatar, a name, a work count and a
 * follow button. init inflates the layout, gives the paging list a TuiJianAdapter, and hooks the
 * list's load-more callback to getData. getData sends a GET request, and ReqTuijian parses the
 * reply with Gson and hands the rows to the list through onFinishLoading. Tapping a row opens
 * UserInfoActivity for that user. Tapping a follow button sends a follow request, and ReqOk
 * applies the result to that button. ReqErr handles failures from both requests by clearing the
 * list's loading flag.
 */
package com.dalrara.topic.view;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.dalrara.topic.R;
import com.dalrara.topic.bean.UserTuiJian;
import com.dalrara.topic.user.UserInfoActivity;
import com.dalrara.topic.view.LoadMorelistview.PagingBaseAdapter;
import com.dalrara.topic.view.LoadMorelistview.PagingListView;
import com.dalrara.util.BitmapUtilsHelper;
import com.dalrara.util.TomoUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 空的用户推荐列表
 */
public class EmptyViewTuiJian extends FrameLayout {
    Context context;
    private PagingListView listView;

    public EmptyViewTuiJian(Context context,int index) {
        super(context);
        // The view starts GONE and shows nothing until a caller makes it visible.
        setVisibility(GONE);
        this.context = context;
        init(index);
    }

    private void init(int index) {
        View view = View.inflate(context, R.layout.empty_view_add_friend,null);
        TextView textView = (TextView)view.findViewById(R.id.tuijian_text);
        ImageView iv = (ImageView) view.findViewById(R.id.tuijian_icon);
        textView.setText("关注更多火星图神...");
        iv.setImageResource(R.mipmap.tuijian_guanzhu_icon);
        listView = (PagingListView)view.findViewById(R.id.user_tuijian);
        listView.setAdapter(new TuiJianAdapter());
        // Within this class getData is called only from onLoadMoreItems, so the first page also
        // depends on the list asking for more items.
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
                // getAdapter returns the HeaderViewListAdapter wrapper, not the TuiJianAdapter set
                // above, so the code unwraps it to reach the UserTuiJian.ArrEntity rows.
                UserTuiJian.ArrEntity entity = (UserTuiJian.ArrEntity) ((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter().getItem(position);
                Intent intent = new Intent(context, UserInfoActivity.class);
                intent.putExtra("userid",entity.getUser_id());
                context.startActivity(intent);
            }
        });
        addView(view);
    }
    public void getData(){
        // The action code is appended to TomoUtil.host_api, and no other parameters are sent.
        String url = TomoUtil.host_api + "133";
        Log.e("url", url);
        RequestQueue requestQueue = TomoUtil.queue(context);
        // ReqTuijian handles a successful reply. ReqErr only logs and clears the loading flag, so
        // the user sees no message.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new ReqTuijian(), new ReqErr());
        requestQueue.add(stringRequest);
    }

    /**
     * followButton is the row's follow button. It is disabled only when the server answers with
     * code "1".
     */
    private void follow(String followID,final View followButton) {
        // The app id, the current user id and the followed user's id go in the query string of a
        // GET request. followID is appended as given, without URL encoding.
        String url = TomoUtil.host_api + "106&appid=" + TomoUtil.getAppid() + "&userid=" + TomoUtil.getUserid(context) + "&followed_id=" + followID;
        Log.e("url", url);
        RequestQueue requestQueue = TomoUtil.queue(context);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new ReqOk(followButton), new ReqErr());
        requestQueue.add(stringRequest);
    }

    private class ReqErr implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.d("ReqErr", "err");
            // getData and follow share this listener, so a failed follow request also clears the
            // list's loading flag.
            listView.setIsLoading(false);
        }
    }
    private class ReqOk implements Response.Listener<String> {
        private View followButton;
        public ReqOk(View followButton) {
            this.followButton = followButton;

        }
        @Override
        public void onResponse(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Any code other than "1" shows the 关注失败 toast. So does a reply with no code or a
                // body that is not JSON, because getString and the JSONObject constructor throw
                // JSONException.
                if ("1".equals(jsonObject.getString("code"))) {
                    followButton.setEnabled(false);
                } else {
                    Toast.makeText(context, "关注失败", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, "关注失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class ReqTuijian implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {
            Log.e("ReqTuijian", response);
            Gson gson = new Gson();
            // Gson maps the whole reply onto UserTuiJian, and its getArr() rows go to the list
            // together with the false flag.
            UserTuiJian userTuiJian = gson.fromJson(response, UserTuiJian.class);
            listView.onFinishLoading(false,userTuiJian.getArr());
        }
    }
    /**
     * The row adapter reads the items list that it inherits from PagingBaseAdapter.
     */
    class TuiJianAdapter extends PagingBaseAdapter{

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click handler finds rows by position, never by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final UserTuiJian.ArrEntity entity = (UserTuiJian.ArrEntity) getItem(position);
            // Rows are recycled. Only a new row inflates the layout and attaches the follow
            // listener, while a reused row keeps its listener and gets only fresh data below.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context,R.layout.empty_view_add_friend_item, null);
                holder.head = (CircleImageView) convertView.findViewById(R.id.tuijian_head);
                holder.name = (TextView) convertView.findViewById(R.id.tuijian_name);
                holder.intro = (TextView) convertView.findViewById(R.id.tuijian_intro);
                holder.followButton = (ImageButton) convertView.findViewById(R.id.tuijian_check);
                holder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The user id is read from the button's tag when the button is clicked.
                        // The tag is reset on every bind, so a recycled button follows the user
                        // its row currently shows.
                        follow((String) v.getTag(), v);
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BitmapUtilsHelper.display(holder.head, entity.getHeadimgurl(), false);
            // The tag carries the user id for the click listener above.
            holder.followButton.setTag(entity.getUser_id());
            holder.intro.setText("作品数：" + entity.getNum());
            holder.name.setText(entity.getReal_name());
            return convertView;
        }

        class ViewHolder {
            CircleImageView head;
            TextView name, intro;
            ImageButton followButton;
        }

    }
}
