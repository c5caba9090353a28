/*
 * Runs MainActivity against an in-JVM RelayServer on port 8801 and checks start-up login, log-off
 * when the relay stops, login again after a connectivity change, a single kick-out dialog, login
 * with a saved device ID, and the Flutter-driven connect flow. The test subscribes itself to
 * EventBus so each NativeNotificationFlutter type lands in mFlutter, which the tests then search.
 * setUp starts the relay before building the activity, so start-up login has a server to reach;
 * tearDown stops the relay, destroys the current activity and unregisters. logined() is the
 * condition most tests wait for: an enabled connect button plus a last state line ending in
 * New=Logined.
 */
package com.aldaza.lianliankan;

import static aldaza.com.util.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import aldaza.com.MainConnectView;
import aldaza.com.NativeNotificationFlutter;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.relay.RelayServer;

// 启动后的中转登录、掉线和网络断开再恢复（中转替身在测试 JVM 里）
@RunWith(RobolectricTestRunner.class)
public class RelayLoginTest {
    private RelayServer mRelay;
    private ActivityController<MainActivity> mController;
    private MainConnectView mView;
    /**
     * Subscribe uses EventBus's default posting thread, so entries may come from threads other
     * than the test's; a copy-on-write list lets both sides use it.
     */
    private final List<Integer> mFlutter = new CopyOnWriteArrayList<Integer>();

    @Subscribe
    public void onNotify(NativeNotificationFlutter n) {
        mFlutter.add(n.type);
    }

    @Before
    public void setUp() throws Exception {
        mRelay = new RelayServer();
        mRelay.start(8801);
        EventBus.getDefault().register(this);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        // Advances 1.5 s of main-looper time so the fragment is in place in R.id.fl before it is
        // read.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        mView = (MainConnectView) mController.get().getFragmentManager().findFragmentById(R.id.fl);
    }

    @After
    public void tearDown() {
        mRelay.stop();
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        EventBus.getDefault().unregister(this);
    }

    private boolean logined() {
        // Both checks are needed: the button alone says nothing about the relay, and the state
        // line alone says nothing about the UI.
        return mController.get().findViewById(R.id.button_connect).isEnabled() && lastState().endsWith("New=Logined");
    }

    private String lastState() {
        // With no state yet the result is an empty string, which ends with no state name, so
        // logined() is false.
        return mView.mStateList.isEmpty() ? "" : mView.mStateList.get(mView.mStateList.size() - 1);
    }

    @Test
    public void startLogsInToTheRelay() throws Exception {
        waitFor("the relay login", this::logined);
        assertTrue(mFlutter.contains(3));
    }

    @Test
    public void relayStopLogsOffAndNetworkRegainLogsIn() throws Exception {
        waitFor("the relay login", this::logined);
        mRelay.stop();
        waitFor("the relay logout", () -> !logined());
        // The last state line shows the relay quit, not some other way of going offline.
        assertTrue(lastState().endsWith("New=ServerQuit"));

        // A fresh relay is listening on the same port before the network comes back, so the login
        // that follows has a server to reach.
        mRelay = new RelayServer();
        mRelay.start(8801);
        Context app = mController.get().getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network and a connectivity broadcast, the app sees the network as lost.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is handled on the main looper; idling runs it so notice 7 is recorded
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, (int) mFlutter.get(mFlutter.size() - 1));
        // Putting back the network info saved above and broadcasting again lets the app see the
        // network return and log in.
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the relay login", this::logined);
    }

    // 中转连着两次报告被踢：只弹一个提示框
    @Test
    public void repeatedKickOutShowsOneDialog() throws Exception {
        waitFor("the relay login", this::logined);
        // The same state report arrives twice in a row before any dialog code runs, which is what
        // must not produce two dialogs.
        mController.get().OnStateChanged(16712194, 6, 6);
        mController.get().OnStateChanged(16712194, 6, 6);
        shadowOf(Looper.getMainLooper()).idle();
        String kickOut = mController.get().getString(R.string.user_kickout);
        // Counts every dialog shown during the test, keeping only AlertDialogs whose message is
        // the user_kickout text.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && kickOut.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
    }

    // 再次启动：用已登记的设备ID登录中转
    @Test
    public void secondStartLogsInWithTheRegisteredId() throws Exception {
        waitFor("the relay login", this::logined);
        // The first activity is destroyed before the new start, so only one MainActivity talks to
        // the relay at a time.
        mController.pause().stop().destroy();
        Context app = mController.get().getApplicationContext();
        // commit writes synchronously, so the saved device ID is in place before the second
        // MainActivity starts.
        app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("device_id", "123456789").commit();
        // mController is replaced, so tearDown destroys the second activity; the first is already
        // destroyed.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        // mView must be read again because logined() reads the state list of the new activity's
        // fragment.
        mView = (MainConnectView) mController.get().getFragmentManager().findFragmentById(R.id.fl);
        waitFor("the relay login with the saved device ID", this::logined);
    }

    // Flutter 的 toVnc、cancel、password_connection 走同一个连接流程
    @Test
    public void flutterCallsDriveTheConnectFlow() throws Exception {
        waitFor("the relay login", this::logined);
        ActivityController<FlutterAppActivity> flutter = Robolectric.buildActivity(FlutterAppActivity.class).setup();
        BinaryMessenger dart = flutter.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        dart.invokeMethod("flutter_and_native_101", "toVnc", Collections.singletonMap("id", "100000005"));
        // toVnc shows a progress dialog synchronously, so the latest dialog is the one to watch.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        dart.invokeMethod("flutter_and_native_101", "cancel", null);
        // cancel dismisses that same dialog.
        assertFalse(progress.isShowing());

        // A second toVnc with another id then leads to notice 4, and password_connection leads to
        // notice 5.
        dart.invokeMethod("flutter_and_native_101", "toVnc", Collections.singletonMap("id", "100000002"));
        waitFor("Flutter notice 4", () -> mFlutter.contains(4));
        dart.invokeMethod("flutter_and_native_101", "password_connection", Collections.singletonMap("password", "1234"));
        waitFor("Flutter notice 5", () -> mFlutter.contains(5));
        // tearDown destroys only mController, so this separately built Flutter screen is destroyed
        // here.
        flutter.destroy();
    }
}
