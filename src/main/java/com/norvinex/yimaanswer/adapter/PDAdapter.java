/*
 * Shows points history rows in a RecyclerView: reason, points and time per PointsDetailsBean. The
 * points text is coloured and signed by the bean's type.
 */
package com.norvinex.yimaanswer.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.bean.PointsDetailsBean;

import java.util.List;

/**
 * 积分详情的适配器加载
 */
public class PDAdapter extends RecyclerView.Adapter<PDAdapter.ViewHolder> {

    /**
     * Public, so callers can swap or edit the list; the adapter reads it at each bind.
     */
    public List<PointsDetailsBean> list;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView item, score, timeTxt;

        public ViewHolder(View itemView) {
            super(itemView);
            item = (TextView) itemView.findViewById(R.id.pdTxtitem);
            score = (TextView) itemView.findViewById(R.id.pdTxtitem2);
            timeTxt = (TextView) itemView.findViewById(R.id.pdTxtitem3);
        }
    }

    public PDAdapter(List<PointsDetailsBean> list) {
        this.list = list;
    }

    //创建
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.theitem_pointsdetails, parent, false);
        return new ViewHolder(v);
    }

    //绑定数据
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        /*用户的积分 为 橙色
        增加的积分 为 绿色*/
        if (list.get(position).getType() == 0) {//橙色
            // Types 0 and 3 show the plain number in orange.
            holder.score.setTextColor(Color.rgb(241, 147, 0));
            holder.score.setText(String.valueOf(list.get(position).getScore()));
        } else if (list.get(position).getType() == 1) {//绿色
            holder.score.setTextColor(Color.rgb(33, 171, 50));
            // Types 1 and 2 show a plus sign in green, e.g. score 20 shows "+20". Any other type
            // sets neither, so a recycled row keeps its previous points text and colour.
            holder.score.setText("+" + list.get(position).getScore());
        } else if (list.get(position).getType() == 2) {//绿色
            holder.score.setTextColor(Color.rgb(33, 171, 50));
            holder.score.setText("+" + list.get(position).getScore());
        } else if (list.get(position).getType() == 3) {//橙色
            holder.score.setTextColor(Color.rgb(241, 147, 0));
            holder.score.setText(String.valueOf(list.get(position).getScore()));
        }

        //用户的积分项目 描述
        holder.item.setText(list.get(position).getReason());

        //积分获取的时间
        holder.timeTxt.setText(list.get(position).getCreatetime());

    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
