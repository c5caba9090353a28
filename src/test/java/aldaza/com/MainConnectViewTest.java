/*
 * Tests MainConnectView inside a running MainActivity under Robolectric, with a relay server on
 * port 8801 and a web server on port 8800. Each test types a remote ID and clicks connect, then
 * waits for a toast, an alert dialog, the password dialog or the started VncCanvasActivity,
 * depending on the ID. setUp waits until the view reports the relay login and enables the connect
 * button, and it drains the activities started at launch so each test sees only its own intents.
 * Notification types posted on the default EventBus are collected in mFlutter. tearDown stops both
 * servers and the activity so the next test can bind the same ports again.
 */
package aldaza.com;

import static aldaza.com.util.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import aldaza.com.util.GNConfigHelper;
import aldaza.com.util.GNSocket;
import aldaza.osp.android.R;
import aldaza.remote.ReDbManager;
import aldaza.osp.androidVNC.VncCanvasActivity;

import com.aldaza.lianliankan.FlutterAppActivity;
import com.aldaza.lianliankan.MainActivity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.relay.RelayServer;
import standin.web.SessionWeb;
import standin.web.WebServer;

// 远程连接的各个分支，经 GNSocket 和中转替身的模拟电脑（pcs.txt）
@RunWith(RobolectricTestRunner.class)
public class MainConnectViewTest {
    private RelayServer mRelay;
    private ActivityController<MainActivity> mController;
    private MainConnectView mView;
    /**
     * EventBus delivers to onNotify on whichever thread posts, by default, so this list may be
     * appended from a socket thread while the test thread reads it.
     */
    private final List<Integer> mFlutter = new CopyOnWriteArrayList<Integer>();

    /**
     * Keeps only the type field of each notification, in arrival order; tests check membership,
     * not order.
     */
    @Subscribe
    public void onNotify(NativeNotificationFlutter n) {
        mFlutter.add(n.type);
    }

    @Before
    public void setUp() throws Exception {
        mRelay = new RelayServer();
        // The relay must be listening before the activity is built, because setUp later waits for
        // the view to log in to it.
        mRelay.start(8801);
        WebServer.start(8800);
        EventBus.getDefault().register(this);
        // Stores a remote user row for 100000003 before the activity starts, so the recent list
        // has an entry; recentRemoteRowConnects clicks row 0 and expects the refusal that this ID
        // produces.
        ReDbManager.getInstance(RuntimeEnvironment.getApplication()).saveRemoteUserToDb("", "100000003", "前台电脑", "");
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs 1.5 s of delayed main-looper work from startup, so the fragment is attached before
        // it is looked up in the fl container.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        mView = (MainConnectView) mController.get().getFragmentManager().findFragmentById(com.aldaza.lianliankan.R.id.fl);
        // Both conditions are needed: the button alone can be enabled before the latest state
        // entry shows the relay login.
        waitFor("the relay login and an enabled connect button", () -> mView.m_btn_connect.isEnabled()
                && mView.mStateList.get(mView.mStateList.size() - 1).endsWith("New=Logined"));
        // 丢掉启动时打开的 Flutter 界面
        while (shadowOf(mController.get()).getNextStartedActivity() != null) {
        }
    }

