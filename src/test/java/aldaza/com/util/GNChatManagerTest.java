package aldaza.com.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// 聊天消息的分派：文字、抖动成为记录；其它命令交给聊天窗口；窗口关闭时记录照样保存
@RunWith(RobolectricTestRunner.class)
public class GNChatManagerTest {
    @Test
    public void messagesBecomeRecordsOrGoToTheWindow() {
        GNChatManager manager = GNChatManager.getInstance(RuntimeEnvironment.getApplication());
        final List<String> seen = new ArrayList<String>();
        manager.addChatListener("100000008", new GNChatManager.GNChatListener() {
            public boolean OnRecvData(String id, int index, String command, HashMap<String, String> values, byte[] data) {
                seen.add(command);
                return true;
            }

            public void OnRemoteConnected(String id, int index) {
            }

            public boolean OnRecvChat(GNChatInfo chat) {
                seen.add(chat.getType() + ":" + chat.getMsg());
                return true;
            }
        });
        HashMap<String, String> text = new HashMap<String, String>();
        text.put("time", "45000.5");
        text.put("text", "你好");
        HashMap<String, String> image = new HashMap<String, String>();
        image.put("image0", "a.png");
        assertTrue(manager.OnRecvData("100000008", 1, "chat_message", text, null));
        assertTrue(manager.OnRecvData("100000008", 1, "chat_shake", new HashMap<String, String>(), null));
        assertTrue(manager.OnRecvData("100000008", 1, "chat_message", image, null));
        assertTrue(manager.OnRecvData("100000008", 1, "file_end", new HashMap<String, String>(), null));
        assertEquals("[InputMsg:你好, InputShake:, chat_message, file_end]", seen.toString());

        manager.removeChatListener("100000008");
        assertTrue(manager.OnRecvData("100000008", 1, "chat_message", text, null));
        assertFalse(manager.OnRecvData("100000008", 1, "file_end", new HashMap<String, String>(), null));
        assertEquals(3, manager.getChatRecords("100000008").size());
        assertEquals(4, seen.size());
    }
}
