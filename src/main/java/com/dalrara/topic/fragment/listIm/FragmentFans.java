/*
 * Shows a paged list of users for one `FanType` relationship list, with a follow button on each
 * row. `newInstance` packs the type and an optional target user id into the arguments, and
 * `onCreate` reads them back. `loadPage` builds the request URL from `fanType` and the page
 * number, and `FamCallback` parses the reply and hands the users to `listView`. `fanType` is
 * mutable shared state: when a first page comes back empty, or the last followed user is removed,
 * it switches to `UserTuijian`, rewrites the header and reloads. From then on `loadPage` and
 * `onGetView` follow that type.
 */
package com.dalrara.topic.fragment.listIm;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.dalrara.topic.R;
import com.dalrara.topic.activity.UserInfoActivity;
import com.dalrara.topic.adapter.PagingBaseAdapter;
import com.dalrara.topic.config.ApiConfig;
import com.dalrara.topic.bean.CommentBean;
import com.dalrara.topic.bean.User;
import com.dalrara.topic.enums.FanType;
import com.dalrara.topic.fragment.FragmentBaseList;
import com.dalrara.topic.fragment.FragmentWD;
import com.dalrara.topic.utils.CommonUtils;
import com.dalrara.topic.utils.HttpClient;
import com.dalrara.topic.utils.ImageLoader;
import com.dalrara.topic.utils.ToastUtil;
import com.dalrara.topic.utils.callback.CommentCallback;
import com.dalrara.topic.utils.callback.JsonCallback;

import java.io.IOException;
import java.util.List;

public class FragmentFans extends FragmentBaseList {
    /**
     * The list being shown; it starts from the arguments and can later be switched to
     * `UserTuijian` by `toggleFollow` or `FamCallback`.
     */
    FanType fanType;
    /**
     * Only read from the arguments for `UserFollow` and `UserFans`, the two types whose URLs
     * include `target_userid`; for other types it stays null.
     */
    private String targetUserId;
    /**
     * Both header views are assigned in `getHeaderView`, so the callbacks that rewrite them rely
     * on the header having been built first.
     */
    TextView headText;
    ImageView headIcon;


    /**
     * The argument keys must match the ones `onCreate` reads; an empty target id is not stored, so
     * `onCreate` then gets null.
     */
    public static FragmentFans newInstance(FanType type, String targetUserId) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("com.dalrara.topic.activity.myCenter.FansActivity.type", type);
        if (!CommonUtils.isEmpty(targetUserId)) {
            arguments.putString("com.dalrara.topic.activity.UserInfoActivity.userid", targetUserId);
        }

        FragmentFans fragment = new FragmentFans();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The endpoint code depends on whether the list is `MyFollow`. On success, `FragmentWD` is
     * told to reload. A `MyFollow` row is then removed, while on other lists the button and the
     * user are marked followed. The server message is toasted whether or not the code is "1".
     */
    private void toggleFollow(final User user, final ImageButton view) {
        String url = ApiConfig.baseUrl + (fanType == FanType.MyFollow ? "107&userid=" : "106&userid=") + CommonUtils.getUserId() + "&followed_id=" + user.getUser_id();
        HttpClient.getInstance().url(url)
                .build()
                .execute(new CommentCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        ToastUtil.show("网络错误");
                    }

                    @Override
                    public void onResponse(CommentBean response) {
                        if ("1".equals(response.getCode())) {
                            FragmentWD.markNeedReload();
                            if (fanType == FanType.MyFollow) {
                                // The adapter is wrapped in a `HeaderViewListAdapter` because a
                                // header view is added, so it is unwrapped to reach `removeItem`,
                                // which returns the rows left. For example, with two rows the
                                // first removal leaves 1 and nothing else happens, while removing
                                // the last leaves 0 and switches to recommendations.
                                int rowsLeft = ((PagingBaseAdapter)((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).removeItem(user);
                                if (rowsLeft == 0) {
                                    fanType = FanType.UserTuijian;
                                    headText.setText("关注更多火星图神...");
                                    headIcon.setImageResource(R.mipmap.tuijian_guanzhu_icon);
                                    refreshData();
                                }
                            } else {
                                view.setBackgroundResource(R.mipmap.bnt_gz_pre);
                                // Updating the bean keeps the followed look when `onGetView`
                                // rebinds this row, since it reads `is_follow` again.
                                user.setIs_follow("y");
                            }
                        }
                        ToastUtil.show(response.getMsg());
                    }
                });
    }

    @Override
    protected View getHeaderView() {
        View headView = View.inflate(getContext(), R.layout.fan_head, null);
        headText = (TextView) headView.findViewById(R.id.text);
        headIcon = (ImageView) headView.findViewById(R.id.icon);

        // With no type, the header keeps whatever the layout itself shows.
        if (fanType != null) {
            switch (fanType) {
                case MyFans:
                    headText.setText("关注你的图粉如下：");
                    headIcon.setImageResource(R.mipmap.tuijian_fans_icon);
                    break;
                case UserFans:
                    headText.setText("关注TA的图粉如下：");
                    headIcon.setImageResource(R.mipmap.tuijian_fans_icon);
                    break;
                case MyFollow:
                    headText.setText("关注更多火星图神...");
                    headIcon.setImageResource(R.mipmap.tuijian_guanzhu_icon);
                    break;
                case UserFollow:
                    headText.setText("TA关注的图粉如下：");
                    headIcon.setImageResource(R.mipmap.tuijian_guanzhu_icon);
                    break;
                case UserTuijian:
                    headText.setText("关注你的图粉如下：");
                    headIcon.setImageResource(R.mipmap.tuijian_fans_icon);
                    break;
            }
        }

        return headView;
    }

