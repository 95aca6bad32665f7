/*
 * Shows one task's photo grid under a header describing the task. loadPage() requests a page,
 * TaskCallback parses the JSON into a TaskDetilBean, and each response goes through bindTask()
 * before its photo list reaches the grid. bindTask() fills the header in two gated parts:
 * headPending guards the title, author, follow button, award and description, and the static
 * firstLoad guards the background, photo count, empty-grid prompt and visitor avatars. Because
 * firstLoad is static, resetFirstLoad() and its aliases let other screens make the next onResume()
 * reload and rebind the second part.
 */
package com.dalrara.topic.fragment.gridIm;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.dalrara.topic.R;
import com.dalrara.topic.activity.task.AlbumDetilActivity;
import com.dalrara.topic.activity.task.TaskDetilActivity;
import com.dalrara.topic.api.Api;
import com.dalrara.topic.bean.TaskDetilBean;
import com.dalrara.topic.fragment.FragmentBaseGrid;
import com.dalrara.topic.utils.CommonUtil;
import com.dalrara.topic.utils.DensityUtil;
import com.dalrara.topic.utils.HttpUtil;
import com.dalrara.topic.utils.ImageUtil;
import com.dalrara.topic.utils.ToastUtil;
import com.dalrara.topic.utils.callback.BaseCallback;

import java.io.IOException;

/**
 * 任务专题
 */
public class FragmentTaskDetil extends FragmentBaseGrid implements View.OnClickListener {
	public ImageView bgImage;
	public ImageView headImage;
	private TextView titleView;
	private TextView authorView;
	private Button followButton;
	private TextView albumView;
	private TextView endTimeView;
	private TextView awardSurplusView;
	private TextView descView;
	private TextView awardView;
	private TextView awardTypeView;
	private LinearLayout awardRootLayout;
	private LinearLayout visitsLayout;
	private LinearLayout sofaLayout;
	private View headView;
	/**
	 * True until bindTask() fills the header text; markHeadPending() sets it again so the next response
	 * rebinds it.
	 */
	private boolean headPending = true;

	/**
	 * A new instance sets the shared static firstLoad again, so its first response binds the whole
	 * header even if an earlier instance had cleared the flag.
	 */
	public FragmentTaskDetil() {
		LogUtils.e("init");
		headPending = true;
		firstLoad = true;
	}

	/**
	 * Shared by every instance. It is cleared by the first response that reaches bindTask() and
	 * set again by the constructor, refreshData() and the static reset methods.
	 */
	private static boolean firstLoad = true;

	public static void resetFirstLoad() {
		firstLoad = true;
	}

	/** The name PublishAlbumActivity calls: resetFirstLoad(). */
	public static void refresh() { resetFirstLoad(); }

	/** The name AlbumDetilActivity calls: resetFirstLoad(). */
	public static void markNeedReload() { resetFirstLoad(); }

	/**
	 * 生成gridView 头部
	 */
	@Override
	protected View getHeaderView() {
		headView = View.inflate(getActivity(), R.layout.task_detil_head, null);
		headImage = (ImageView) headView.findViewById(R.id.user_headimg);
		titleView = (TextView) headView.findViewById(R.id.task_title);
		authorView = (TextView) headView.findViewById(R.id.task_author);
		followButton = (Button) headView.findViewById(R.id.is_followed);
		albumView = (TextView) headView.findViewById(R.id.task_album);
		endTimeView = (TextView) headView.findViewById(R.id.task_endtime);
		awardSurplusView = (TextView) headView.findViewById(R.id.task_award_surplus);
		descView = (TextView) headView.findViewById(R.id.task_desc);
		awardView = (TextView) headView.findViewById(R.id.task_award2);
		awardTypeView = (TextView) headView.findViewById(R.id.task_award_type);
		bgImage = (ImageView) headView.findViewById(R.id.task_bg);
		awardRootLayout = (LinearLayout) headView.findViewById(R.id.task_award_root);
		visitsLayout = (LinearLayout) headView.findViewById(R.id.visits);
		sofaLayout = (LinearLayout) headView.findViewById(R.id.sofa);
		return headView;
	}

	/**
	 * 刷新数据
	 */
	@Override
	public void refreshData() {
		// Setting the flag before the base refresh makes the next response rebind the background,
		// photo count, prompt and avatars, but not the part guarded by headPending.
		firstLoad = true;
		super.refreshData();
	}

	/**
	 * 标记头部需要重新绑定
	 */
	public void markHeadPending() {
		headPending = true;
	}

	/**
	 * 加载数据
	 */
	@Override
	public void loadPage(int page) {
		// Pages hold 18 items. The task id comes from the hosting
		// TaskDetilActivity.getCurrentTaskId(), so that activity must have set it before a page is
		// requested.
		String url = Api.BASE_URL + "212&userid=" + CommonUtil.getUserId() + "&tid=" + ((TaskDetilActivity) getActivity()).getCurrentTaskId() + "&num=18&page=" + page;
		HttpUtil.newRequest().url(url).tag(this).build().execute(new TaskCallback());
	}

