/*
 * Shows a list of Answer2Bean answers in a RecyclerView, one inflated row per bean. Each row shows
 * nickname, answer time, address, phone and answer text, falling back to the same placeholder
 * string when a value is missing.
 */
package com.norvinex.yimaanswer.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.bean.Answer2Bean;

import java.util.List;

/**
 * Answer2的适时器加载
 */
public class Answer2Adapter extends RecyclerView.Adapter<Answer2Adapter.ViewHolder> {

    /**
     * List given by the caller and read directly; a change made to it shows only after the adapter
     * is notified.
     */
    private List<Answer2Bean> list;

    public Answer2Adapter(List<Answer2Bean> list) {
        this.list = list;
    }

    @Override
    public Answer2Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.theitem_answer2, parent, false);
        return new ViewHolder(view);
    }

    /**
     * For each of the five fields, null or empty text (TextUtils.isEmpty) shows message44 instead,
     * so a recycled row never keeps an earlier answer's value.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        //用户Name
        if (TextUtils.isEmpty(list.get(position).getNickname())) {
            holder.nickname.setText(R.string.message44);
        } else {
            holder.nickname.setText(list.get(position).getNickname());
        }

        //回答时间
        if (TextUtils.isEmpty(list.get(position).getAnswertime())) {
            holder.time.setText(R.string.message44);
        } else {
            holder.time.setText(list.get(position).getAnswertime());
        }

        //用户地址
        if (TextUtils.isEmpty(list.get(position).getAddress())) {
            holder.address.setText(R.string.message44);
        } else {
            holder.address.setText(list.get(position).getAddress());
        }

        //用户电话
        if (TextUtils.isEmpty(list.get(position).getTel())) {
            holder.tel.setText(R.string.message44);
        } else {
            holder.tel.setText(list.get(position).getTel());
        }

        //回答
        if (TextUtils.isEmpty(list.get(position).getDesc())) {
            holder.desc.setText(R.string.message44);
        } else {
            holder.desc.setText(list.get(position).getDesc());
        }


    }

    @Override
    public int getItemCount() {
        // Row count follows the list size; an empty list shows no rows.
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nickname;
        public TextView address;
        public TextView tel;
        public TextView desc;
        public TextView time;

        /**
         * Looks up the five TextViews once per row so binding does not search the layout again.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            nickname = (TextView) itemView.findViewById(R.id.as2name);
            time = (TextView) itemView.findViewById(R.id.as2time);
            address = (TextView) itemView.findViewById(R.id.as2address2);
            tel = (TextView) itemView.findViewById(R.id.as2phone2);
            desc = (TextView) itemView.findViewById(R.id.as2more2);
        }
    }
}