    @Override
    protected void loadPage(int page) {
        String url = "";
        if (fanType != null) {
            switch (fanType) {
                case MyFans:
                    // The four user lists request 10 per page; the `UserTuijian` URL has no page,
                    // so every page load fetches the same list.
                    url = ApiConfig.baseUrl + "120&userid=" + CommonUtils.getUserId() + "&num=10&page=" + page;
                    break;
                case MyFollow:
                    url = ApiConfig.baseUrl + "121&userid=" + CommonUtils.getUserId() + "&num=10&page=" + page;
                    break;
                case UserFans:
                    url = ApiConfig.baseUrl + "130&userid=" + CommonUtils.getUserId() + "&num=10&page=" + page + "&target_userid=" + targetUserId;
                    break;
                case UserFollow:
                    url = ApiConfig.baseUrl + "129&userid=" + CommonUtils.getUserId() + "&num=10&page=" + page + "&target_userid=" + targetUserId;
                    break;
                case UserTuijian:
                    url = ApiConfig.baseUrl + "133";
                    break;
            }
            HttpClient.getInstance().url(url)
                    .build()
                    .execute(new FamCallback());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        // Expects arguments as built by `newInstance`; `getArguments` returning null would fail
        // here.
        fanType = (FanType) arg.getSerializable("com.dalrara.topic.activity.myCenter.FansActivity.type");
        if (fanType == FanType.UserFollow || fanType == FanType.UserFans) {
            targetUserId = arg.getString("com.dalrara.topic.activity.UserInfoActivity.userid");
        }

        setRefreshEnabled(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The holder's `tag` holds the user id bound in `onGetView`, which opens that user's
        // profile.
        ViewHolder holder = (ViewHolder) view.getTag();
        UserInfoActivity.start(getContext(), holder.tag);
    }

    @Override
    public View onGetView(int position, View convertView, ViewGroup parent, Object item) {
        ViewHolder holder;
        final User user = (User) item;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(getContext(), R.layout.fan_item, null);
            holder.head = (ImageView) convertView.findViewById(R.id.fan_headimg);
            holder.name = (TextView) convertView.findViewById(R.id.fan_nick);
            holder.follow = (ImageButton) convertView.findViewById(R.id.fan_follow);
            // The listener is attached once per inflated row and reads the `User` from the
            // button's tag at click time. A recycled row therefore acts on whichever user it is
            // currently bound to.
            holder.follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFollow((User) v.getTag(), (ImageButton) v);
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tag = user.getUser_id();
        ImageLoader.display(holder.head, user.getHeadimgurl());
        holder.name.setText(user.getReal_name());

        // For these three types an already-followed user's button is disabled; `MyFollow` and
        // `UserTuijian` leave the enabled state untouched.
        if (fanType == FanType.MyFans || fanType == FanType.UserFans || fanType == FanType.UserFollow) {
            holder.follow.setEnabled(!"y".equals(user.getIs_follow()));
        }
        holder.follow.setBackgroundResource("y".equals(user.getIs_follow()) ? R.mipmap.bnt_gz_pre : R.mipmap.bnt_gz);
        // This tag is what the click listener reads, so it must be set on every bind, not only on
        // inflation.
        holder.follow.setTag(user);

        return convertView;
    }

    /**
     * `tag` stores the bound user's id for `onItemClick`.
     */
    private class ViewHolder {
        ImageView head;
        TextView name;
        ImageButton follow;

        String tag;
    }

    /**
     * Gson target for both replies: `arr` carries the recommendation list, while `list` and
     * `hasmore` carry the paged lists.
     */
    private class FansBean {
        private List<User> arr;
        private String hasmore;
        private List<User> list;

        public List<User> getArr() {
            return arr;
        }

        public String getHasmore() {
            return hasmore;
        }

        public List<User> getList() {
            return list;
        }

        public void setArr(List<User> arr) {
            this.arr = arr;
        }

        public void setHasmore(String hasmore) {
            this.hasmore = hasmore;
        }

        public void setList(List<User> list) {
            this.list = list;
        }
    }

    /**
     * `onAfter` ends the loading state after each request, so `onError` only needs to show the
     * toast.
     */
    private class FamCallback extends JsonCallback<FansBean> {
        @Override
        public void onAfter() {
            super.onAfter();
            stopLoading();
        }

        @Override
        public void onError(Request request, Exception e) {
            ToastUtil.show("网络错误");
        }

        @Override
        public FansBean parseNetworkResponse(Response response) throws IOException {
            // Uses the `gson` instance inherited from `JsonCallback` to parse the whole body.
            return gson.fromJson(response.body().string(), FansBean.class);
        }

        @Override
        public void onResponse(FansBean response) {
            if (fanType == FanType.UserTuijian) {
                // Recommendations are always treated as one page, so more loading is turned off.
                listView.setData(false, response.getArr());
            } else {
                // An empty first page of `MyFans`, for example, switches to recommendations. An
                // empty page 2 just falls through to `setData` with its `hasmore` flag.
                if (listView.getPage() == 1 && response.getList().size() == 0) {
                    fanType = FanType.UserTuijian;
                    headText.setText("关注更多火星图神...");
                    headIcon.setImageResource(R.mipmap.tuijian_guanzhu_icon);
                    // Passes null data before `refreshData` so the old list is replaced by the
                    // recommendation load.
                    listView.setData("y".equals(response.getHasmore()), null);
                    refreshData();
                } else {
                    listView.setData("y".equals(response.getHasmore()), response.getList());
                }
            }
        }
    }
}