    @After
    public void tearDown() {
        mRelay.stop();
        // Guards against a setUp that failed before the controller was assigned.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        WebServer.stop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only starts the attempt; callers then wait with waitDialog, answerPassword or waitSession.
     */
    private void connect(String id) {
        mView.mUserID.setText(id);
        mView.m_btn_connect.performClick();
    }

    // 等到最新的对话框显示 text（资源号）
    private AlertDialog waitDialog(int text) throws Exception {
        // The resource is resolved to text first; String.valueOf turns a null message into "null",
        // so a dialog without a message never matches.
        String want = mView.getString(text);
        waitFor("the dialog "+want, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && want.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // 等到密码对话框，输入密码后确定
    private void answerPassword(String password) throws Exception {
        // The password dialog is recognised by its edittext view, since a plain alert dialog can
        // also be the latest one showing.
        waitFor("the password dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.edittext) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText(password);
        dialog.findViewById(R.id.queding).performClick();
    }

    private Intent waitSession() throws Exception {
        // peek leaves the intent queued until it exists; get then consumes it, so a later call in
        // the same test waits for a new start.
        waitFor("the session screen to be started", () -> shadowOf(mController.get()).peekNextStartedActivity() != null);
        Intent session = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(VncCanvasActivity.class.getName(), session.getComponent().getClassName());
        return session;
    }

    @Test
    public void wrongLengthShowsTheIdHint() {
        // Eight digits are rejected before any network step, so the toast is already set and the
        // progress dialog was never shown.
        connect("12345678");
        assertEquals(mView.getString(R.string.auth_ID_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(mView.mProgress.isShowing());
    }

    // 序号 255 之后回到 1，并存下
    @Test
    public void acceptingPcStartsTheSessionScreen() throws Exception {
        MainConnectView.s_chat_socket_index = 255;
        connect("100000001");
        Intent session = waitSession();
        assertEquals("100000001", session.getStringExtra("ClientID"));
        assertEquals(1, session.getIntExtra("SocketIndex", 0));
        assertTrue(session.hasExtra("UserName"));
        assertEquals("1", GNConfigHelper.getInstance(mController.get()).load("chat_socket_index"));
        assertTrue(mFlutter.contains(5));
        // The remote session code arrives from the web server after the session screen starts, so
        // it is polled; the last recorded web session must carry the same code and client ID.
        waitFor("a remote session code from the web", () -> !mView.mRemoteSessionCode.isEmpty());
        SessionWeb.Session last = SessionWeb.SESSIONS.get(SessionWeb.SESSIONS.size() - 1);
        assertEquals(last.code, mView.mRemoteSessionCode);
        assertEquals("100000001", last.clientID);
    }

    @Test
    public void refusingPcShowsTheRefusal() throws Exception {
        connect("100000003");
        waitDialog(R.string.remote_reject);
        assertTrue(mFlutter.contains(1));
    }

    @Test
    public void passwordPcWrongEmptyAndRightPassword() throws Exception {
        // Three attempts in a row against the same ID: a wrong password, an empty one that is
        // cancelled from its hint dialog, and then "1234", which opens the session.
        connect("100000002");
        answerPassword("9999");
        waitDialog(R.string.connect_error_pwd);
        assertTrue(mFlutter.contains(4) && mFlutter.contains(6));

        connect("100000002");
        answerPassword("");
        waitDialog(R.string.connect_pwd_hint).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work queued by the negative button before the connection state is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // ValidByStun returning -1 for this ID and socket index is what the tests take as the
        // disconnected state.
        assertEquals(-1, GNSocket.ValidByStun("100000002", MainConnectView.s_chat_socket_index));

        connect("100000002");
        answerPassword("1234");
        assertEquals("100000002", waitSession().getStringExtra("ClientID"));
        assertTrue(mFlutter.contains(5));
    }

    @Test
    public void pcWithoutPasswordShowsItsDialog() throws Exception {
        connect("100000004");
        waitDialog(R.string.connect_remote_timeout);
        assertTrue(mFlutter.contains(2));
    }

    // 不回答的电脑：12 秒后提示响应超时；取消后断开
    @Test
    public void silentPcTimesOutAndCancelDisconnects() throws Exception {
        connect("100000005");
        // The index is read right after the click, while the static still holds this attempt's
        // value.
        int index = MainConnectView.s_chat_socket_index;
        // The ID appearing first in the recent list shows the attempt has started, before
        // main-looper time is advanced.
        waitFor("the connect to 100000005 in the recent list", () -> !mView.mListData.isEmpty() && mView.mListData.get(0).mMsg.equals("100000005"));
        // Advances 12 s of main-looper time so the response timeout fires without real waiting.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        // The progress dialog's message is read from its private mMessageView field to see the
        // text shown after the timeout.
        TextView message = ReflectionHelpers.getField(mView.mProgress, "mMessageView");
        assertEquals(mView.getString(R.string.connect_response_timeout), message.getText().toString());

        mView.mProgress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(mView.mProgress.isShowing());
        assertEquals(-1, GNSocket.ValidByStun("100000005", index));
    }

    // Flutter 的 toVnc 不填ID框：取消断开的是正在连的电脑，不是框里的ID
    @Test
    public void cancelDisconnectsThePcBeingConnected() throws Exception {
        mView.mUserID.setText("100000003");
        // The ID box holds 100000003 while the Flutter side asks for 100000005 through the
        // flutter_and_native_101 channel's toVnc method, so a cancel that used the box would
        // target the wrong PC.
        ActivityController<FlutterAppActivity> flutter = Robolectric.buildActivity(FlutterAppActivity.class).setup();
        flutter.get().getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .invokeMethod("flutter_and_native_101", "toVnc", Collections.singletonMap("id", "100000005"));
        int index = MainConnectView.s_chat_socket_index;
        waitFor("the connect to 100000005 in the recent list", () -> !mView.mListData.isEmpty() && mView.mListData.get(0).mMsg.equals("100000005"));
        mView.mProgress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Only the 100000005 connection at the captured index is checked; 100000003 was never
        // dialled.
        assertEquals(-1, GNSocket.ValidByStun("100000005", index));
        flutter.destroy();
    }

    // 连过的ID新的在前；下拉列表选一个填入，删一个后存下的列表里也没有了
    @Test
    public void idHistoryPickAndDelete() throws Exception {
        // Each attempt is waited out before the next, so the list records them in order and the
        // newest ends up first.
        connect("100000003");
        waitDialog(R.string.remote_reject);
        connect("100000004");
        waitDialog(R.string.connect_remote_timeout);
        assertEquals("100000004", mView.mListData.get(0).mMsg);
        assertEquals("100000003", mView.mListData.get(1).mMsg);

        mView.mDropdown_bt.performClick();
        assertTrue(mView.mPopupWindow.isShowing());
        // Position 1 is the older entry, 100000003, which the pick copies into the ID box.
        mView.mDropdownListView.performItemClick(null, 1, 1);
        assertEquals("100000003", mView.mUserID.getText().toString());

        mView.mDropdown_bt.performClick();
        // getView builds a fresh row for position 0 (100000004) and clicks its delete button; the
        // saved list under mLoginID + "_Remote_User_List" then keeps only "100000003;", each ID
        // ending in a semicolon.
        mView.mDropdownListView.getAdapter().getView(0, null, mView.mDropdownListView)
                .findViewById(R.id.dropdown_delete).performClick();
        assertEquals("100000003;", GNConfigHelper.getInstance(mController.get()).load(mView.mLoginID + "_Remote_User_List"));
    }

    @Test
    public void recentRemoteRowConnects() throws Exception {
        // The RecyclerView has no size until it is measured and laid out, and before that
        // findViewHolderForAdapterPosition finds no holder.
        RecyclerView list = mView.m_view.findViewById(R.id.state_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitDialog(R.string.remote_reject);
    }
}
