/*
 * Binds a list of network images, each an ImgBean with an id and a small image URL, and lets the
 * user tick up to ten of them by id. getView inflates and wires a click handler only when no view
 * is passed in. On every call it re-tags the tick view with the current item's id, loads the
 * thumbnail and sets the tick icon from the static mSelectedImage list. The handler finds the id
 * through two tags (image view to tick view to id), so a reused row toggles whichever item it
 * shows now. Each change is reported to the optional listener with the new count.
 */
package com.dalrara.topic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrara.topic.R;
import com.dalrara.topic.activity.myCenter.CheckTaskImg4mvActivity;
import com.dalrara.topic.utils.ImageLoader;

import java.util.LinkedList;
import java.util.List;

/**
 * 图片选择器下实体类adapter 网络图片选择
 *
 */
public class CheckImageTaskAdapter extends BaseAdapter {

    protected Context mContext;
    protected final int mItemLayoutId;
    CheckImageLocalAdapter.OnPhotoCheckChangListener checkChangListener;
    /**
     * Holds ImgBean ids, not URLs. It is static, so all instances share it, and it is kept apart
     * from the local-image adapter's list.
     */
    static List<String> mSelectedImage = new LinkedList<>();
    protected List<CheckTaskImg4mvActivity.ImgBean> mDatas;

    public CheckImageTaskAdapter(Context context, List<CheckTaskImg4mvActivity.ImgBean> data, int itemLayoutId) {
        mContext = context;
        mDatas = data;
        mItemLayoutId = itemLayoutId;
    }

    public static List<String> getmSelectedImage() {
        return mSelectedImage;
    }

    public static void setmSelectedImage(List<String> mSelectedImage) {
        CheckImageTaskAdapter.mSelectedImage = mSelectedImage;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        //所有图片
         ImageView mImageView;
        //图片是否被选择
         ImageView mSelect;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CheckTaskImg4mvActivity.ImgBean imgBean = mDatas.get(position);

        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            //构造出Viewholder
            convertView = View.inflate(mContext, mItemLayoutId, null);

            viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.id_item_image);
            viewHolder.mSelect = (ImageView) convertView.findViewById(R.id.id_item_select);

            // Chaining the tick view onto the image view lets the click handler reach it without
            // capturing this row's holder or position.
            viewHolder.mImageView.setTag(viewHolder.mSelect);
            viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageView iv_select = (ImageView) view.getTag();
                    String photo_id = (String) iv_select.getTag();

                    if(mSelectedImage.contains(photo_id)){
                        iv_select.setImageResource(R.mipmap.weixuanzhong);
                        mSelectedImage.remove(photo_id);
                    }else{
                        // Same cap as the local adapter: with 10 ids stored, an eleventh tick
                        // shows the toast and returns without notifying the listener.
                        if(mSelectedImage.size() >= 10){
                            Toast.makeText(mContext, "最多可以选择10张", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mSelectedImage.add(photo_id);
                        iv_select.setImageResource(R.mipmap.xuanzhong);
                    }

                    if(checkChangListener != null ){
                        checkChangListener.onChang(mSelectedImage.size());
                    }
                }
            });
            convertView.setTag(viewHolder);
        }else{
            // A reused row keeps the click handler it got when inflated; only the holder is
            // fetched here, and the per-item state below is rebound.
            viewHolder = (ViewHolder) convertView.getTag();
            }

            //重置状态
            viewHolder.mSelect.setTag(imgBean.getId());

            //处理图片
             ImageLoader.display(viewHolder.mImageView,imgBean.getImg_small());
            //设置图片是否被选择--- 标记重点
            viewHolder.mSelect.setImageResource(mSelectedImage.contains(imgBean.getId()) ?
                            R.mipmap.xuanzhong : R.mipmap.weixuanzhong);

        return convertView;
    }

    /**
     * Takes the listener interface declared in CheckImageLocalAdapter, so one callback type serves
     * both adapters.
     */
    public void setCheckChangListener(CheckImageLocalAdapter.OnPhotoCheckChangListener checkChangListener) {
        this.checkChangListener = checkChangListener;
    }
}
