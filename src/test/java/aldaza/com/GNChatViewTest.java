/*
 * Drives the chat inside a remote session against a local relay server on 8801 and a web server on
 * 8800. `PcChat` answers for PC 100000001. Each test starts from `MainActivity`, waits for the
 * relay login, connects to the PC, builds the session activity from the started intent and opens
 * its chat view. Helpers read rows straight from the list adapter. Text commands sent to the PC
 * ("sendfile", "bye", "closevnc") make it offer a file, disconnect, or close the VNC channel. Lock
 * holding freezes a file transfer in its intermediate states.
 */
package aldaza.com;

import static aldaza.com.util.Waiting.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import aldaza.com.util.GNChatInfo;
import aldaza.com.util.GNChatInfo.GNTransState;
import aldaza.com.util.GNChatManager;
import aldaza.com.util.GNSocket;
import aldaza.osp.android.R;
import aldaza.osp.androidVNC.VncCanvasActivity;

import com.aldaza.lianliankan.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.relay.PcChat;
import standin.relay.RelayServer;
import standin.web.WebServer;

// 远程会话里的聊天，经中转替身的模拟电脑 100000001（聊天一方是 PcChat）
@RunWith(RobolectricTestRunner.class)
public class GNChatViewTest {
    /**
     * The ID both serves as the connection target and is expected as the sender name on incoming
     * rows.
     */
    private static final String PC = "100000001";
    private RelayServer mRelay;
    private ActivityController<MainActivity> mMain;
    private MainConnectView mConnect;
    private ActivityController<VncCanvasActivity> mSession;
    private GNChatView mChat;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        mRelay = new RelayServer();
        mRelay.start(8801);
        WebServer.start(8800);
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets posted startup work on the main looper run before the connect fragment is looked
        // up.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        mConnect = (MainConnectView) mMain.get().getFragmentManager().findFragmentById(com.aldaza.lianliankan.R.id.fl);
        // The connect button is enabled only once the relay login has finished; connecting earlier
        // would fail.
        waitFor("the relay login", () -> mConnect.m_btn_connect.isEnabled());
        openSession();
    }

    @After
    public void tearDown() {
        mRelay.stop();
        WebServer.stop();
        mMain.pause().stop().destroy();
    }

    // 连接模拟电脑，在会话界面打开聊天
    private void openSession() throws Exception {
        // `getNextStartedActivity` pops one entry per call, so the empty loop drains every earlier
        // start. The next entry is then the session screen.
        while (shadowOf(mMain.get()).getNextStartedActivity() != null) {
        }
        mConnect.mUserID.setText(PC);
        mConnect.m_btn_connect.performClick();
        // Peek leaves the entry in place so the following line can pop it and build the session
        // activity from exactly that intent.
        waitFor("the session screen to be started", () -> shadowOf(mMain.get()).peekNextStartedActivity() != null);
        mSession = Robolectric.buildActivity(VncCanvasActivity.class, shadowOf(mMain.get()).getNextStartedActivity()).setup();
        // Runs the session's posted setup before the chat button is clicked.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        mSession.get().findViewById(R.id.vnc_chat).performClick();
        mChat = mSession.get().findViewById(R.id.chat_view);
        mList = mChat.findViewById(R.id.chat_listView);
    }

    private int count() {
        // Counts adapter items rather than laid-out children, so it works without a measure or
        // layout pass.
        return mList.getAdapter().getCount();
    }

    private GNChatInfo item(int position) {
        return (GNChatInfo) mList.getAdapter().getItem(position);
    }

    private View row(int position) {
        // Builds a fresh row view on every call, so the result reflects the item's current state
        // rather than a recycled view.
        return mList.getAdapter().getView(position, null, mList);
    }

    // 列表行里控件 id 的文字，隐藏的为 "-"
    private String rowText(int position, int id) {
        View v = row(position).findViewById(id);
        // Any visibility other than VISIBLE (GONE or INVISIBLE) yields "-", so one string compare
        // can check both text and hiding. A visible view must be a `TextView` or the cast throws.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "-";
    }

    private String text(int id) {
        return mChat.getContext().getString(id);
    }

    private void say(String text) {
        ((TextView) mChat.findViewById(R.id.id_edit)).setText(text);
        mChat.findViewById(R.id.send_button).performClick();
    }

    private File makeFile(String name, int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Fills bytes with i*7 truncated to a byte (i=37 gives 259, stored as 3). This gives
            // varied content, so a byte-for-byte compare catches shifted or lost data.
            data[i] = (byte) (i * 7);
        }
        File file = new File(mChat.getContext().getCacheDir(), name);
        // Writes into the cache directory and overwrites any earlier file of the same name.
        Files.write(file.toPath(), data);
        return file;
    }

    // 点工具箱的图片或文件，在选择界面选中 file
    private void pick(int tool, File file) {
        mChat.findViewById(tool).performClick();
        // The tool click must have started an activity for result. Its intent is popped here and
        // answered RESULT_OK with a file URI, as a picker would answer.
        Intent picker = shadowOf(mSession.get()).getNextStartedActivityForResult().intent;
        shadowOf(mSession.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private AlertDialog waitDisconnectDialog() throws Exception {
        // The message is wrapped in String.valueOf so a dialog without a message compares as
        // "null" instead of throwing.
        waitFor("the disconnect dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && text(R.string.vnc_disconnect)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void textGoesOutAndTheReplyComesIn() throws Exception {
        // Empty text adds no row.
        say("");
        assertEquals(0, count());
        say("你好");
        assertEquals("你好", rowText(0, R.id.chat_text));
        // Row 0 is the phone's own line and row 1 is the PC's echo, which carries the 收到： prefix.
        waitFor("the reply", () -> count() == 2);
        assertEquals("收到：你好", rowText(1, R.id.chat_text));
        assertEquals(PC, rowText(1, R.id.chat_name));
    }

    @Test
    public void shakeEachWayAndTheIncomingOneVibrates() throws Exception {
        // The vibrator is fetched up front so the wait below can poll its shadow state.
        Vibrator vibrator = (Vibrator) mChat.getContext().getSystemService(Activity.VIBRATOR_SERVICE);
        mChat.findViewById(R.id.chat_shake_bt).performClick();
        // 收到的抖动在刷新时振动
        waitFor("the shake message and the vibration", () -> count() == 2 && shadowOf(vibrator).isVibrating());
        // 电脑的抖动可能比自己的记录先到
        String rows = rowText(0, R.id.chat_text) + rowText(1, R.id.chat_text);
        // Both strings are checked in a concatenation because the two rows may arrive in either
        // order.
        assertTrue(rows.contains(text(R.string.chat_shake_out)) && rows.contains(text(R.string.chat_shake_in)));
    }

    @Test
    public void imageIsCheckedThenThePcFetchesItsBytes() throws Exception {
        // A file that does not exist is refused with the invalid-file toast.
        pick(R.id.tool_picture_image, new File("/none.png"));
        assertEquals(text(R.string.chat_send_file_invalid), ShadowToast.getTextOfLatestToast());
        // 2*1024*1024 + 512*1024 + 1 = 2,621,441 bytes, one byte over 2.5 MiB, which the image
        // tool refuses as too large.
        pick(R.id.tool_picture_image, makeFile("big.png", 2 * 1024 * 1024 + 512 * 1024 + 1));
        assertEquals(text(R.string.chat_send_image_toolarge), ShadowToast.getTextOfLatestToast());
        // 3000 bytes is well under the limit, so this image is sent.
        File image = makeFile("photo.png", 3000);
        pick(R.id.tool_picture_image, image);
        waitFor("the photo at the PC", () -> PcChat.of(PC).images.containsKey("photo.png"));
        assertArrayEquals(Files.readAllBytes(image.toPath()), PcChat.of(PC).images.get("photo.png"));
    }

    // 测试拿住电脑的回答（PcChat 的锁）和手机的发送（GNSocket 的锁），以便看到等待和传输中
    @Test
    public void fileGoesWaitRunningFinishedAndThePcHasItsBytes() throws Exception {
        File file = makeFile("data.bin", 100000);
        // Taking the `GNSocket` class lock first means the phone's sender is still held when the
        // PC lock is released at the end of the inner block.
        synchronized (GNSocket.class) {
            synchronized (PcChat.of(PC)) {
                pick(R.id.tool_camera_image, file);
                assertEquals(text(R.string.chat_file_state_wait_accept), rowText(0, R.id.chat_send_file_state));
            }
            // With the PC lock released the PC can accept, but the phone still blocks on the
            // `GNSocket` lock. That keeps the row in Send_Running long enough to check its label.
            waitFor("the file to start sending", () -> item(0).getState() == GNTransState.Send_Running);
            assertEquals(text(R.string.chat_file_state_running), rowText(0, R.id.chat_send_file_state));
        }
        // Releasing the `GNSocket` lock lets the bytes flow and the row reach Send_Finish.
        waitFor("the file to be sent", () -> item(0).getState() == GNTransState.Send_Finish);
        assertEquals(text(R.string.chat_file_state_finish), rowText(0, R.id.chat_send_file_state));
        // A finished send shows a full progress bar.
        assertEquals(100, ((ProgressBar) row(0).findViewById(R.id.chat_send_file_progress)).getProgress());
        waitFor("the file at the PC", () -> PcChat.of(PC).files.containsKey("data.bin"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), PcChat.of(PC).files.get("data.bin"));
    }

    // 文件名以 hold 开头：电脑一直不回答
    @Test
    public void waitingFileIsCancelled() throws Exception {
        pick(R.id.tool_camera_image, makeFile("hold.bin", 10));
        // The cancel button is pressed while the PC holds the offer unanswered, so the row is
        // still waiting.
        row(0).findViewById(R.id.chat_send_file_cancle).performClick();
        assertEquals(GNTransState.Send_User_Cancel, item(0).getState());
        assertEquals(text(R.string.chat_file_state_user_cancle), rowText(0, R.id.chat_send_file_state));
        // After cancelling, the cancel button is hidden.
        assertEquals("-", rowText(0, R.id.chat_send_file_cancle));
    }

    @Test
    public void fileFromThePcIsAcceptedAndSaved() throws Exception {
        // Rows: 0 is this text, 1 is the PC's echo, 2 is the offer for report.txt, so the test
        // waits for count 3 and acts on row 2.
        say("sendfile report.txt");
        waitFor("the file offered by the PC", () -> count() == 3);
        assertEquals(GNTransState.Recv_Wait_Accept, item(2).getState());
        row(2).findViewById(R.id.chat_from_file_accept).performClick();
        waitFor("the file to be received", () -> item(2).getState() == GNTransState.Recv_Finish);
        // The received file is expected under the manager's receive directory with the offered
        // name unchanged.
        File saved = new File(GNChatManager.getInstance(mSession.get().getApplication()).getRecvPath(), "report.txt");
        assertEquals(saved.getPath(), item(2).getFilePath());
        assertArrayEquals(PcChat.fileBytes("report.txt"), Files.readAllBytes(saved.toPath()));
        // Once received, the open button shows its label.
        assertEquals(text(R.string.chat_file_open), rowText(2, R.id.chat_from_file_open));
    }

    @Test
    public void fileFromThePcIsRefused() throws Exception {
        // With no name after the command, the PC still offers a file as the third row.
        say("sendfile");
        waitFor("the refused file", () -> count() == 3);
        row(2).findViewById(R.id.chat_from_file_cancle).performClick();
        assertEquals(GNTransState.Recv_User_Cancel, item(2).getState());
        // Refusing hides the accept button.
        assertEquals("-", rowText(2, R.id.chat_from_file_accept));
    }

    // 清屏只留下等待中和传输中的文件
    @Test
    public void cleanKeepsPendingTransfersOnly() throws Exception {
        // Adds one record per transfer state, with Send_* states as outgoing files and the rest as
        // incoming files. Each message is the state name, so the rows that survive can be
        // identified by getMsg.
        for (GNTransState state : GNTransState.values()) {
            mChat.RecordChat(state.name().startsWith("Send") ? GNChatInfo.GNChatType.OutputFile
                    : GNChatInfo.GNChatType.InputFile, state.name()).setState(state);
        }
        // A plain text line is added too; clean must drop it.
        mChat.RecordChat(GNChatInfo.GNChatType.OutputMsg, "text");
        mChat.findViewById(R.id.chat_clean_bt).performClick();
        assertEquals(4, count());
        // The survivors keep their insertion order: the two Send states, then the two Recv states.
        assertEquals("Send_Wait_Accept Send_Running Recv_Wait_Accept Recv_Running",
                item(0).getMsg() + " " + item(1).getMsg() + " " + item(2).getMsg() + " " + item(3).getMsg());
    }

    @Test
    public void reopeningShowsEarlierLinesUnderTheHistoryDivider() throws Exception {
        say("第一次");
        // 回复已到、列表还没刷新时离开：留下的刷新消息不出错
        waitFor("the reply saved", () -> GNChatManager.getInstance(mMain.get().getApplication()).getChatRecords(PC).size() == 2);
        // Leaves time for the reply's refresh message to be posted before the screen is left.
        Thread.sleep(100);
        mSession.get().findViewById(R.id.vnc_leave).performClick();
        mSession.pause().stop().destroy();
        // Runs the refresh left pending by the destroyed chat, which must not throw.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        openSession();
        // Three rows: the two stored lines plus the history divider, which lands at index 2 below
        // them.
        waitFor("three records", () -> count() == 3);
        assertEquals("第一次", item(0).getMsg());
        assertEquals(text(R.string.chat_history), rowText(2, R.id.chat_text));
    }

    @Test
    public void vncToolShowsTheScreen() {
        mChat.findViewById(R.id.tool_vnc_image).performClick();
        // The VNC tool hides the chat view to show the screen.
        assertEquals(View.GONE, mChat.getVisibility());
    }

    // 文字 bye：电脑发 disconnect
    @Test
    public void pcDisconnectShowsTheDialogAndOkLeaves() throws Exception {
        say("bye");
        waitDisconnectDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the finish posted by the OK button.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mSession.get().isFinishing());
    }

    // 文字 closevnc：电脑发 vnc_socket_close；连接按钮在新的端口上重开 VNC 通道
    @Test
    public void vncCloseShowsTheDialogAndConnectReconnects() throws Exception {
        say("closevnc");
        waitDisconnectDialog();
        mChat.findViewById(R.id.chat_connect_bt).performClick();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // The key is (2 << 8) + chat index, that is 512 + index (index 1 gives 513). A nonnegative
        // result is expected for it once the connect button has reopened the channel.
        assertTrue(GNSocket.ValidByStun(PC, (2 << 8) + mChat.mChatIndex) >= 0);
    }
}
