/*
 * RecyclerView adapter listing similar questions: each row fills three TextViews with the numbered
 * question, its supplement and its publish time, and forwards taps to the registered listener with
 * the row's current layout position. It binds straight from the list the caller passed in.
 */
package com.norvinex.yimaanswer.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.bean.SimilarQuestionsBean;

import java.util.List;

/**
 * 相似问题的适配器
 */
public class SimilarAdapter extends RecyclerView.Adapter<SimilarAdapter.ViewHolder> {
    private List<SimilarQuestionsBean> list;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView question;
        public TextView supplement;
        public TextView time;

        /**
         * The three views are looked up once per inflated row, so binding does not search the view
         * tree again.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            question = (TextView) itemView.findViewById(R.id.similarQuestion);
            supplement = (TextView) itemView.findViewById(R.id.similarSupplement);
            time = (TextView) itemView.findViewById(R.id.similarTime);
        }
    }

    public SimilarAdapter(List<SimilarQuestionsBean> list) {
        this.list = list;
    }

    //创建
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.theitem_similar, viewGroup, false);
        return new ViewHolder(v);
    }

    //绑定数据
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        // Number and question are joined with no separator, unlike AnswerAdapter's " . "; e.g. 3
        // and "Q" give "3Q".
        viewHolder.question.setText(list.get(i).getNo() + list.get(i).getQuestions());
        viewHolder.supplement.setText(list.get(i).getSupplement());
        viewHolder.time.setText(list.get(i).getPubtime());
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getLayoutPosition is read when clicked, so a row moved since binding still
                // reports its present index.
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

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }
}
