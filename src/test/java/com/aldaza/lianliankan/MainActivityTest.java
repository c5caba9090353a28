/*
 * Robolectric tests of MainActivity and the Flutter screen it opens: tab switching, Dart calls
 * reaching native code through the stub BinaryMessenger, native EventBus notices reaching Dart,
 * network loss and regain after a long background stay, and AppFrontBackHelper's front/back
 * counting. The static helpers share the started list by position: startMain must run first so
 * index 0 is MainActivity, and openFlutter then puts FlutterAppActivity at index 1. close tears
 * every started activity down after each test and empties the list, so the next test's startMain
 * again lands at index 0.
 */
package com.aldaza.lianliankan;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import aldaza.com.GNApplication;
import aldaza.com.GNMainSelfView;
import aldaza.com.Gesture_Instruction;
import aldaza.com.MainConnectView;
import aldaza.com.MainUserView;
import aldaza.com.NativeNotificationFlutter;

import io.flutter.plugin.common.BinaryMessenger;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds controllers by start order; the helpers read index 0 and index 1, and
     * returnFromBackgroundPostsNetworkLossThenRegain drives them by those indexes.
     */
    public static final List<ActivityController<?>> started = new ArrayList<>();

    /** 像用户一样启动MyApplication + MainActivity，等到它打开Flutter界面 */
    public static MainActivity startMain() {
        started.add(Robolectric.buildActivity(MainActivity.class).setup());
        // Advances 1.6 s of main-looper time so start-up work, including the request for the next
        // screen that openFlutter reads, has run.
        idle(1600);
        return (MainActivity) started.get(0).get();
    }

    /** 界面请求打开的下一个界面 */
    public static Intent next(Activity from, Class<?> to) {
        // Takes the next queued start request off the shadow; with none it is null and
        // getComponent fails the test with an exception.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }

    public static FlutterAppActivity openFlutter(MainActivity main) {
        Intent intent = next(main, FlutterAppActivity.class);
        started.add(Robolectric.buildActivity(FlutterAppActivity.class, intent).setup());
        // Index 1 holds only if startMain was the single call made before this one in the test.
        return (FlutterAppActivity) started.get(1).get();
    }

    /** Dart一侧收到的原生消息 */
    public static List<Object> toDart(FlutterAppActivity flutter) {
        // The list is the messenger's own, so a caller can note its size, post, and read only the
        // new tail with subList.
        return flutter.getFlutterEngine().getDartExecutor().getBinaryMessenger().sentMessages("BasicMessageChannelPlugin");
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** EventBus是静态的：关掉本测试的界面，免得它们收到下一个测试的事件 */
    @After
    public void close() {
        // Activities a test has already destroyed are skipped; the rest go through pause, stop and
        // destroy in lifecycle order.
        for (ActivityController<?> c : started) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        started.clear();
    }

    @Test
    public void startShowsThreeTabsThatSwitchFragments() {
        MainActivity main = startMain();
        assertTrue(main.findViewById(R.id.main_tab).isShown());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fl) instanceof MainConnectView);
        main.findViewById(R.id.tab_contacts).performClick();
        idle(0);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fl) instanceof MainUserView);
        main.findViewById(R.id.tab_self).performClick();
        idle(0);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fl) instanceof GNMainSelfView);
    }

    @Test
    public void dartCallsReachNative() {
        MainActivity main = startMain();
        FlutterAppActivity flutter = openFlutter(main);
        BinaryMessenger dart = flutter.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        String channel = "flutter_and_native_101";
        BinaryMessenger.Answer answer = dart.invokeMethod(channel, "getVersion", null);
        // Kind and value are joined, so one assertion checks both that getVersion succeeded and
        // that it answered 3.0.0.
        assertEquals("success:3.0.0", answer.kind + ":" + answer.value);
        // A method name the handler does not know is answered with notImplemented, not an error.
        assertEquals("notImplemented", dart.invokeMethod(channel, "noSuchMethod", null).kind);
        assertEquals("success", dart.invokeMethod(channel, "gesture_guide", null).kind);
        next(flutter, Gesture_Instruction.class);
        dart.invokeMethod(channel, "back_desktop", null);
        // back_desktop answers by starting an intent with the home category.
        assertTrue(shadowOf(flutter).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // longin、toVnc经EventBus到MainActivity
        dart.invokeMethod(channel, "longin", Collections.singletonMap("name", "张三"));
        // Runs the pending main-looper work so the EventBus delivery to MainActivity has happened
        // before the assertion.
        idle(0);
        assertEquals("张三", ((GNApplication) main.getApplication()).getClient().getRealName());
        dart.invokeMethod(channel, "toVnc", Collections.singletonMap("id", "12345"));
        idle(0);
        // The five-digit id does not start a connection here; the only visible result checked is a
        // toast with the auth_ID_hint text.
        assertEquals(main.getString(R.string.auth_ID_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nativeNoticesReachDartAsWords() {
        FlutterAppActivity flutter = openFlutter(startMain());
        // Messages already sent during start-up are counted so that only those caused by the eight
        // posts below are compared.
        int before = toDart(flutter).size();
        // Eight notice types are posted but seven words are expected in order, so one of these
        // types sends nothing to Dart.
        for (int type = 1; type <= 8; type++) {
            NativeNotificationFlutter notice = new NativeNotificationFlutter();
            notice.type = type;
            EventBus.getDefault().post(notice);
        }
        idle(0);
        List<Object> words = toDart(flutter);
        assertEquals(Arrays.asList("refuse", "no_connect_pwd", "can_be_connected", "input_password",
                "start_temote", "wrong_password", "can_be_connected_false"), words.subList(before, words.size()));
    }

    /** MainActivity记下的“断过网” */
    static boolean lost(MainActivity main) {
        // True while MainActivity has recorded a network loss that has not yet been followed by a
        // regain.
        return ReflectionHelpers.getField(main, "isNetWork");
    }

    @Test
    public void returnFromBackgroundPostsNetworkLossThenRegain() {
        MainActivity main = startMain();
        openFlutter(main);
        // 在后台超过20秒再回到前台：MyApplication先发断网再发来网（计时用真实时钟，把进后台的时刻拨回21秒）
        started.get(1).pause().stop();
        started.get(0).pause().stop();
        // Sets the background start time 21000 ms back on the real clock, past the 20 s limit,
        // instead of waiting.
        ReflectionHelpers.setField(main.getApplication(), "startTime", System.currentTimeMillis() - 21000);
        started.get(1).restart().resume();
        // After 600 ms the loss has been posted but not the regain; 500 ms later the regain has
        // cleared the flag.
        idle(600);
        assertTrue(lost(main));
        idle(500);
        assertFalse(lost(main));
    }

    @Test
    public void frontBackCountsStartedActivities() {
        final StringBuilder calls = new StringBuilder();
        new AppFrontBackHelper().register(RuntimeEnvironment.getApplication(), new AppFrontBackHelper.OnAppStatusListener() {
            public void onFront() { calls.append('F'); }
            public void onBack() { calls.append('B'); }
        });
        ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).create().start();
        ActivityController<Activity> b = Robolectric.buildActivity(Activity.class).create().start();
        // Two activities are started, so stopping one leaves one started; only the first start (0
        // to 1) has called onFront.
        a.stop();
        assertEquals("F", calls.toString());
        b.stop();
        a.start();
        // b.stop takes the count from 1 to 0, giving B; a.start takes it from 0 to 1, giving F
        // again, so the record reads FBF.
        assertEquals("FBF", calls.toString());
    }
}
