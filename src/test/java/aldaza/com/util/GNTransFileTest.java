package aldaza.com.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import aldaza.com.GNChatView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

// 文件传输的状态和字节数（不经网络：命令直接交给 GNTransFile）
@RunWith(RobolectricTestRunner.class)
public class GNTransFileTest {
    private Activity mActivity;
    private GNTransFile mTrans;
    private File mDir;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        GNChatView view = new GNChatView(mActivity);
        view.InitChat(null, "engineer", "100000009", 1);
        mDir = new File(mActivity.getCacheDir(), "recv");
        mTrans = new GNTransFile(view, new Handler(Looper.getMainLooper()), mDir.getPath());
    }

    private GNChatInfo recv(String command, String id, String... more) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("file_id", id);
        for (int i = 0; i < more.length; i += 2) {
            values.put(more[i], more[i + 1]);
        }
        byte[] data = command.equals("file_data") ? more[more.length - 1].getBytes() : null;
        mTrans.OnRecvData("100000009", 1, command, values, data);
        return last();
    }

    private GNChatInfo last() {
        ArrayList<GNChatInfo> records = GNChatManager.getInstance(mActivity.getApplication()).getChatRecords("100000009");
        return records.get(records.size() - 1);
    }

    @Test
    public void receiveWaitRunningFinishWithByteCounts() throws Exception {
        GNChatInfo info = recv("send_file?", "pc1", "file_name", "a.txt", "file_size", "5");
        assertEquals(GNChatInfo.GNTransState.Recv_Wait_Accept, info.getState());
        recv("file_data", "pc1", "offset", "0", "data", "xx");
        assertEquals(0, info.getTransLen());

        mTrans.OnAcceptTrans(info);
        assertEquals(GNChatInfo.GNTransState.Recv_Running, info.getState());
        assertEquals(new File(mDir, "a.txt").getPath(), info.getFilePath());
        recv("file_data", "pc1", "offset", "2", "data", "cde");
        assertEquals(3, info.getTransLen());
        recv("file_data", "pc1", "offset", "0", "data", "ab");
        assertEquals(5, info.getTransLen());
        recv("file_end", "pc1");
        assertEquals(GNChatInfo.GNTransState.Recv_Finish, info.getState());
        assertArrayEquals("abcde".getBytes(), Files.readAllBytes(new File(mDir, "a.txt").toPath()));
    }

    @Test
    public void sendRunsToFinishAndCancelsStopIt() throws Exception {
        File file = new File(mActivity.getCacheDir(), "big.bin");
        Files.write(file.toPath(), new byte[GNTransFile.FILE_DATA_BLOCK * 2 + 7]);
        mTrans.sendNewFile(file.getPath());
        GNChatInfo info = last();
        assertEquals(GNChatInfo.GNTransState.Send_Wait_Accept, info.getState());
        assertEquals(file.length(), info.getFileSize());
        recv("accept_file", info.getFileID());
        for (int i = 0; i < 250 && info.getState() != GNChatInfo.GNTransState.Send_Finish; i++) {
            Thread.sleep(20);
        }
        assertEquals(GNChatInfo.GNTransState.Send_Finish, info.getState());
        assertEquals(file.length(), info.getTransLen());

        // 对方取消等待中的文件；之后用户取消不再改变状态
        mTrans.sendNewFile(file.getPath());
        GNChatInfo second = recv("cancel_file", String.valueOf(Integer.parseInt(info.getFileID()) + 1));
        assertEquals(GNChatInfo.GNTransState.Send_Remote_Cancel, second.getState());
        mTrans.OnCancelTrans(second);
        assertEquals(GNChatInfo.GNTransState.Send_Remote_Cancel, second.getState());

        // 用户拒绝对方的文件后，接收不再有效
        GNChatInfo offer = recv("send_file?", "pc2", "file_name", "b.txt", "file_size", "3");
        mTrans.OnCancelTrans(offer);
        mTrans.OnAcceptTrans(offer);
        assertEquals(GNChatInfo.GNTransState.Recv_User_Cancel, offer.getState());
        assertFalse(mTrans.OnRecvData("100000009", 1, "ask_chat_image", new HashMap<String, String>(), null));
    }
}
