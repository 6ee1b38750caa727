/*
 * RecyclerView adapter for the user's own questions: each row shows the QuestionsBean's question
 * name, and a tap is passed to the listener with the row's layout position. The list is held by
 * reference, so its owner mutates it and then notifies the adapter.
 */
package com.norvinex.yimaanswer.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.bean.QuestionsBean;

import java.util.List;

/**
 * 我的提问的适配器
 */
public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
    private List<QuestionsBean> list;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView question;

        public ViewHolder(View itemView) {
            super(itemView);
            question = (TextView) itemView.findViewById(R.id.myQuestion);
        }
    }

    public MyAdapter(List<QuestionsBean> list) {
        this.list = list;
    }

    //创建
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.theitem_my, viewGroup, false);
        return new ViewHolder(v);
    }

    //绑定数据
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        // Rebinding a recycled holder overwrites both the text and the click listener, so nothing
        // from the previous item survives.
        viewHolder.question.setText(list.get(i).getQuestionsName());
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickLitener.onItemClick(viewHolder.itemView, viewHolder.getLayoutPosition());
            }
        });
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
     * The listener is read at click time, not bind time, so it can be swapped after rows are on
     * screen.
     */
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }
}
