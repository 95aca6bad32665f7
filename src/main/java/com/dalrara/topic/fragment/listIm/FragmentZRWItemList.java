/*
 * Shows a paged list of tasks in one of two layouts, recommended or newest, chosen by the PageType
 * read from the fragment arguments in onCreate. The base list calls loadPage with a page number,
 * and the request adds the page type and the type id held statically in FragmentZRW.
 * TaskListCallback parses the JSON reply with Gson and hands the has-more flag and the list to
 * listView.loadComplete, or clears whichever refreshing or loading state is active on error.
 * onGetView inflates the layout that matches the page type, caches its views in a ViewHolder and
 * rebinds a row only when its task id changes.
 */
package com.dalrara.topic.fragment.listIm;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.dalrara.topic.R;
import com.dalrara.topic.activity.task.TaskDetilActivity;
import com.dalrara.topic.aplication.TomoApp;
import com.dalrara.topic.bean.MainZRWbean;
import com.dalrara.topic.bean.Task;
import com.dalrara.topic.constant.Constant;
import com.dalrara.topic.enums.PageType;
import com.dalrara.topic.fragment.FragmentBaseList;
import com.dalrara.topic.fragment.FragmentZRW;
import com.dalrara.topic.utils.CommonUtils;
import com.dalrara.topic.utils.DensityUtils;
import com.dalrara.topic.utils.HttpClient;
import com.dalrara.topic.utils.ImageLoader;
import com.dalrara.topic.utils.callback.JsonCallback;

import java.io.IOException;

/**
 * 转融围item列表
 * @see FragmentZRW
 */
public class FragmentZRWItemList extends FragmentBaseList {

	/**
	 * Set once in onCreate from the "type" argument; loadPage and both switches in onGetView read
	 * it, so it must be set before the first row or page is requested.
	 */
	private PageType pageType;

