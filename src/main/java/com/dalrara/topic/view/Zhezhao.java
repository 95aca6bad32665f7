/*
 * Puts an overlay, inflated once from zhezhaowenjian and optionally labelled, over a given
 * ViewGroup. addZhezhao attaches the overlay to the group, and removeZhezhao detaches it, ignoring
 * any exception. The empty click listeners make the overlay consume taps that land on it, so those
 * taps do not reach the views beneath.
 */
package com.dalrara.topic.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrara.topic.R;

/**
 * 遮罩
 */
public class Zhezhao {
    private ViewGroup viewGroup;
    private View view;

    public Zhezhao(Context context,ViewGroup viewGroup,String text){
        this.viewGroup = viewGroup;
        view = View.inflate(context, R.layout.zhezhaowenjian,null);
        TextView textView = (TextView) view.findViewById(R.id.zhezhao_text);
        textView.setText(text);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public  Zhezhao(Context context,ViewGroup viewGroup){
        this.viewGroup = viewGroup;
        view = View.inflate(context, R.layout.zhezhaowenjian,null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }
    public void addZhezhao(){
        if(view!=null){
            // Calling this twice without removing the overlay throws IllegalStateException,
            // because a view can have only one parent.
            viewGroup.addView(view);
        }
    }
    public void removeZhezhao(){
        if(view!=null){
            try{
                viewGroup.removeView(view);
            }catch (Exception ignored){

            }

        }
    }
    /**
     * Both constructors inflate the same layout, so this works whichever constructor was used.
     */
    public void setText(String text){
        if(view!=null){
            TextView textView = (TextView) view.findViewById(R.id.zhezhao_text);
            textView.setText(text);
        }
    }

    /**
     * The listener goes on the parent group, not on the overlay. The overlay's own empty listener
     * still takes taps that land on it.
     */
    public void setOnClickListener(View.OnClickListener listener){
        viewGroup.setOnClickListener(listener);
    }
}
