/*
 * BaseAdapter that shows each AreaBean's name in a theitem_area row; the item id is the position,
 * and getItem returns the bean itself so a click handler can cast it back.
 */
package com.norvinex.yimaanswer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.bean.AreaBean;

import java.util.List;

/**
 * 省份、城市列表的适配器
 */
public class AreaAdapter extends BaseAdapter {
    private Context context;
    private List<AreaBean> list;

    public AreaAdapter(Context context, List<AreaBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when the list passes no recycled row; the name is set on every call
        // because a reused row still holds the previous item's text.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.theitem_area, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.areaName)).setText(list.get(position).getName());
        return convertView;
    }
}
