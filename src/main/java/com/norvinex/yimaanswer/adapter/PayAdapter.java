/*
 * Shows recharge options in a RecyclerView and tracks one selected row. A click stores that row's
 * position, redraws all rows so only the selected one gets the highlight background and blue text,
 * then reports the click to the registered listener.
 */
package com.norvinex.yimaanswer.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.bean.PayBean;

import java.util.List;

/**
 * 充值界面 适配器
 */
public class PayAdapter extends RecyclerView.Adapter<PayAdapter.ViewHolder> {
    private List<PayBean> list;

    /**
     * Selected row index, starting at 0, so the first option is highlighted before any click.
     */
    private int layoutPosition;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout backG;
        public TextView points;
        public TextView price;

        public ViewHolder(View itemView) {
            super(itemView);
            backG = (LinearLayout) itemView.findViewById(R.id.backG);
            points = (TextView) itemView.findViewById(R.id.points);
            price = (TextView) itemView.findViewById(R.id.price);
        }
    }

    public PayAdapter(List<PayBean> list) {
        this.list = list;
    }

    //创建
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.theitem_payfor, viewGroup, false);
        return new ViewHolder(v);
    }

    //绑定数据
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        // Each bean is also stored as the row's tag so click handlers can read the option from the
        // view.
        viewHolder.points.setText(list.get(i).getPoints());
        viewHolder.price.setText(list.get(i).getPrice());
        //将数据保存在itemView的Tag中，以便点击时进行获取
        viewHolder.itemView.setTag(list.get(i));
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Layout position is read at click time rather than the bound index, which may be
                // stale after changes.
                layoutPosition = viewHolder.getLayoutPosition();
                notifyDataSetChanged();
                // A listener must be set with setOnItemClickLitener before any click, since it is
                // called without a null check.
                mOnItemClickLitener.onItemClick(viewHolder.itemView, layoutPosition);
            }
        });

        // Every row is restyled on each bind, so rows recycled from a selected row lose the
        // highlight.
        if (i == layoutPosition) {
            viewHolder.backG.setBackgroundResource(R.drawable.payselector);
            viewHolder.points.setTextColor(Color.rgb(31, 185, 223));
            viewHolder.price.setTextColor(Color.rgb(31, 185, 223));
        } else {
            viewHolder.backG.setBackgroundResource(R.drawable.paynormal);
            viewHolder.points.setTextColor(Color.rgb(133, 133, 133));
            viewHolder.price.setTextColor(Color.rgb(133, 133, 133));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * 点击响应事件
     */
    private OnItemClickLitener mOnItemClickLitener;

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }
}
