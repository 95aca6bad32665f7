/*
 * Feeds an expandable list of version notes from a list of string lists. In each inner list, entry
 * 0 is the version shown as the group title, entry 1 is the time shown beside it, and entries from
 * index 2 on are the numbered child notes. getChildView maps child position p to entry p + 2 and
 * labels it p + 1. It pads the children so only the first gets top space and only the last gets
 * bottom space, letting each group's notes read as one block.
 */
package com.dalrara.topic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dalrara.topic.R;
import com.dalrara.topic.utils.DensityUtils;

import java.util.List;

public class VersionExpandableAdapter extends BaseExpandableListAdapter {
    private List<List<String>> list;
    private Context context;

    public VersionExpandableAdapter(List<List<String>> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return list.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child and group reports id 0 and hasStableIds is false, so ids do not distinguish
        // rows.
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            convertView = View.inflate(context, R.layout.version_info_detil, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.info_index);
            holder.content = (TextView) convertView.findViewById(R.id.info_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A size of 3 means a single note, which is both first and last, so it gets 22dp at top
        // and bottom.
        if (list.get(groupPosition).size() == 3) {
            convertView.setPadding(DensityUtils.dip2px(16.0F), DensityUtils.dip2px(22.0F), DensityUtils.dip2px(16.0F), DensityUtils.dip2px(22.0F));
        } else {
            if (childPosition == 0) {
                convertView.setPadding(DensityUtils.dip2px(16.0F), DensityUtils.dip2px(22.0F), DensityUtils.dip2px(16.0F), 0);
            } else if (childPosition == list.get(groupPosition).size() - 3) {
                convertView.setPadding(DensityUtils.dip2px(16.0F), 0, DensityUtils.dip2px(16.0F), DensityUtils.dip2px(22.0F));
            } else {
                convertView.setPadding(DensityUtils.dip2px(16.0F), 0, DensityUtils.dip2px(16.0F), 0);
            }
        }

        // Integer addition runs before the string join, so child 0 reads "1." rather than "01.".
        holder.title.setText(childPosition + 1 + ".");
        holder.content.setText(list.get(groupPosition).get(childPosition + 2));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The first two entries are the header, so each group needs at least two entries; a group
        // holding only version and time has no children.
        return list.get(groupPosition).size() - 2;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return list.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            convertView = View.inflate(context, R.layout.version_info_group, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.version_code);
            holder.content = (TextView) convertView.findViewById(R.id.version_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText(list.get(groupPosition).get(0));
        holder.content.setText(list.get(groupPosition).get(1));
        return convertView;
    }

    /**
     * Shared by group and child rows: for groups, title and content hold the version and time
     * views, and for children they hold the index and note views.
     */
    class ViewHolder {
        TextView title;
        TextView content;
    }
}
