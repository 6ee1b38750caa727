/*
 * Shows the second step of an area picker. The province id handed over in the intent goes to the
 * area list endpoint. Each object in the reply's "list" array becomes one row, with its areaid
 * kept in array and its name in list at the same index. A tap stores that row's id and name in
 * Constants and finishes both this screen and ProvinceActivity through their static handles. Going
 * back instead clears all three Constants area fields.
 */
package com.norvinex.yimaanswer.area;

import android.app.Activity;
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

@ContentView(R.layout.layout_view_city)
public class CityActivity extends BaseActivity {

    private AreaAdapter adapter;
    /**
     * Row data for the adapter; onSuccess appends one AreaBean per reply entry.
     */
    private List<AreaBean> list;
    @ViewInject(R.id.listviewCity)
    private ListView listView;

    /**
     * Area ids parallel to list: array.get(i) is the id of list.get(i), so both must be appended
     * together.
     */
    ArrayList<String> array;

    /**
     * Public static handle to the live instance, set in onCreate and cleared in onDestroy, so the
     * tap handler can finish it by reference.
     */
    public static Activity cityActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before getCity, which uses the injected listView.
        x.view().inject(this);
        cityActivity = this;
        YA_Application.getInstance().addActivity(this);

        // Reads the "areaid" extra that ProvinceActivity puts on its intent; a missing extra gives
        // null.
        getCity(getIntent().getStringExtra("areaid"));
    }

    private void getCity(String id) {
        RequestParams paramsCity = new RequestParams("https://app.example/index.php?module=api&action=area&cmd=list");
        paramsCity.setUseCookie(false);
        paramsCity.addHeader("User-Agent", YA_Application.getInstance().getAGENT());
        paramsCity.addHeader("MSI", YA_Application.getInstance().getIMEI());
        paramsCity.addHeader("WH", YA_Application.getInstance().getWH());
        paramsCity.addBodyParameter("areaid", id);
        // The reply arrives after getCity returns, so list and adapter, created below, already
        // exist when onSuccess uses them.
        x.http().get(paramsCity, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                array = new ArrayList<>();
                LogUtil.i(result);
                try {
                    JSONObject jsonObjectCity = new JSONObject(result);
                    // A reply without a "list" array throws JSONException, which is caught below,
                    // and no rows are added.
                    JSONArray jsonArray = jsonObjectCity.getJSONArray("list");
                    //这一步得到的是json数组。
                    for (int i = 0; i < jsonArray.length(); i++) {
                        //这一步得到的是json数组中的json对象。
                        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                        //获取areaid
                        array.add(jsonObject.getString("areaid"));
                        // Added right after its id so index i lines up in both lists; notifying
                        // inside the loop redraws after each row.
                        list.add(new AreaBean(jsonObject.getString("name")));
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    // Parse errors are only printed; no message is shown.
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Offline errors get the shared no-network message; other errors are logged and a
                // generic failure message is shown.
                if(!isConnected(CityActivity.this)){
                    Toast.makeText(x.app(), R.string.message0, Toast.LENGTH_SHORT).show();
                }else {
                    LogUtil.i(ex.getMessage());
                    Toast.makeText(x.app(), "获取城市列表失败，请稍后重试。",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                LogUtil.i(cex.getMessage());
                Toast.makeText(x.app(), "City--->onCancle", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinished() {

            }
        });
        list = new ArrayList<>();
        adapter = new AreaAdapter(CityActivity.this, list);
        listView.setSelection(0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // position indexes both lists, which onSuccess fills in the same order.
                LogUtil.i(array.get(position) + list.get(position).getName());
                // Stores the chosen city; areanameP already holds the province name that
                // ProvinceActivity saved on its tap.
                Constants.areaid = array.get(position);
                Constants.areanameC = list.get(position).getName();
                // Closes the province screen, then this one, so both leave together;
                // ProvinceActivity.provinceActivity is non-null while that screen has not been
                // destroyed.
                ProvinceActivity.provinceActivity.finish();
                CityActivity.cityActivity.finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            }


        });
    }

    @Event(R.id.backinCity)
    private void backInCity(View view) {
        // Cancelling clears the city and the province name saved earlier, so no half-made pick is
        // left behind.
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
            // Same reset as backInCity; the key event still goes on to super.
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
        // Clears the handle only when it still points here, so destroying an older instance does
        // not drop a newer one.
        if (cityActivity == this) {
            cityActivity = null;
        }
    }
}
