/*
 * Shows the images of one folder and lets the user tick up to ten of them. convert binds each row:
 * it loads the file from the folder path, resets the tick icon to unselected, and attaches a click
 * handler that toggles the row's full path in the static mSelectedImage list and reports the new
 * count to the optional listener. The list is static, so every instance shares it until
 * setmSelectedImage replaces it.
 */
package com.dalrara.topic.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrara.topic.R;

import java.util.LinkedList;
import java.util.List;

/**
 * 图片选择器下实体类adapter
 *
 */
public class CheckImageLocalAdapter extends CommonAdapter<String> {


    /**
     * Entries are full paths (folder path, "/" and file name), so the same file name in two
     * folders counts as two entries.
     */
    static List<String> mSelectedImage = new LinkedList<>();
    //图片所在文件夹的path
    String mDirPath;
    OnPhotoCheckChangListener onPhotoCheckChangListener;

    public CheckImageLocalAdapter(Context context, List<String> list, int layoutId, String mDirPath) {
        super(context, list, layoutId);
        this.mDirPath = mDirPath;
    }

    public static List<String> getmSelectedImage() {
        return mSelectedImage;
    }

    public static void setmSelectedImage(List<String> mSelectedImage) {
        CheckImageLocalAdapter.mSelectedImage = mSelectedImage;
    }

    @Override
    public void convert(final ViewHolder holder, final String item) {
        //设置没有被选择
        holder.setImageResource(R.id.id_item_select, R.mipmap.weixuanzhong);
        holder.setImageByUrl(R.id.id_item_image, "file://"+ mDirPath + "/" +item);
        final ImageView image = (ImageView) holder.getView(R.id.id_item_image);
        final ImageView select = (ImageView) holder.getView(R.id.id_item_select);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mSelectedImage.contains(mDirPath + "/" + item)){
                    mSelectedImage.remove(mDirPath + "/" + item);
                    select.setImageResource(R.mipmap.weixuanzhong);

                }else{
                    // Only additions are capped: with 10 paths stored, an eleventh click shows the
                    // toast and returns before the listener is called, while removals are always
                    // allowed.
                    if(mSelectedImage.size() >= 10){
                        Toast.makeText(mContext, "最多可以选择10张", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mSelectedImage.add(mDirPath + "/" + item);
                    select.setImageResource(R.mipmap.xuanzhong);
                }
                if(onPhotoCheckChangListener != null ){
                    onPhotoCheckChangListener.onChang(mSelectedImage.size());
                }
            }
        });

        // Runs after the icon was reset to unselected, so the selected icon appears only for paths
        // already in the list.
        if(mSelectedImage.contains(mDirPath + "/" +item)) {
            select.setImageResource(R.mipmap.xuanzhong);
        }
    }

    public void setOnPhotoCheckChangListener(OnPhotoCheckChangListener onPhotoCheckChangListener) {
        this.onPhotoCheckChangListener = onPhotoCheckChangListener;
    }

    public interface OnPhotoCheckChangListener {
        void onChang(int allCount);
    }
}
