/*
 * Drives the app inside Robolectric the way the system would: it keeps its own stack of
 * ActivityControllers, opens the activities that intents name, tears down those that finish, sends
 * results back to their callers, grants permission requests and moves the main looper forward in
 * 50 ms slices. Tests reach the app only through its public calls; launch, tap, type and back each
 * end by running time forward, which is what lets step() see new intents and finished screens.
 * find and the waitFor family poll for at most 15 real seconds, then throw an AssertionError
 * carrying describe(top()).
 */
package com.norvinex.yimaanswer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.CompoundButton;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * 宿主：在 Robolectric 里代替系统运行本应用——按 Intent 启动 Activity、回收已 finish 的、
 * 送回 startActivityForResult 的结果、像用户点“允许”那样授予权限，并让主线程的时间向前走。
 * 启动命令（StartApp）和测试都经由它操作应用自己的界面。
 */
public class Host {

    /** 栈中的一个界面：控制器、启动它的界面和请求码 */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        /**
         * caller is null for screens started by launch; a result is sent back only when caller is
         * set and requestCode is non-negative.
         */
        final Activity caller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /**
     * The last element is the top screen; an entry that finished stays here until the next step()
     * removes it.
     */
    private final List<Entry> stack = new ArrayList<>();
    /** 依次打开过的界面（类名） */
    public final List<String> visited = new ArrayList<>();
    /**
     * Permission requests already granted, so the same last request is not answered again on every
     * step.
     */
    private final List<Object> answeredRequests = new ArrayList<>();
    private final PrintStream out;
    /**
     * Last printed screen and toast, compared by identity so each new one prints once.
     */
    private Activity printed;
    private Toast printedToast;

    /** out: 每到一个新界面就打印其名称和可见文字；null 则不打印 */
    public Host(PrintStream out) {
        this.out = out;
        Context app = RuntimeEnvironment.getApplication();
        // Gives the shadow telephony service a fixed device id for app code that reads it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
    }

    public Activity launch(Class<? extends Activity> cls) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** 像系统那样按给定的 Intent 启动（例如别的应用回调本应用） */
    public Activity launch(Intent intent) {
        // No caller and request code -1, so no result is ever delivered for a screen launched this
        // way.
        open(intent, null, -1);
        // 100 ms lets a screen that redirects at once, such as a splash, start its next activity
        // before top() is read.
        run(100);
        return top();
    }

    public Activity top() {
        // May return an activity that is finishing but not yet popped by step(), which is why
        // waitFor also checks isFinishing.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** 让时间走 ms 毫秒（模拟时钟，同时给网络线程真实时间） */
    public void run(long ms) {
        // Time moves in 50 ms slices, so run(300) idles the looper six times and calls step() six
        // times; a value that is not a multiple of 50 rounds up, e.g. run(120) takes three slices.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // Each slice costs 5 ms of wall time, so run(1000) waits about 100 real ms while
                // the simulated clock moves 1000 ms.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // step() runs after every slice, so a screen started or finished within the slice is
            // handled before the next one.
            step();
        }
    }

