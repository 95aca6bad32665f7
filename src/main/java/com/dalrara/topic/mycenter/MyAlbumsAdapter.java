/*
 * Lists MyAlbumBean groups, one row per date, each row holding a GridView of that group's entries.
 * getView builds a new MyAlbumsGridviewAdapter for the row and passes it the shared seled list.
 * Taps in the grid call choiceState on that adapter, and getSelectedId returns the same seled
 * list.
 */
package com.dalrara.topic.mycenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.dalrara.topic.R;

import java.util.ArrayList;
import java.util.List;

/**
 *	我的作品集的适配器
 */
public class MyAlbumsAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<MyAlbumBean> datas;
	private LayoutInflater mLayoutInflater;
	
	
    /**
     * One list object is handed to every row's grid adapter and returned by getSelectedId; being
     * final, the reference never changes.
     */
    public final List<String> seled=new ArrayList<String>();
	
	
	public MyAlbumsAdapter(Context context,ArrayList<MyAlbumBean> albums) {
		mContext = context;
		this.datas=albums;
		this.mLayoutInflater=LayoutInflater.from(context);
	}

	public int getCount() {
		return datas.size();
	}

	public Object getItem(int i) {
		// Returns the position itself, not the MyAlbumBean.
		return i;
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(int i, View view, ViewGroup viewGroup) {
		if(view==null){
			view=mLayoutInflater.inflate(R.layout.myalbums_item, null);
		}
		MyAlbumBean bean=datas.get(i);
		TextView tv=(TextView)view.findViewById(R.id.albumdata);
		tv.setText(bean.getAlbumdate());
		GridView grid=(GridView)view.findViewById(R.id.grid);
		// Even recycled rows get a new grid adapter, so the grid always shows the bean at position
		// i.
		final MyAlbumsGridviewAdapter gridviewAdapter=new MyAlbumsGridviewAdapter(view.getContext(),bean.getAlbums(),seled);
		grid.setAdapter(gridviewAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,   
                    long id) {
				gridviewAdapter.choiceState(position);
			}
		});
		return view;
	}
    
	public List<String> getSelectedId() {
		return seled;
	}
	
}
