/*
 * Builds a chat view for peer 100000009 on socket 1 and a GNTransFile that writes into a recv
 * folder in the cache. Transfer commands reach it through OnRecvData, and user actions through
 * OnAcceptTrans and OnCancelTrans. After each step the recv helper reads back the newest chat
 * record from GNChatManager, and the test checks the transfer state and byte count on that record.
 * Receiving, sending and refusing run in sequence on the same view and record list.
 */
package aldaza.com.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import aldaza.com.GNChatView;
import aldaza.com.util.GNChatInfo.GNTransState;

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

// 文件传输的状态和字节数（命令直接交给 GNTransFile，不经网络）
@RunWith(RobolectricTestRunner.class)
public class GNTransFileTest {
    private Activity mActivity;
    private GNTransFile mTrans;

    /**
     * Puts file_id and the key/value pairs from more into the map, and returns the last chat
     * record of 100000009. For file_data the payload is more[3], the value of the second pair, so
     * callers pass offset first and data second.
     */
    private GNChatInfo recv(String command, String id, String... more) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("file_id", id);
        for (int i = 0; i < more.length; i += 2) {
            values.put(more[i], more[i + 1]);
        }
        byte[] data = command.equals("file_data") ? more[3].getBytes() : null;
        mTrans.OnRecvData("100000009", 1, command, values, data);
        ArrayList<GNChatInfo> records = GNChatManager.getInstance(mActivity.getApplication()).getChatRecords("100000009");
        return records.get(records.size() - 1);
    }

    @Test
    public void statesAndByteCounts() throws Exception {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        GNChatView view = new GNChatView(mActivity);
        // The peer ID and socket index match those recv uses, so the records land in this chat.
        view.InitChat(null, "engineer", "100000009", 1);
        File dir = new File(mActivity.getCacheDir(), "recv");
        mTrans = new GNTransFile(view, new Handler(Looper.getMainLooper()), dir.getPath());

        // 接收：接受前的数据不算；按 offset 写入，累计字节数
        GNChatInfo info = recv("send_file?", "pc1", "file_name", "a.txt", "file_size", "5");
        assertEquals(GNTransState.Recv_Wait_Accept, info.getState());
        // Data sent before acceptance is ignored and adds nothing to the count.
        recv("file_data", "pc1", "offset", "0", "data", "xx");
        mTrans.OnAcceptTrans(info);
        assertEquals(GNTransState.Recv_Running, info.getState());
        recv("file_data", "pc1", "offset", "2", "data", "cde");
        // Three bytes written at offset 2 give a count of 3.
        assertEquals(3, info.getTransLen());
        // "ab" at offset 0 fills the gap, so 3 + 2 = 5, the announced size; the file then reads
        // abcde, so each chunk is written at its offset, not appended.
        recv("file_data", "pc1", "offset", "0", "data", "ab");
        recv("file_end", "pc1");
        assertEquals(5, info.getTransLen());
        assertEquals(GNTransState.Recv_Finish, info.getState());
        assertArrayEquals("abcde".getBytes(), Files.readAllBytes(new File(dir, "a.txt").toPath()));

        // 对方取消等待中的发送；之后用户取消不再改变状态
        File file = new File(mActivity.getCacheDir(), "b.bin");
        Files.write(file.toPath(), new byte[3]);
        mTrans.sendNewFile(file.getPath());
        // "none" is not a transfer command; the call only fetches the newest record, which
        // sendNewFile just added.
        GNChatInfo sent = recv("none", "");
        assertEquals(GNTransState.Send_Wait_Accept, sent.getState());
        recv("cancel_file", sent.getFileID());
        // A user cancel after the remote one leaves Send_Remote_Cancel.
        mTrans.OnCancelTrans(sent);
        assertEquals(GNTransState.Send_Remote_Cancel, sent.getState());

        // 用户拒绝后，接受不再有效；别的命令不归文件传输
        GNChatInfo offer = recv("send_file?", "pc2", "file_name", "c.txt", "file_size", "3");
        mTrans.OnCancelTrans(offer);
        // Accepting an offer the user already refused has no effect.
        mTrans.OnAcceptTrans(offer);
        assertEquals(GNTransState.Recv_User_Cancel, offer.getState());
        // Commands outside file transfer return false, leaving them for other listeners.
        assertFalse(mTrans.OnRecvData("100000009", 1, "ask_chat_image", new HashMap<String, String>(), null));
    }
}
