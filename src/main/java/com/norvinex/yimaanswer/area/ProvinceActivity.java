/*
 * Shows the first step of the area picker. It asks the area list endpoint for the top-level list,
 * shows each entry's name, and keeps each areaid in array at the row's index. A tap stores the
 * name in Constants.areanameP and opens CityActivity with that row's id in the "areaid" extra.
 * This screen stays open beneath it until CityActivity finishes it through the static
 * provinceActivity handle. Going back clears all three Constants area fields.
 */
package com.norvinex.yimaanswer.area;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.norvinex.yimaanswer.BaseActivity;
import com.norvinex.yimaanswer.R;
import com.norvinex.yimaanswer.adapter.AreaAdapter;
import com.norvinex.yimaanswer.bean.AreaBean;
import com.norvinex.yimaanswer.utils.Constants;
import com.norvinex.yimaanswer.utils.YA_Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.layout_view_province)
public class ProvinceActivity extends BaseActivity {

    private AreaAdapter adapter;
    /**
     * Row data for the adapter, appended by onSuccess.
     */
    private List<AreaBean> list;
    @ViewInject(R.id.listviewProvince)
    private ListView listView;
    /**
     * One Intent reused for every tap; each putExtra overwrites the previous "areaid".
     */
    Intent intent = new Intent();

    /**
     * Public static handle set in onCreate; CityActivity calls finish on it once a city is picked.
     */
    public static Activity provinceActivity;

    /**
     * Ids parallel to list: array.get(i) belongs to list.get(i).
     */
    ArrayList<String> array;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before getProvince, which touches the injected listView.
        x.view().inject(this);
        provinceActivity = this;
        YA_Application.getInstance().addActivity(this);

        getProvince();
    }

    private void getProvince() {
        // Same endpoint as CityActivity, but sent without an areaid parameter.
        RequestParams paramsProvince = new RequestParams("https://app.example/index.php?module=api&action=area&cmd=list");
        paramsProvince.setUseCookie(false);
        paramsProvince.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
        paramsProvince.addHeader("MSI", YA_Application.getInstance().getIMEI());
        paramsProvince.addHeader("WH", YA_Application.getInstance().getWH());
        // The reply is handled after this method returns, when list and adapter below already
        // exist.
        x.http().get(paramsProvince, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                array = new ArrayList<>();
                LogUtil.i(result);
                try {
                    JSONObject jsonObjectCity = new JSONObject(result);
                    // A reply lacking "list" throws JSONException; it is caught and no rows are
                    // added.
                    JSONArray jsonArray = jsonObjectCity.getJSONArray("list");
                    //这一步得到的是json数组。
                    for (int i = 0; i < jsonArray.length(); i++) {
                        //这一步得到的是json数组中的json对象。
                        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                        //获取areaid
                        array.add(jsonObject.getString("areaid"));
                        // Appended right after its id so the indexes match; the adapter is
                        // notified after each row.
                        list.add(new AreaBean(jsonObject.getString("name")));
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Offline errors show the shared no-network message; others are logged with a
                // generic failure message.
                if(!isConnected(ProvinceActivity.this)){
                    Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                }else {
                    LogUtil.i(ex.getMessage());
                    Toast.makeText(x.app(), "获取省份列表失败，请稍后重试。",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                LogUtil.i(cex.getMessage());
                Toast.makeText(x.app(), "Province--->onCancle", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinished() {

            }
        });
        list = new ArrayList<>();
        adapter = new AreaAdapter(ProvinceActivity.this, list);
        listView.setSelection(0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Saved here because CityActivity stores only the city name and id.
                Constants.areanameP = list.get(position).getName();
                // CityActivity reads this id with getStringExtra("areaid").
                intent.putExtra("areaid", array.get(position));
                intent.setClass(getApplicationContext(), CityActivity.class);
                startActivity(intent);
                // Forward slide; the back paths use the mirrored pair.
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }


        });
    }

    @Event(R.id.backinProvince)
    private void backInProvince(View view) {
        // Cancelling here also clears any city fields left over from an earlier pick.
        Constants.areaid = null;
        Constants.areanameP = null;
        Constants.areanameC = null;
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //捕捉返回键动作
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Same reset as backInProvince, after which the event still reaches super.
            Constants.areaid = null;
            Constants.areanameP = null;
            Constants.areanameC = null;
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the handle only if it still refers to this instance, so CityActivity finishes the
        // newest one.
        if (provinceActivity == this) {
            provinceActivity = null;
        }
    }

}
