/*
 * Shows the user's transaction records page by page, under a header showing the remaining balance.
 * `loadPage` requests 10 records per page, and `MoneyCallback` parses the reply, ends the
 * pull-to-refresh indicator, writes the balance for page 1 and hands the records to `listView`.
 * `markNeedRefresh` sets a static flag (and flags `FragmentWD`), which the next `onResume`
 * consumes with a single reload.
 */
package com.dalrara.topic.fragment.listIm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.dalrara.topic.R;
import com.dalrara.topic.config.ApiConfig;
import com.dalrara.topic.bean.MoneyBean;
import com.dalrara.topic.fragment.FragmentBaseList;
import com.dalrara.topic.fragment.FragmentWD;
import com.dalrara.topic.utils.CommonUtils;
import com.dalrara.topic.utils.HttpClient;
import com.dalrara.topic.utils.ToastUtil;
import com.dalrara.topic.utils.callback.JsonCallback;

import java.io.IOException;
import java.util.List;

/**
 * 交易记录
 */
public class FragmentMoney extends FragmentBaseList {
    /**
     * This flag is static, so every instance shares it. markNeedRefresh can set it before this screen
     * exists, and the next onResume consumes it.
     */
    private static boolean pendingRefresh;
    /**
     * Assigned in `getHeaderView` and written only when page 1 arrives.
     */
    private TextView moneyLeftText;

    /**
     * Also marks `FragmentWD` for reload, so one call refreshes both screens.
     */
    public static void markNeedRefresh() {
        FragmentWD.markNeedReload();
        pendingRefresh = true;
    }

    @Override
    protected View getHeaderView() {
        View listViewHead = View.inflate(getContext(), R.layout.money_listview_head, null);
        moneyLeftText = (TextView) listViewHead.findViewById(R.id.money_left);
        return listViewHead;
    }

    @Override
    public void loadPage(int page) {
        // The page number comes from the base list; the page size is fixed at 10.
        String url = ApiConfig.baseUrl + "300&userid=" + CommonUtils.getUserId() + "&page=" + page + "&num=10";
        HttpClient.getInstance().url(url)
                .build()
                .execute(new MoneyCallback());
    }

    @Override
    public View onGetView(int position, View convertView, ViewGroup parent, Object item) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.money_record_item, null);
            holder.mrec_type = (TextView) convertView.findViewById(R.id.mrec_type);
            holder.mrec_create_time = (TextView) convertView.findViewById(R.id.mrec_create_time);
            holder.mrec_money = (TextView) convertView.findViewById(R.id.mrec_money);
            holder.mrec_money_left = (TextView) convertView.findViewById(R.id.mrec_money_left);
            holder.icon_type = (ImageView) convertView.findViewById(R.id.icon_type);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MoneyBean bean = (MoneyBean) item;
        // The same action text also selects the icon below.
        holder.mrec_type.setText(bean.getAction());
        holder.mrec_create_time.setText(bean.getCreate_time());
        holder.mrec_money_left.setText("剩余零钱：" + bean.getBalance());
        holder.mrec_money.setText(bean.getMoney());
        // The icon is picked by exact match on the action text; 提现 and 打赏 share `sy_ds`, and any
        // other action, including null, gets `sy_hs`.
        if ("提现".equals(bean.getAction())) {
            holder.icon_type.setImageResource(R.mipmap.sy_ds);
        } else if ("打赏".equals(bean.getAction())) {
            holder.icon_type.setImageResource(R.mipmap.sy_ds);
        } else if ("充值".equals(bean.getAction())) {
            holder.icon_type.setImageResource(R.mipmap.sy_cz);
        } else if ("返还".equals(bean.getAction())) {
            holder.icon_type.setImageResource(R.mipmap.sy_fh);
        } else {
            holder.icon_type.setImageResource(R.mipmap.sy_hs);
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingRefresh) {
            // The flag is cleared before refreshing, so one markNeedRefresh call causes only one
            // refresh.
            pendingRefresh = false;
            refreshData();
        }
    }

    private class ViewHolder {
        TextView mrec_type;
        TextView mrec_create_time;
        TextView mrec_money;
        TextView mrec_money_left;
        ImageView icon_type;
    }

    /**
     * Gson target: `money` is the balance shown in the header, `list` is one page of records, and
     * `hasmore` is "y" when more pages exist.
     */
    private class MoneysBean {
        private String hasmore;
        private List<MoneyBean> list;
        private String money;

        public String getHasmore() {
            return hasmore;
        }

        public List<MoneyBean> getList() {
            return list;
        }

        public String getMoney() {
            return money;
        }

        public void setHasmore(String hasmore) {
            this.hasmore = hasmore;
        }

        public void setList(List<MoneyBean> list) {
            this.list = list;
        }

        public void setMoney(String money) {
            this.money = money;
        }
    }

    private class MoneyCallback extends JsonCallback<MoneysBean> {

        @Override
        public void onError(Request request, Exception e) {
            // Only the failure message is shown to the user; the stack trace goes to the log.
            e.printStackTrace();
            ToastUtil.show("获取金钱失败");
            // The pull-to-refresh indicator and the loading state end as on a response.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.refreshComplete();
            }
            listView.setIsLoading(false);
        }

        @Override
        public void onResponse(MoneysBean response) {
            // The indicator is ended before the data is applied, including when the reply parsed
            // to null.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.refreshComplete();
            }
            // Only page 1 updates the balance, so later pages do not overwrite it with their own
            // value.
            if (response != null && listView.getPage() == 1) {
                moneyLeftText.setText("￥" + response.getMoney());
            }
            if (response != null) {
                // Only "y" allows more pages; any other value, including null, marks this as the
                // last page. A null reply leaves the list untouched.
                listView.setData("y".equals(response.getHasmore()), response.getList());
            }
        }

        @Override
        public MoneysBean parseNetworkResponse(Response response) throws IOException {
            // Parses the whole body with a fresh Gson instance each time.
            return new Gson().fromJson(response.body().string(), MoneysBean.class);
        }
    }
}
