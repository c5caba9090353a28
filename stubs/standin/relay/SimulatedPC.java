// Stand-in for a remote PC behind the relay (模拟的远程电脑的替身).
package standin.relay;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 替身（stand-in）：中转替身上模拟的一台远程电脑（种子文件 pcs.txt 的一行），代替电脑上真正的被控端程序。
 * 回答 MainConnectView 的连接协议：connect -> connected；chat? -> 按模式 accept_chat / connect_pwd? /
 * refuse_chat / no_connect_pwd（password 模式而没有设密码）；reply_connect_pwd -> right_connect_pwd /
 * wrong_connect_pwd；free_service? -> accept_free_service；disconnect 关闭通道。silent 模式打开通道后什么都不回。
 * 字节流通道交给 serveStream，其它消息交给 onChatMessage。
 */
public class SimulatedPC extends RelayServer.Peer {
    public final String name;
    public final String password;
    public final String mode;
    // 最近打开的消息（聊天）通道
    public volatile String chatPeer;
    public volatile int chatIndex;

    private final RelayServer mRelay;
    // 字节流通道的输入端，键为 "手机ID/端口"
    private final Map<String, PipedOutputStream> mStreams = new ConcurrentHashMap<String, PipedOutputStream>();
    private int mSessionCount;
    private String mSessionId;

    SimulatedPC(RelayServer relay, String id, String name, String password, String mode) {
        super(id);
        mRelay = relay;
        this.name = name;
        this.password = password;
        this.mode = mode;
    }

    @Override
    void deliver(RelayServer.Frame frame) {
        String key = frame.peer + "/" + frame.index;
        if (frame.type == 'C') {
            chatPeer = frame.peer;
            chatIndex = frame.index;
        } else if (frame.type == 'S') {
            openStream(frame.peer, frame.index);
        } else if (frame.type == 'R' && mStreams.containsKey(key)) {
            try {
                mStreams.get(key).write(frame.data);
                mStreams.get(key).flush();
            } catch (IOException e) {
                // 服务端已结束
            }
        } else if (frame.type == 'X') {
            closeFeed(key);
        } else if (frame.type == 'M') {
            String command = "";
            Map<String, String> values = new HashMap<String, String>();
            for (String field : new String(frame.text, StandardCharsets.UTF_8).split("\0")) {
                int pos = field.indexOf(':');
                if (pos > 0 && field.startsWith("header:")) {
                    command = field.substring(pos + 1);
                } else if (pos > 0) {
                    values.put(field.substring(0, pos), field.substring(pos + 1));
                }
            }
            if (!mode.equals("silent")) {
                onMessage(frame.peer, frame.index, command, values, frame.data);
            }
        }
    }

    @Override
    void gone(String phoneId) {
        for (String key : mStreams.keySet()) {
            if (key.startsWith(phoneId + "/")) {
                closeFeed(key);
            }
        }
    }

    // 连接协议
    private void onMessage(String phoneId, int index, String command, Map<String, String> values, byte[] data) {
        if (command.equals("connect")) {
            send(phoneId, index, "header:connected\0", null);
        } else if (command.equals("chat?")) {
            if (mode.equals("accept")) {
                send(phoneId, index, "header:accept_chat\0", null);
            } else if (mode.equals("refuse")) {
                send(phoneId, index, "header:refuse_chat\0", null);
            } else if (password.isEmpty()) {
                send(phoneId, index, "header:no_connect_pwd\0", null);
            } else {
                // 要求连接密码：列出本次会话
                mSessionId = id + "-" + (++mSessionCount);
                send(phoneId, index, "header:connect_pwd?\0session_id0:" + mSessionId
                        + "\0session_user_name0:" + values.get("login_name")
                        + "\0session_state0:\0notified_session_count:1\0", null);
            }
        } else if (command.equals("reply_connect_pwd")) {
            boolean right = mSessionId != null && mSessionId.equals(values.get("session_id"))
                    && password.equals(new String(data, StandardCharsets.UTF_8));
            send(phoneId, index, right ? "header:right_connect_pwd\0" : "header:wrong_connect_pwd\0", null);
        } else if (command.equals("free_service?")) {
            send(phoneId, index, "header:accept_free_service\0", null);
        } else if (command.equals("disconnect")) {
            mRelay.route(id, new RelayServer.Frame('X', phoneId, index, null, null));
        } else {
            onChatMessage(phoneId, index, command, values, data);
        }
    }

    /**
     * 连接协议以外的消息（聊天、震动、图片、文件）交给聊天替身 PcChat。
     */
    void onChatMessage(String phoneId, int index, String command, Map<String, String> values, byte[] data) {
        PcChat.of(id).onMessage(this::send, phoneId, index, command, values, data);
    }

    /**
     * 字节流通道打开后，在自己的线程里调用；in 是手机发来的字节，out 写回手机，返回即关闭通道。
     * port = (VNC序号 << 8) + 聊天序号。在上面做这台电脑屏幕的 RFB 服务端（RfbServer），直到通道关闭。
     */
    void serveStream(String phoneId, int port, InputStream in, OutputStream out) throws IOException {
        new RfbServer(id).serve(in, out);
    }

    // 向手机的消息通道发消息：header 为 "header:命令\0键:值\0..."，data 为二进制部分（可为 null）
    public void send(String phoneId, int index, String header, byte[] data) {
        mRelay.route(id, new RelayServer.Frame('M', phoneId, index, header.getBytes(StandardCharsets.UTF_8), data));
    }

    // 在最近打开的聊天通道上发消息
    public void sendToPhone(String header, byte[] data) {
        send(chatPeer, chatIndex, header, data);
    }

    private void openStream(final String phoneId, final int port) {
        final String key = phoneId + "/" + port;
        final PipedInputStream in = new PipedInputStream(1 << 16);
        final PipedOutputStream feed;
        try {
            closeFeed(key);
            feed = new PipedOutputStream(in);
        } catch (IOException e) {
            return;
        }
        mStreams.put(key, feed);
        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                byte[] part = new byte[len];
                System.arraycopy(b, off, part, 0, len);
                mRelay.route(id, new RelayServer.Frame('R', phoneId, port, null, part));
            }
        };
        Thread server = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    serveStream(phoneId, port, in, out);
                } catch (IOException e) {
                    // 通道断开
                }
                mStreams.remove(key, feed);
                mRelay.route(id, new RelayServer.Frame('X', phoneId, port, null, null));
            }
        }, "pc-stream");
        server.setDaemon(true);
        server.start();
    }

    private void closeFeed(String key) {
        PipedOutputStream feed = mStreams.remove(key);
        if (feed != null) {
            try {
                feed.close();
            } catch (IOException e) {
            }
        }
    }
}
