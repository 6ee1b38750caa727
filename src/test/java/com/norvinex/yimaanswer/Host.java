package com.norvinex.yimaanswer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 宿主：在 Robolectric 里代替系统运行本应用——按 Intent 启动 Activity、回收已 finish 的、
 * 送回 startActivityForResult 的结果、像用户点“允许”那样授予权限，并让主线程的时间向前走。
 * 启动命令（StartApp）和测试都经由它操作应用自己的界面。
 */
public class Host {

    /** 栈中的一个界面：控制器、启动它的界面和请求码 */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    /** 依次打开过的界面（类名） */
    public final List<String> visited = new ArrayList<>();
    private final List<Object> answeredRequests = new ArrayList<>();
    private final PrintStream out;
    private Activity printed;
    private Toast printedToast;

    /** out: 每到一个新界面就打印其名称和可见文字；null 则不打印 */
    public Host(PrintStream out) {
        this.out = out;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
    }

    public Activity launch(Class<? extends Activity> cls) {
        open(new Intent(RuntimeEnvironment.getApplication(), cls), null, -1);
        run(100);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** 让时间走 ms 毫秒（模拟时钟，同时给网络线程真实时间） */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            step();
        }
    }

    /** 运行直到最上面的界面是 cls，最多真实 15 秒；返回它，等不到则抛出 */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> cls) {
        long end = System.currentTimeMillis() + 15000;
        while (!cls.isInstance(top()) || top().isFinishing()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("等不到 " + cls.getSimpleName() + "，当前是 " + describe(top()));
            }
            run(100);
        }
        return (T) top();
    }

    /** 运行直到出现内容为 text 的提示，最多真实 15 秒 */
    public void waitForToast(String text) {
        long end = System.currentTimeMillis() + 15000;
        while (!text.equals(ShadowToast.getTextOfLatestToast())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("等不到提示 " + text + "，最后的提示是 " + ShadowToast.getTextOfLatestToast());
            }
            run(100);
        }
    }

    /** 点击文字、提示或 id 名为 target 的可见控件（先找对话框、弹出窗口） */
    public void tap(String target) {
        View v = find(target);
        View item = v;
        for (ViewParent p = v.getParent(); p instanceof View; item = (View) p, p = p.getParent()) {
            if (p instanceof AdapterView && !v.hasOnClickListeners()) {
                AdapterView<?> list = (AdapterView<?>) p;
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                run(300);
                return;
            }
            if (v.hasOnClickListeners()) {
                break;
            }
            v = (View) p;
        }
        v.performClick();
        run(300);
    }

    /** 在文字、提示或 id 名为 target 的输入框里填 text */
    public void type(String target, String text) {
        ((EditText) find(target)).setText(text);
        run(50);
    }

    public void back() {
        Activity a = top();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        run(300);
    }

    public View find(String target) {
        for (View root : roots()) {
            View v = find(root, target);
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("找不到 " + target + "，当前是 " + describe(top()));
    }

    /** 界面的名称和可见文字 */
    public String describe(Activity a) {
        if (a == null) {
            return "(没有界面)";
        }
        StringBuilder sb = new StringBuilder("[" + a.getClass().getSimpleName() + "]");
        for (View root : roots()) {
            texts(root, sb);
        }
        return sb.toString();
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            roots.add(popup.getContentView());
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    private static View find(View v, String target) {
        if (!v.isShown()) {
            return null;
        }
        if (v.getId() > 0 && target.equals(idName(v))) {
            return v;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (target.equals(t.getText().toString().trim()) || t.getHint() != null && target.equals(t.getHint().toString())) {
                return v;
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), target);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.length() > 0) {
                sb.append(" | ").append(t.getText());
            } else if (t.getHint() != null) {
                sb.append(" | (").append(t.getHint()).append(")");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), sb);
            }
        }
    }

    private void open(Intent intent, Activity caller, int requestCode) {
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (top() != null && !top().isFinishing()) {
            stack.get(stack.size() - 1).controller.pause();
        }
        visited.add(cls.getSimpleName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(new Entry(controller, caller, requestCode));
        controller.setup();
    }

    /** 像系统那样处理一轮：授权、启动新界面、回收已结束的界面，并打印变化 */
    private void step() {
        Activity top = top();
        if (top == null) {
            return;
        }
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && !answeredRequests.contains(request)) {
            answeredRequests.add(request);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        ShadowActivity.IntentForResult started;
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() == null) {
                print("(应用外：" + started.intent.getAction() + ")");
            } else {
                open(started.intent, top, started.requestCode);
            }
        }
        boolean removed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            Activity a = e.controller.get();
            if (a.isFinishing() || a.isDestroyed()) {
                stack.remove(i);
                removed = true;
                if (!a.isDestroyed()) {
                    e.controller.pause().stop().destroy();
                }
                if (e.requestCode >= 0 && e.caller != null) {
                    shadowOf(e.caller).callOnActivityResult(e.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
            }
        }
        if (removed && top() != null) {
            stack.get(stack.size() - 1).controller.resume();
        }
        if (out != null) {
            if (top() != printed) {
                printed = top();
                shadowOf(Looper.getMainLooper()).idle();
                print(describe(printed));
            }
            Toast toast = ShadowToast.getLatestToast();
            if (toast != null && toast != printedToast) {
                printedToast = toast;
                print("(提示) " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }
}