    /** 运行直到最上面的界面是 cls，最多真实 15 秒；返回它，等不到则抛出 */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> cls) {
        long end = System.currentTimeMillis() + 15000;
        // Both checks are needed: a matching top that is finishing but not yet popped does not
        // count.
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
        // Only the latest toast is compared, so a matching toast already replaced by a newer one
        // is not found.
        while (!text.equals(ShadowToast.getTextOfLatestToast())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("等不到提示 " + text + "，最后的提示是 " + ShadowToast.getTextOfLatestToast());
            }
            run(100);
        }
    }

    /** 运行直到 done 成立（如某段文字出现），最多真实 15 秒 */
    public void waitUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("等不到 " + what + "，当前是 " + describe(top()));
            }
            run(100);
        }
    }

    /** 点击文字、提示或 id 名为 target 的可见控件（先找对话框、弹出窗口） */
    public void tap(String target) {
        View v = find(target);
        View item = v;
        // Walks up from the found view to the first view that handles clicks; if an AdapterView is
        // reached first and the found view has no listener, the tap becomes an item click on the
        // list child that contains it, which item tracks.
        for (ViewParent p = v.getParent(); p instanceof View; item = (View) p, p = p.getParent()) {
            if (p instanceof AdapterView && !v.hasOnClickListeners()) {
                AdapterView<?> list = (AdapterView<?>) p;
                // getPositionForView needs the list's direct child, which is why item stays one
                // level below p.
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                run(300);
                return;
            }
            // A view with a listener, or a checkable button, is the click target; otherwise its
            // parent becomes the next candidate.
            if (v.hasOnClickListeners() || v instanceof CompoundButton) {
                break;
            }
            v = (View) p;
        }
        // xUtils 的 @Event 忽略距它记下的上次点击（任何一处，真实时间）不到 300 毫秒的点击，用户也点不了这么快
        long lastClick = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
                getClass().getClassLoader(), "org.xutils.view.EventListenerManager$DynamicHandler"), "lastClickTime");
        // Sleeps until 310 ms after the recorded click, 10 ms past the 300 ms window; sleep()
        // turns a negative wait into zero when enough time has already passed.
        sleep(lastClick + 310 - System.currentTimeMillis());
        // If the walk reached the root without a clickable view, v is the topmost view, which has
        // no listener, so the touch path below is used.
        if (v.hasOnClickListeners() || v instanceof CompoundButton) {
            v.performClick();
        } else { // 文字上盖着可点的控件（如透明图片）：像手指那样点在文字中央
            View shown = find(target);
            int[] xy = new int[2];
            shown.getLocationInWindow(xy);
            // E.g. a view at window position (40, 100) sized 200x60 is touched at (140, 130).
            float x = xy[0] + shown.getWidth() / 2f, y = xy[1] + shown.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            shown.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // DOWN and UP 50 ms apart at one point form a tap that reaches the covering clickable
            // view through normal touch dispatch.
            shown.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        run(300);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(Math.max(0, ms));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** 在文字、提示或 id 名为 target 的输入框里填 text */
    public void type(String target, String text) {
        ((EditText) find(target)).setText(text);
        // Advances 50 ms, so step() runs once after the text change.
        run(50);
    }

    /** 像系统那样：返回键先交给最上面界面的弹出窗口（可获焦点时关闭）或对话框（可取消时取消） */
    public void back() {
        PopupWindow popup = popup();
        Dialog dialog = dialog();
        // A popup that is not focusable is skipped, and the key goes to the dialog or the activity
        // instead.
        if (popup != null && popup.isFocusable()) {
            popup.dismiss();
        } else if (dialog != null) {
            // Dialog.onBackPressed cancels only a cancelable dialog; otherwise the press does
            // nothing.
            dialog.onBackPressed();
        } else {
            Activity a = top();
            // Screens here that finish on ACTION_DOWN close on the first of the two events.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        run(300);
    }

    /** 找可见的控件，还没出现（如等着服务器的应答）就让时间走，最多真实 15 秒 */
    public View find(String target) {
        long end = System.currentTimeMillis() + 15000;
        // The do-while makes at least one search pass before the deadline is checked.
        do {
            // roots() lists a dialog first, then a popup, then the activity, so a match in an
            // overlay wins over one underneath.
            for (View root : roots()) {
                View v = find(root, target);
                if (v != null) {
                    return v;
                }
            }
            run(100);
        } while (System.currentTimeMillis() < end);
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
        Dialog dialog = dialog();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        PopupWindow popup = popup();
        if (popup != null) {
            roots.add(popup.getContentView());
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    /** 最上面界面正显示的对话框（已结束的界面留下的不算），没有则 null */
    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // ShadowDialog reports only the latest dialog, so an older dialog still showing beneath a
        // newer dismissed one is not seen.
        return d != null && d.isShowing() && ownerOf(d.getContext()) == top() ? d : null;
    }

    private PopupWindow popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Same owner rule as dialog(): the popup content's context is unwrapped to its activity
        // and compared with top().
        return p != null && p.isShowing() && ownerOf(p.getContentView().getContext()) == top() ? p : null;
    }

    private static Context ownerOf(Context c) {
        // Strips wrapper layers until an Activity or a non-wrapper context is reached; a context
        // not tied to an activity never equals top().
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c;
    }

    private static View find(View v, String target) {
        // isShown is false when the view or any ancestor is hidden, so a whole hidden subtree is
        // skipped.
        if (!v.isShown()) {
            return null;
        }
        // Views with no id (NO_ID is -1) are not matched by name; matches are tried as id name,
        // then trimmed text, then exact hint, depth first.
        if (v.getId() > 0 && target.equals(idName(v))) {
            return v;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Text is trimmed before comparing but the hint is not, so a label with padding spaces
            // still matches.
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
            // Ids with no resource entry, such as ones made at run time, throw here and are
            // treated as having no name.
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
            // An empty TextView adds its hint in parentheses, so empty input fields still appear
            // in the description.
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
            // The target class comes from the intent's component name; step() passes only intents
            // whose component is set.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // The old top is paused before the new screen is set up; a finishing top is skipped
        // because step() will tear it down.
        if (top() != null && !top().isFinishing()) {
            stack.get(stack.size() - 1).controller.pause();
        }
        visited.add(cls.getSimpleName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(new Entry(controller, caller, requestCode));
        // setup() drives create, start, post-create, resume and visible, so the new screen is
        // resumed when open returns.
        controller.setup();
        if (out != null) { // 即便界面随即跳走（启动页等）也打印一次
            printed = controller.get();
            print(describe(printed));
        }
    }

    /** 像系统那样处理一轮：授权、启动新界面、回收已结束的界面，并打印变化 */
    private void step() {
        Activity top = top();
        if (top == null) {
            return;
        }
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // answeredRequests stops the last request, which ShadowActivity keeps returning, from
        // being granted twice.
        if (request != null && !answeredRequests.contains(request)) {
            answeredRequests.add(request);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            print("(权限申请：允许)");
            // The callback gets PERMISSION_GRANTED for every requested permission, as if the user
            // allowed them all.
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        ShadowActivity.IntentForResult started;
        // Drains, in order, every activity the top has started since the last step.
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                continue; // 权限对话框：上面已像用户那样点了允许
            } else if (started.intent.getComponent() == null) {
                // Intents without a component are only printed; nothing is opened for them.
                print("(应用外：" + started.intent.getAction() + ")");
            } else {
                // The current top is recorded as caller, so it gets a result when the new screen
                // finishes, if the request code is non-negative.
                open(started.intent, top, started.requestCode);
            }
        }
        boolean removed = false;
        // Scanning from the top down means removing index i does not shift entries still to be
        // visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            Activity a = e.controller.get();
            if (a.isFinishing() || a.isDestroyed()) {
                stack.remove(i);
                removed = true;
                if (!a.isDestroyed()) {
                    // A finishing activity that is still alive is taken through pause, stop and
                    // destroy; one already destroyed is only dropped from the stack.
                    e.controller.pause().stop().destroy();
                }
                if (e.requestCode >= 0 && e.caller != null) {
                    // Result code and data come from the finished activity's setResult; a request
                    // code of -1 (plain starts and launch) gets nothing.
                    shadowOf(e.caller).callOnActivityResult(e.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
            }
        }
        if (removed && top() != null) {
            // The new top is resumed only when something was removed; e.g. finishing B over A pops
            // B and resumes A.
            stack.get(stack.size() - 1).controller.resume();
        }
        if (out != null) {
            if (top() != printed) {
                printed = top();
                // Idles the looper before printing, so the new screen's posted layout and text
                // updates appear in the description.
                shadowOf(Looper.getMainLooper()).idle();
                print(describe(printed));
            }
            Toast toast = ShadowToast.getLatestToast();
            // Toasts are compared by identity, so the same text shown twice in new Toast objects
            // prints twice.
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
