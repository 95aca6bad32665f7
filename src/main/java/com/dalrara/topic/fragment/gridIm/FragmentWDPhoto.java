/*
 * Shows a grid of album images, either for the signed-in user or for another user whose id comes
 * in the fragment arguments. loadPage() chooses the endpoint from that id, and WdPhotoCallback
 * parses the JSON into a WdPhotoBean whose has_more flag and album list go to the grid. Each
 * cell's tag holds the big-image address, which a click opens in BigImgActivity. A static
 * needReload flag set by markNeedReload() makes the next onResume() inside MainActivity refresh
 * the grid.
 */
package com.dalrara.topic.fragment.gridIm;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lidroid.xutils.util.LogUtils;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.dalrara.topic.R;
import com.dalrara.topic.activity.BigImgActivity;
import com.dalrara.topic.activity.MainActivity;
import com.dalrara.topic.api.Api;
import com.dalrara.topic.bean.Album;
import com.dalrara.topic.fragment.FragmentBaseGrid;
import com.dalrara.topic.utils.CommonUtil;
import com.dalrara.topic.utils.HttpUtil;
import com.dalrara.topic.utils.ImageUtil;
import com.dalrara.topic.utils.ToastUtil;
import com.dalrara.topic.utils.callback.BaseCallback;

import java.io.IOException;
import java.util.List;

@SuppressLint("ValidFragment")
public class FragmentWDPhoto extends FragmentBaseGrid implements View.OnClickListener {

    /**
     * This is static, so it can be called without an instance. The flag is consumed by the next
     * instance that resumes inside MainActivity.
     */
    public static void markNeedReload() {
        needReload = true;
    }

    /**
     * Also true when the grid does not exist yet or has no children. Otherwise the first item must
     * be visible with its top exactly at the grid's top edge.
     */
    public boolean isAtTop() {
        return gridView == null || gridView.getChildAt(0) == null ||
                (gridView.getFirstVisiblePosition() == 0 && gridView.getChildAt(0).getTop() == 0);
    }

    private static boolean needReload;

    @Override
    public void loadPage(int page) {
        String url;
        // Without a target user, the own-album endpoint is used with 18 items per page. With one,
        // a different endpoint is used with target_userid and 30 items per page.
        if (CommonUtil.isEmpty(userId)) {
            url = Api.BASE_URL + "113&userid=" + CommonUtil.getUserId() + "&type=1" + "&num=18&page=" + page;
        } else {
            url = Api.BASE_URL + "116&userid=" + CommonUtil.getUserId() + "&target_userid=" + userId + "&type=1" + "&num=30&page=" + page;
        }
        HttpUtil.newRequest().url(url).build().execute(new WdPhotoCallback());
    }

    private String userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            userId = getArguments().getString("com.dalrara.topic.activity.UserInfoActivity.userid");
    }

    @Override
    public void onDetach() {
        LogUtils.e("onDetach");
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_item_image:
                BigImgActivity.start(getActivity(), (String) v.getTag());
                break;
        }
    }


    @Override
    public View onGetView(int position, View convertView, ViewGroup parent, Object obj) {
        ImageView imageView;
        final Album album = (Album) obj;
        if (convertView == null) {
            convertView = View.inflate(getActivity(), R.layout.grid_item, null);
            imageView = (ImageView) convertView.findViewById(R.id.id_item_image);
            imageView.setOnClickListener(this);
            convertView.setTag(imageView);
        } else {
            imageView = (ImageView) convertView.getTag();
        }
        //当前imageview的tag不是当前相册则设置
        if (!album.getBimg().equals(imageView.getTag())) {
            imageView.setTag(album.getBimg());
            ImageUtil.display(imageView, album.getSimg());
        }
        return convertView;
    }


    @Override
    public void onResume() {
        super.onResume();
        LogUtils.e("FragmentWDPhoto.onResume");
        // Outside MainActivity the flag stays set, so the reload waits until an instance resumes
        // inside MainActivity.
        if (needReload && getActivity() instanceof MainActivity) {
            needReload = false;
            refreshData();
        }
    }

    @Override
    public void onDestroy() {
        LogUtils.e("onDestroy");
        super.onDestroy();
    }

    private class WdPhotoCallback extends BaseCallback<WdPhotoBean> {
        @Override
        public void onError(Request request, Exception e) {
            ToastUtil.show("网络错误");
            // Ends a pending page load with no data and stops the refresh indicator, so neither
            // stays in its loading state after a failed request.
            if (gridView.isLoading()) {
                gridView.onLoadFinished(gridView.getCurrentPage(), null);
            }
            if (refreshLayout.isRefreshing()) {
                refreshLayout.refreshComplete();
            }
        }

        @Override
        public void onResponse(WdPhotoBean response) {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.refreshComplete();
            }
            gridView.onDataLoaded("y".equals(response.getHas_more()), response.getList());
        }

        @Override
        public WdPhotoBean parseNetworkResponse(Response response) throws IOException {
            String json = response.body().string();
            return new Gson().fromJson(json, WdPhotoBean.class);
        }
    }


    /**
     * Gson fills these fields by name from the response keys has_more and list. A has_more of "y"
     * tells the grid that more pages exist.
     */
    public static class WdPhotoBean {
        private String has_more;
        private List<Album> list;

        public String getHas_more() {
            return has_more;
        }

        public List<Album> getList() {
            return list;
        }

        public void setHas_more(String has_more) {
            this.has_more = has_more;
        }

        public void setList(List<Album> list) {
            this.list = list;
        }
    }
}