	/**
	 * 数据返回成功，绑定头部数据
	 */
	public void bindTask(TaskDetilBean task) {
		LogUtils.e("refreshHead" + headPending + firstLoad);
		if (headPending) {
			headPending = false;
			// setCompoundDrawables() draws a drawable at its own bounds, so each icon gets an
			// explicit square bound of 11 dp before it is attached.
			final int iconSize = DensityUtil.dp2px(11f);
			headView.findViewById(R.id.action_more).setTag(task);
			titleView.setText(task.getTitle());
			authorView.setText(task.getUsername());
			headImage.setTag(task.getUser_id());
			ImageUtil.displayHead(headImage, task.getTduserimg());

			Drawable countDrawable = this.getResources().getDrawable(R.mipmap.tuijian_zhaopian);
			countDrawable.setBounds(0, 0, iconSize, iconSize);
			albumView.setCompoundDrawables(countDrawable, null, null, null);

			Drawable timeDrawable = this.getResources().getDrawable(R.mipmap.tuijian_sj);
			timeDrawable.setBounds(0, 0, iconSize, iconSize);
			endTimeView.setCompoundDrawables(timeDrawable, null, null, null);

			//自己的任务不显示关注按钮
			followButton.setVisibility(task.getUser_id().equals(CommonUtil.getUserId()) ? View.GONE : View.VISIBLE);
			// When is_follow is "y" the button shows the followed label and is disabled. Otherwise
			// the task is stored as the button's tag, where a click handler can read it.
			if ("y".equals(task.getIs_follow())) {
				followButton.setText("已关注");
				followButton.setEnabled(false);
			} else {
				followButton.setText("关注");
				followButton.setEnabled(true);
				followButton.setTag(task);
			}
			//初始化奖金数据
			if ("0".equals(task.getAward())) {
				// An award of "0" hides the whole award row. Any other value, for example "50", is
				// shown as " 奖励：50元 | " next to the award type, where "1" shows 闪抽 and anything
				// else shows 指定.
				awardRootLayout.setVisibility(View.GONE);
			} else {
				int awardIconSize = DensityUtil.dp2px(18f);
				awardRootLayout.setVisibility(View.VISIBLE);
				Drawable awardIcon = this.getResources().getDrawable(R.mipmap.task_shangjin);
				awardIcon.setBounds(0, 0, awardIconSize, awardIconSize);
				awardView.setCompoundDrawables(awardIcon, null, null, null);
				awardView.setText(" 奖励：" + task.getAward() + "元 | ");

				awardTypeView.setText("1".equals(task.getAward_type()) ? "闪抽" : "指定");
				awardView.setVisibility(View.VISIBLE);
				awardTypeView.setVisibility(View.VISIBLE);
			}
			endTimeView.setText(" " + task.getLasttime());
			if (CommonUtil.isEmpty(task.getDescription())) {
				descView.setVisibility(View.GONE);
			} else {
				descView.setVisibility(View.VISIBLE);
				descView.setText(task.getDescription());
			}
		}
		//只在第一次获取数据的时候进行设置
		if (firstLoad) {
			firstLoad = false;
			//绑定背景
			ImageUtil.display((ImageView) headView.findViewById(R.id.task_bg), task.getFaceimg());
			albumView.setText(" " + task.getPhotocount() + "张");
			LogUtils.e("" + (getActivity() == null));
			// This view is handed to TaskDetilActivity.setContainerClickable() together with
			// whether the task still takes entries. When btn_show is "y" it shows an add-work icon
			// and text and is passed true. Otherwise it shows the ended text and is passed false.
			TextView noJoinTextView = new TextView(getActivity());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			noJoinTextView.setEnabled(false);
			noJoinTextView.setLayoutParams(params);
			//空底部文字设置
			noJoinTextView.setTextColor(getActivity().getResources().getColor(R.color.black));
			if ("y".equals(task.getBtn_show())) {//活动进行中
				Drawable joinIcon = getResources().getDrawable(R.mipmap.zplb_bnt_xj);
				joinIcon.setBounds(0, 0, DensityUtil.dp2px(16f), DensityUtil.dp2px(16f));
				noJoinTextView.setCompoundDrawables(joinIcon, null, null, null);
				noJoinTextView.setText(" 添加你的作品");
				((TaskDetilActivity) getActivity()).setContainerClickable(noJoinTextView, true);
			} else {//活动已结束
				noJoinTextView.setText("该任务已结束");
				((TaskDetilActivity) getActivity()).setContainerClickable(noJoinTextView, false);
			}
			//处理头部其他数据绑定
			if (task.getPhotoImg().size() == 0) {
				// With no photos the sofa placeholder shows and R.id.text is hidden; with at least
				// one photo it is the other way round.
				sofaLayout.setVisibility(View.VISIBLE);
				headView.findViewById(R.id.text).setVisibility(View.GONE);
			} else {
				sofaLayout.setVisibility(View.GONE);
				headView.findViewById(R.id.text).setVisibility(View.VISIBLE);
			}
			// The visitors row has six fixed slots, each a FrameLayout whose first child is the
			// avatar and whose second child is the award badge. With four user photos, slots 0 to
			// 3 show avatars tagged with their user ids, and slots 4 and 5 hide their avatars.
			for (int i = 0; i < 6; i++) {
				FrameLayout layout = (FrameLayout) visitsLayout.getChildAt(i);
				ImageView imageView = (ImageView) layout.getChildAt(0);
				if (task.getUserphoto().size() > i) {
					imageView.setVisibility(View.VISIBLE);
					ImageUtil.displayHead(imageView, task.getUserphoto().get(i).getHeadimgurl());
					layout.getChildAt(1).setVisibility("y".equals(task.getUserphoto().get(i).getAward()) ? View.VISIBLE : View.GONE);//获奖用户显示标识
					imageView.setTag(task.getUserphoto().get(i).getUser_id());
				} else {
					imageView.setVisibility(View.GONE);
				}
			}
			visitsLayout.findViewById(R.id.visit_more).setVisibility("y".equals(task.getUser_more()) ? View.VISIBLE : View.INVISIBLE);
		}

	}