	public void refreshList() {
		refreshLayout.autoRefresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Enabled before the base class builds the view.
		setRefreshEnabled(true);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void loadPage(int page) {
		// Recommended pages send type 0 and any other value, including null, sends 1; e.g. page 2
		// on the recommended page with selectedTypeId 5 appends
		// "299&page=2&num=10&type=0&toptype=5" to Constant.API_URL.
		String url = Constant.API_URL
				+ "299&page=" + page
				+ "&num=10"
				+ "&type=" + (PageType.ZRW_TJ.equals(pageType) ? 0 : 1)// 0:表示推荐的0,1:表示最新的1
				+ "&toptype=" + FragmentZRW.selectedTypeId;
		// The fragment is used as the request tag so that onDestroy() can cancel every pending page with
		// HttpClient.cancel(this).
		HttpClient.get().tag(this).url(url).build()
				.execute(new TaskListCallback());
	}

	/**
	 * Runs for each page request; both outcomes end the pull-to-refresh state, so a failed page
	 * does not leave the spinner running.
	 */
	class TaskListCallback extends JsonCallback<MainZRWbean> {

		@Override
		public void onError(Request request, Exception e) {
			LogUtils.e(e.getMessage());
			// Each state is ended only if it is active, because a request comes from either a
			// refresh or a load of the next page.
			if (refreshLayout.isRefreshing())
				refreshLayout.refreshComplete();
			if (listView.isLoading())
				listView.setIsLoading(false);
		}

		@Override
		public void onResponse(MainZRWbean response) {
			if (refreshLayout.isRefreshing())
				refreshLayout.refreshComplete();
			// An empty body parses to null: it ends the loading state as a failure does.
			if (response == null) {
				onError(null, new IOException("empty reply"));
				return;
			}
			// Only the exact value "y" means more pages follow; any other value, null included,
			// tells the list it has reached the end.
			listView.loadComplete("y".equals(response.getHas_more()),
					response.getList());
		}

		@Override
		public MainZRWbean parseNetworkResponse(Response response) throws IOException {
			// The whole body is read into a string before parsing; a body that is not valid JSON
			// makes Gson throw JsonSyntaxException.
			return new Gson().fromJson(response.body().string(), MainZRWbean.class);
		}

	}

	/**
	 * Holds one row's views; task_bg and task_album are only filled in the recommended layout, so
	 * code that touches them must check the page type.
	 */
	public static class ViewHolder {
		/**
		 * Id of the task last bound to this row; it starts empty so the first bind always runs.
		 */
		public String tag = "";
		public ImageView task_bg;
		public TextView task_title;
		public ImageView task_head;
		public TextView task_author;
		public TextView task_award;
		public TextView task_album;
		public TextView task_endtime;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the arguments to carry a PageType under "type"; a value already set is kept.
		if (pageType == null) {
			pageType = (PageType) getArguments().get("type");
		}
	}

	@Override
	public View onGetView(int position, View convertView, ViewGroup parent,
							 Object data) {

		Task task = (Task) data;
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			switch (pageType) {
			case ZRW_TJ://推荐
				convertView = View.inflate(getActivity(), R.layout.tuijian_item, null);
				viewHolder.task_bg = (ImageView) convertView.findViewById(R.id.task_bg);			//背景图
				viewHolder.task_title = (TextView) convertView.findViewById(R.id.task_title);
				viewHolder.task_head = (ImageView) convertView.findViewById(R.id.task_head);		//头像
				viewHolder.task_author = (TextView) convertView.findViewById(R.id.task_author);
				viewHolder.task_award = (TextView) convertView.findViewById(R.id.task_award);
				viewHolder.task_album = (TextView) convertView.findViewById(R.id.task_album);
				viewHolder.task_endtime = (TextView) convertView.findViewById(R.id.task_endtime);
				// setCompoundDrawables uses the drawable's bounds as given, so each icon is sized
				// to 14dp square first or it would not show at its intended size.
				Drawable albumIcon = getActivity().getResources().getDrawable(R.mipmap.tj_q);
				//适配长宽
				albumIcon.setBounds(0, 0, DensityUtils.dp2px(14.0F), DensityUtils.dp2px(14.0F));
				viewHolder.task_album.setCompoundDrawables(albumIcon,
						null, null, null);
				Drawable endTimeIcon = getActivity().getResources().getDrawable(R.mipmap.tuijian_sj);
				//适配长宽
				endTimeIcon.setBounds(0, 0, DensityUtils.dp2px(14.0F), DensityUtils.dp2px(14.0F));
				viewHolder.task_endtime.setCompoundDrawables(endTimeIcon, null, null, null);
				break;
			case ZRW_ZX://最新
				convertView = View.inflate(getActivity(), R.layout.zuixin_item, null);
				viewHolder.task_head=(ImageView) convertView.findViewById(R.id.task_head);
				viewHolder.task_title = (TextView) convertView.findViewById(R.id.task_title);
				viewHolder.task_author = (TextView) convertView.findViewById(R.id.task_author);
				viewHolder.task_endtime = (TextView) convertView.findViewById(R.id.task_endtime);
				viewHolder.task_award = (TextView) convertView.findViewById(R.id.task_award);
				Drawable awardIcon = TomoApp.getContext().getResources().getDrawable(R.mipmap.ic_shangjin);
				awardIcon.setBounds(0, 0, DensityUtils.dp2px(14.0F), DensityUtils.dp2px(14.0F));
				viewHolder.task_award.setCompoundDrawables(awardIcon, null, null, null);
				break;
			default:
				break;
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// A recycled row that already shows the same task skips rebinding; e.g. a row reused for
		// task "12" after task "7" has a different tag and is rebound in full.
		if (CommonUtils.isEmpty(viewHolder.tag) || !viewHolder.tag.equals(task.getId())) {
			viewHolder.tag = task.getId();
			switch (pageType) {
				case ZRW_TJ:
					// 背景图
					ImageLoader.displayImage(viewHolder.task_bg, task.getFaceimg_small());
					// 头像
					ImageLoader.displayAvatar(viewHolder.task_head, task.getFaceimg());
					viewHolder.task_author.setText(task.getName());
					viewHolder.task_album.setText(" 作品数:" + task.getAlbum_num());
					break;
				case ZRW_ZX:
					ImageLoader.displayAvatar(viewHolder.task_head, task.getFaceimg_small());
					viewHolder.task_author.setText(task.getName() + " ·");
					break;
				default:
					break;
			}
			// The avatar view carries the task's user id as its tag.
			viewHolder.task_head.setTag(task.getUser_id());
			viewHolder.task_endtime.setText(" " + task.getTime_end());
			viewHolder.task_title.setText(task.getTitle());

			// An empty or "0" award hides the label; e.g. award "50" shows " 50元".
			if (CommonUtils.isEmpty(task.getAward()) || ("0".equals(task.getAward()))) {
				viewHolder.task_award.setVisibility(View.GONE);
			} else {
				viewHolder.task_award.setText(" " + task.getAward() + "元");
				viewHolder.task_award.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id is cast to int and used as the adapter index to fetch the task, once for its
		// id and once for its title.
		TaskDetilActivity.start(getActivity(), ((Task) listView.getAdapter()
				.getItem((int) id)).getId(),
				((Task) listView.getAdapter().getItem((int) id)).getTitle());
	}

	@Override
	public void onDestroy() {
		// Requests are cancelled before the base class tears down, so no callback is started for
		// this fragment after that.
		HttpClient.cancel(this);
		super.onDestroy();
	}

}
