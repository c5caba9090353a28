/*
 * Calls GNSocket.Deliver directly, with no socket, to see how a received header string becomes a
 * command plus a value map, and which registered GNTcpDataListener receives it. The observer list
 * is static, so each test removes the listeners it added in a finally block. mAsked records every
 * OnRecvData call in the order the listeners were asked.
 */
package aldaza.com.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

// 收到的消息的解析和数据监听者的询问顺序
public class GNSocketTest {
    private final List<String> mAsked = new ArrayList<String>();

    /**
     * Builds a listener that logs its name, the client, socket index, command, values and data
     * text, then returns take to say whether it consumed the message.
     */
    private GNSocket.GNTcpDataListener listener(final String name, final boolean take) {
        return new GNSocket.GNTcpDataListener() {
            @Override
            public void OnRemoteConnected(String clientId, int socketIndex) {
            }

            @Override
            public boolean OnRecvData(String clientId, int socketIndex, String command, HashMap<String, String> values, byte[] data) {
                mAsked.add(name + " " + clientId + "/" + socketIndex + " " + command + " " + values + " " + new String(data));
                return take;
            }
        };
    }

    // 每段在第一个 ':' 处分开，header 段是命令，没有 ':' 的段不算；二进制部分原样交出
    @Test
    public void headerSplitsIntoCommandAndValues() {
        GNSocket.GNTcpDataListener a = listener("a", true);
        GNSocket.addTcpDataObserver(a);
        try {
            // Segments split on NUL: session_id keeps ":x" because only the first ':' splits, bad
            // is dropped, and password gets an empty value.
            assertTrue(GNSocket.Deliver("100000002", 7, "header:reply_connect_pwd\0session_id:100000002-1:x\0bad\0password:", "1234".getBytes()));
            // The value map prints in HashMap order; the binary part arrives as the text 1234.
            assertEquals("a 100000002/7 reply_connect_pwd {password=, session_id=100000002-1:x} 1234", mAsked.get(0));
        } finally {
            GNSocket.removeTcpDataObserver(a);
        }
    }

    // 按加入的先后询问，直到有一个返回 true；重复加入的只问一次
    @Test
    public void observersAreAskedInOrderUntilOneTakesIt() {
        GNSocket.GNTcpDataListener a = listener("a", false);
        GNSocket.GNTcpDataListener b = listener("b", true);
        GNSocket.GNTcpDataListener c = listener("c", true);
        GNSocket.addTcpDataObserver(a);
        GNSocket.addTcpDataObserver(b);
        GNSocket.addTcpDataObserver(a);
        GNSocket.addTcpDataObserver(c);
        try {
            // Deliver returns true because one listener took the message.
            assertTrue(GNSocket.Deliver("100000001", 3, "header:chat_shake", new byte[0]));
            // c is never asked because b took the message, and adding a a second time did not make
            // it asked twice.
            assertEquals(2, mAsked.size());
            assertTrue(mAsked.get(0).startsWith("a ") && mAsked.get(1).startsWith("b "));
        } finally {
            GNSocket.removeTcpDataObserver(a);
            GNSocket.removeTcpDataObserver(b);
            GNSocket.removeTcpDataObserver(c);
        }
    }
}
