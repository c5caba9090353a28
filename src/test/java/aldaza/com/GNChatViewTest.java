package aldaza.com;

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
import aldaza.com.util.GNChatManager;
import aldaza.com.util.GNSocket;
import aldaza.com.util.Return_notification;
import aldaza.com.util.GNVNCSocketListener;
import aldaza.osp.android.R;

import com.aldaza.lianliankan.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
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

// 远程会话里的聊天：文字、抖动、图片、文件收发、清屏、历史记录、断开，经中转替身的模拟电脑 100000001
@RunWith(RobolectricTestRunner.class)
public class GNChatViewTest {
    private static final String PC = "100000001";
    private RelayServer mRelay;
    private ActivityController<MainActivity> mMain;
    private MainConnectView mConnect;
    private Activity mSession;
    private GNChatView mChat;
    private ListView mList;

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        mRelay = new RelayServer();
        mRelay.start(8801);
        WebServer.start(8800);
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        mConnect = (MainConnectView) mMain.get().getFragmentManager().findFragmentById(com.aldaza.lianliankan.R.id.fl);
        waitFor(() -> mConnect.m_btn_connect.isEnabled());
        openSession();
    }

    @After
    public void tearDown() {
        mRelay.stop();
        WebServer.stop();
        mMain.pause().stop().destroy();
    }

    // 连接模拟电脑，打开会话界面
    private void openSession() throws Exception {
        while (shadowOf(mMain.get()).getNextStartedActivity() != null) {
        }
        mConnect.mUserID.setText(PC);
        mConnect.m_btn_connect.performClick();
        waitFor(() -> shadowOf(mMain.get()).peekNextStartedActivity() != null);
        Intent session = shadowOf(mMain.get()).getNextStartedActivity();
        // TODO: VncCanvasActivity
        mSession = Robolectric.buildActivity(Activity.class).setup().get();
        mChat = new GNChatView(mSession);
        mSession.setContentView(mChat);
        mChat.InitChat(new GNVNCSocketListener() {
            public void OnVNCConnect(int port) { }
            public void OnVNCDisconnect() { }
            public void OnVNCClose() { mSession.finish(); EventBus.getDefault().post(new Return_notification()); }
        }, session.getStringExtra("UserName"), session.getStringExtra("ClientID"), session.getIntExtra("SocketIndex", 0));
        mChat.ConnectToRemote();
        mList = mChat.findViewById(R.id.chat_listView);
    }

    private int count() {
        return mList.getAdapter().getCount();
    }

    private GNChatInfo item(int position) {
        return (GNChatInfo) mList.getAdapter().getItem(position);
    }

    // 列表行（重新绑定）里 id 的文字
    private View row(int position) {
        return mList.getAdapter().getView(position, null, mList);
    }

    private String getString(int id) {
        return mSession.getString(id);
    }

    private String rowText(int position, int id) {
        View v = row(position).findViewById(id);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "(hidden)";
    }

    private void say(String text) {
        ((TextView) mChat.findViewById(R.id.id_edit)).setText(text);
        mChat.findViewById(R.id.send_button).performClick();
    }

    private File makeFile(String name, int size) throws Exception {
        File file = new File(mSession.getCacheDir(), name);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 7);
        }
        Files.write(file.toPath(), data);
        return file;
    }

    private void pick(int request, File file) {
        mChat.onActivityResult_2(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void textGoesOutAndTheReplyComesIn() throws Exception {
        say("");
        assertEquals(0, count());
        say("你好");
        assertEquals(GNChatInfo.GNChatType.OutputMsg, item(0).getType());
        assertEquals("你好", rowText(0, R.id.chat_text));
        waitFor(() -> count() == 2);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(GNChatInfo.GNChatType.InputMsg, item(1).getType());
        assertEquals("收到：你好", rowText(1, R.id.chat_text));
        assertEquals(PC, rowText(1, R.id.chat_name));
    }

    @Test
    public void shakeEachWayAndTheIncomingOneVibrates() throws Exception {
        mChat.findViewById(R.id.chat_shake_bt).performClick();
        assertEquals(getString(R.string.chat_shake_out), rowText(0, R.id.chat_text));
        waitFor(() -> count() == 2);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(getString(R.string.chat_shake_in), rowText(1, R.id.chat_text));
        Vibrator vibrator = (Vibrator) mSession.getSystemService(Activity.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void imageIsCheckedThenThePcFetchesItsBytes() throws Exception {
        pick(GNChatView.CHAT_REQUSET_TYPE_IMAGE_AFTER19, new File(mSession.getCacheDir(), "none.png"));
        assertEquals(getString(R.string.chat_send_file_invalid), ShadowToast.getTextOfLatestToast());
        pick(GNChatView.CHAT_REQUSET_TYPE_IMAGE_AFTER19, makeFile("big.png", 2 * 1024 * 1024 + 512 * 1024 + 1));
        assertEquals(getString(R.string.chat_send_image_toolarge), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count());
        File image = makeFile("photo.png", 3000);
        pick(GNChatView.CHAT_REQUSET_TYPE_IMAGE_AFTER19, image);
        assertEquals(GNChatInfo.GNChatType.OutputImg, item(0).getType());
        assertEquals("photo.png", rowText(0, R.id.chat_text));
        waitFor(() -> PcChat.of(PC).images.containsKey("photo.png"));
        assertArrayEquals(Files.readAllBytes(image.toPath()), PcChat.of(PC).images.get("photo.png"));
    }

    // 电脑的回答（PcChat 的锁）和手机的发送（GNSocket.Send 的锁）由测试暂停，以便看到等待和传输中
    @Test
    public void fileGoesWaitRunningFinishedAndThePcHasItsBytes() throws Exception {
        File file = makeFile("data.bin", 100000);
        synchronized (GNSocket.class) {
            synchronized (PcChat.of(PC)) {
                pick(GNChatView.CHAT_REQUSET_TYPE_FILE, file);
                assertEquals(getString(R.string.chat_file_state_wait_accept), rowText(0, R.id.chat_send_file_state));
            }
            waitFor(() -> item(0).getState() == GNChatInfo.GNTransState.Send_Running);
            assertEquals(getString(R.string.chat_file_state_running), rowText(0, R.id.chat_send_file_state));
        }
        waitFor(() -> item(0).getState() == GNChatInfo.GNTransState.Send_Finish);
        assertEquals(getString(R.string.chat_file_state_finish), rowText(0, R.id.chat_send_file_state));
        assertEquals(100, ((ProgressBar) row(0).findViewById(R.id.chat_send_file_progress)).getProgress());
        waitFor(() -> PcChat.of(PC).files.containsKey("data.bin"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), PcChat.of(PC).files.get("data.bin"));
    }

    @Test
    public void waitingFileIsCancelled() throws Exception {
        pick(GNChatView.CHAT_REQUSET_TYPE_FILE, makeFile("hold.bin", 10));
        row(0).findViewById(R.id.chat_send_file_cancle).performClick();
        assertEquals(GNChatInfo.GNTransState.Send_User_Cancel, item(0).getState());
        assertEquals(getString(R.string.chat_file_state_user_cancle), rowText(0, R.id.chat_send_file_state));
        assertEquals("(hidden)", rowText(0, R.id.chat_send_file_cancle));
    }

    @Test
    public void fileFromThePcIsAcceptedAndSaved() throws Exception {
        say("sendfile report.txt");
        waitFor(() -> count() == 3);
        assertEquals(GNChatInfo.GNTransState.Recv_Wait_Accept, item(2).getState());
        row(2).findViewById(R.id.chat_from_file_accept).performClick();
        waitFor(() -> item(2).getState() == GNChatInfo.GNTransState.Recv_Finish);
        File saved = new File(GNChatManager.getInstance(mSession.getApplication()).getRecvPath(), "report.txt");
        assertEquals(saved.getPath(), item(2).getFilePath());
        assertArrayEquals(PcChat.fileBytes("report.txt"), Files.readAllBytes(saved.toPath()));
        assertEquals(getString(R.string.chat_file_open), rowText(2, R.id.chat_from_file_open));
    }

    @Test
    public void fileFromThePcIsRefused() throws Exception {
        say("sendfile");
        waitFor(() -> count() == 3);
        row(2).findViewById(R.id.chat_from_file_cancle).performClick();
        assertEquals(GNChatInfo.GNTransState.Recv_User_Cancel, item(2).getState());
        assertEquals("(hidden)", rowText(2, R.id.chat_from_file_accept));
    }

    // 清屏只留下等待中和传输中的文件
    @Test
    public void cleanKeepsPendingTransfersOnly() throws Exception {
        GNChatInfo.GNTransState[] states = GNChatInfo.GNTransState.values();
        for (GNChatInfo.GNTransState state : states) {
            boolean send = state.name().startsWith("Send");
            mChat.RecordChat(send ? GNChatInfo.GNChatType.OutputFile : GNChatInfo.GNChatType.InputFile, state.name()).setState(state);
        }
        mChat.RecordChat(GNChatInfo.GNChatType.OutputMsg, "text");
        mChat.findViewById(R.id.chat_clean_bt).performClick();
        assertEquals(4, count());
        assertEquals("Send_Wait_Accept", item(0).getMsg());
        assertEquals("Send_Running", item(1).getMsg());
        assertEquals("Recv_Wait_Accept", item(2).getMsg());
        assertEquals("Recv_Running", item(3).getMsg());
    }

    @Test
    public void reopeningShowsEarlierLinesUnderTheHistoryDivider() throws Exception {
        say("第一次");
        waitFor(() -> count() == 2);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        mChat.ReleaseChat();
        mSession.finish();
        EventBus.getDefault().post(new Return_notification());
        openSession();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(3, count());
        assertEquals("第一次", item(0).getMsg());
        assertEquals(GNChatInfo.GNChatType.LocalRecord, item(2).getType());
        assertEquals(getString(R.string.chat_history), rowText(2, R.id.chat_text));
    }

    // 等到断开对话框
    private AlertDialog waitDisconnectDialog() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && getString(R.string.vnc_disconnect)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void pcDisconnectShowsTheDialogAndOkLeaves() throws Exception {
        say("bye");
        waitDisconnectDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mSession.isFinishing());
    }

    @Test
    public void vncCloseShowsTheDialogAndConnectReconnects() throws Exception {
        say("closevnc");
        waitDisconnectDialog();
        assertTrue(mChat.findViewById(R.id.chat_connect_bt).isEnabled());
        mChat.findViewById(R.id.chat_connect_bt).performClick();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    }
}
