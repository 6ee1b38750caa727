/*
 * RecyclerView adapter that renders AnswerBean rows as a numbered answer plus a recommend-count
 * line and forwards row taps to the listener given to setOnItemClickLitener. It keeps the caller's
 * list reference rather than a copy, so the caller changes that list and then notifies the
 * adapter.
 */
package com.norvinex.yimaanswer.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.bean.AnswerBean;

import java.util.List;

/**
 * 问题答案的适配器
 */
public class AnswerAdapter extends RecyclerView.Adapter<AnswerAdapter.ViewHolder> {
    private List<AnswerBean> list;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView answer;
        public TextView cnt;

        public ViewHolder(View itemView) {
            super(itemView);
            answer = (TextView) itemView.findViewById(R.id.answerTxt);
            cnt = (TextView) itemView.findViewById(R.id.answerCnt);
        }
    }

    public AnswerAdapter(List<AnswerBean> list) {
        this.list = list;
    }

    //创建
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.theitem_answer, viewGroup, false);
        return new ViewHolder(v);
    }

    //绑定数据
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        // E.g. no 2 and answer "A" show as "2 . A"; the count line appends the fixed suffix to
        // cnt, so 5 becomes "5人推荐".
        viewHolder.answer.setText(list.get(i).getNo() + " . " + list.get(i).getAnswer());
        viewHolder.cnt.setText(list.get(i).getCnt() + "人推荐");
        // A new listener is attached on every bind; it reads getLayoutPosition at click time, so
        // it reports the row's current place rather than the bind-time index i.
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
     * The bound click listeners read this field when clicked, so a listener set after rows are
     * shown still takes effect.
     */
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }
}
