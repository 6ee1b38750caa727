/*
 * Lists the people who gave one answer, taken entirely from the "data" extra, a JSON array string
 * put there by QuestionsAnswerActivity when a row is tapped, so no network call is made. Each
 * array element becomes an Answer2Bean from its nickname, answertime, address, tel and desc
 * strings, shown through Answer2Adapter. The cancel button and the back key both just finish the
 * screen.
 */
package com.norvinex.yimaanswer.questions;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvinex.yimaanswer.BaseActivity;
import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.adapter.Answer2Adapter;
import com.norvinex.yimaanswer.bean.Answer2Bean;
import com.norvinex.yimaanswer.utils.YA_Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.layout_questionsanswer2)
public class QuestionsAnswersActivity extends BaseActivity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this instance.
     */
    public static Activity questionsAnswersActivity;
    @ViewInject(R.id.recyclerViewInQA2)
    private RecyclerView recyclerView;
    @ViewInject(R.id.cancel)
    private RelativeLayout cancel;
    private Answer2Adapter adapter;
    private List<Answer2Bean> list;
    private LinearLayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        questionsAnswersActivity = this;
        YA_Application.getInstance().addActivity(this);

        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);

        // The list is filled element by element, and the adapter is recreated each pass so that
        // the last adapter holds every row.
        list = new ArrayList<Answer2Bean>();
        try {
            // If "data" is not valid JSON array text, or an element lacks one of the five keys,
            // the catch below shows a toast and any rows added so far stay.
            JSONArray jsonArray = new JSONArray(getIntent().getStringExtra("data"));
            LogUtil.i("_______"+jsonArray.toString());
            for (int i=0;i<jsonArray.length();i++){
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                list.add(new Answer2Bean(jsonObject.getString("nickname"),jsonObject.getString("answertime"),
                        jsonObject.getString("address"),jsonObject.getString("tel"),jsonObject.getString("desc")));
                adapter = new Answer2Adapter(list);
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(x.app(), "回答详情读取失败，请稍后重试。", Toast.LENGTH_SHORT).show();
        }
    }

    @Event(R.id.cancel)
    private void cancelClick(View v){
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only the key-down back event finishes here, and the super result is still returned
            // so default key handling runs.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checked against this so that a newer instance created before this one is destroyed keeps
        // its reference.
        if (questionsAnswersActivity == this) {
            questionsAnswersActivity = null;
        }
    }
}