	/**
	 * 图片点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.id_item_image:
				// The image's tag is the album id set in onGetView(). The title is read from the
				// header, so it is the task title once bindTask() has run.
				AlbumDetilActivity.start(getActivity(), (String) v.getTag(), ((TaskDetilActivity) getActivity()).getCurrentTaskId(), titleView.getText().toString(), 1);
				break;
		}
	}

	/**
	 * 初始化图片控件
	 */
	@Override
	public View onGetView(int position, View convertView, ViewGroup parent, Object obj) {
		ImageView imageView;
		final TaskDetilBean.PhotoImg photo = (TaskDetilBean.PhotoImg) obj;
		if (convertView == null) {
			convertView = View.inflate(getActivity(), R.layout.grid_item, null);
			imageView = (ImageView) convertView.findViewById(R.id.id_item_image);
			imageView.setOnClickListener(this);
			convertView.setTag(imageView);
		} else {
			imageView = (ImageView) convertView.getTag();
		}
		//当前imageview的tag不是当前相册则设置
		if (!photo.getAlbum_id().equals(imageView.getTag())) {
			// This is reached only when the tag differs from the album id. With a non-empty album
			// id, a tag equal to the photo's own id returns the view unchanged; with an empty
			// album id the image is always redrawn.
			if (!(CommonUtil.isEmpty(photo.getAlbum_id()) ? true : !photo.getId().equals(imageView.getTag()))) {
				return convertView;
			}
			// The album id becomes the tag, so a recycled view that already shows the same album
			// skips reloading, and onClick() passes this id on.
			imageView.setTag(photo.getAlbum_id());
			ImageUtil.display(imageView, photo.getImg_small());
		}
		return convertView;
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtils.e("onResume" + headPending + firstLoad);
		// Reloads only after the header has been bound once and something has set firstLoad again,
		// such as a static reset from another screen. On the first resume headPending is still
		// true, so no extra request is made here.
		if (!headPending && firstLoad) {
			refreshData();
		}
	}

	private class TaskCallback extends BaseCallback<TaskDetilBean> {
		@Override
		public void onError(Request request, Exception e) {
			ToastUtil.show("网络错误");
			// Ends the grid's pending page load with no data and stops the refresh indicator, so
			// neither stays in its loading state after a failed request.
			if (gridView.isLoading()) {
				gridView.onLoadFinished(gridView.getCurrentPage(), null);
			}
			if (refreshLayout.isRefreshing()) {
				refreshLayout.refreshComplete();
			}
		}

		@Override
		public void onResponse(TaskDetilBean response) {
			if (refreshLayout.isRefreshing()) {
				refreshLayout.refreshComplete();
			}
			// An exception while binding the header or data, for example a missing photo list,
			// goes to onError(), which shows the network-error toast and ends loading.
			try {
				bindTask(response);
				gridView.onDataLoaded("y".equals(response.getHas_more()), response.getPhotoImg());
			} catch (Exception e) {
				onError(null, e);
			}
		}

		@Override
		public TaskDetilBean parseNetworkResponse(Response response) throws IOException {
			String json = response.body().string();
			return new Gson().fromJson(json, TaskDetilBean.class);
		}
	}

}
