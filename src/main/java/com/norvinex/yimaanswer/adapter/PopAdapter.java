/*
 * BaseAdapter for the choice popups: each PopupBean shows its desc in a theitem_pop row, while its
 * id stays on the bean that getItem returns for the caller to read after a selection.
 */
package com.norvinex.yimaanswer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.bean.PopupBean;

import java.util.List;

/**
 * 弹出选择框（性别、学历）的适配器
 */
public class PopAdapter extends BaseAdapter {
    private Context context;
    private List<PopupBean> list;

    public PopAdapter(Context context, List<PopupBean> list) {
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
        // Rows are reused when convertView is given; desc is written every time so a recycled row
        // never shows a stale label.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.theitem_pop, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.popDesc)).setText(list.get(position).getDesc());
        return convertView;
    }
}
