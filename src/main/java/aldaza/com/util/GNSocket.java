/*
 * Runs one TCP connection to a relay server and multiplexes logical channels over it, each keyed
 * by peer ID and index. InitSocket starts a reader thread that connects, sends the login frame and
 * then decodes frames until the link drops, routing login results to the single state listener,
 * message frames to the data observers, and raw bytes into per-channel queues that ReadByStun
 * blocks on. Outgoing frames are queued on one sender thread, and Close tears down socket, sender
 * and channels together under the class lock.
 */
package aldaza.com.util;

import aldaza.com.GNApplication;
import aldaza.osp.android.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 中转服务器（stun_server:stun_port）的客户端，纯 Java TCP 实现：以设备ID登录，向对方ID打开消息通道
 * （connectedClient）和字节流通道（connectedRemote，VNC 用），按 ID + 序号收发。
 * 帧格式见 stubs/standin/relay/RelayServer.java 开头。回调都来自 GNSocket 自己的读线程，
 * 监听者自己转到各自的 Handler。
 */
public class GNSocket {
    /**
     * Passed as the type argument of every OnStateChanged call made here.
     */
    public static final int GNSOCKET_STATE = 16712194;
    // 状态备注，与 MainActivity 的状态表一致
    public static final int STATE_LOGINING = 1;
    public static final int STATE_LOGINED = 2;
    public static final int STATE_LOGINFAIL = 3;
    public static final int STATE_SERVERQUIT = 4;
    public static final int STATE_DISCONNECTED = 9;

    public interface GNStunStateListener {
        void OnStateChanged(int type, int state, int remark);
        void OnLogin_new(int state, int result_s, String sInfo);
    }

    public interface GNTcpDataListener {
        void OnRemoteConnected(String clientId, int socketIndex);
        boolean OnRecvData(String clientId, int socketIndex, String command, HashMap<String, String> values, byte[] data);
    }

    private static volatile GNStunStateListener sStateObserver;
    /**
     * Copy-on-write so the reader thread can iterate while other threads add or remove observers.
     */
    private static final List<GNTcpDataListener> sDataObservers = new CopyOnWriteArrayList<GNTcpDataListener>();
    // 通道表，键为 "对方ID/序号"
    private static final Map<String, Channel> sChannels = new ConcurrentHashMap<String, Channel>();
    // 当前连接；null 表示没有连接
    private static Socket sSocket;
    private static DataOutputStream sOut;
    // 当前连接登录用的ID，是否已登录
    private static String sLoginId;
    /**
     * Set from the login reply on the reader thread and cleared by Close.
     */
    private static boolean sLogined;
    // 单一发送线程：保证帧的顺序，也不在 UI 线程上写网络
    private static ExecutorService sSender;

    /**
     * 连接中转服务器并以 uniqueId 登录（先断开旧连接）。结果经状态监听者报告：
     * 1 Logining，然后 2 Logined 或 3 LoginFail。已用同一ID连着时不重连（否则新旧两个连接以同一ID登录，
     * 中转会把先到的踢掉），已登录的再报告一次 Logined。path 是本地日志目录，这里不用。
     */
    public static synchronized void InitSocket(final String userId, final String uniqueId, String path) {
        if (sSocket != null && uniqueId.equals(sLoginId)) {
            if (sLogined) {
                Notify(STATE_LOGINED);
            }
            return;
        }
        // Remark 0 drops the old link and its channels without reporting DISCONNECTED.
        Close(null, 0);
        final Socket socket = new Socket();
        // Set before the reader starts so Run can tell whether this socket has since been replaced
        // or closed.
        sSocket = socket;
        sLoginId = uniqueId;
        // Each connection gets a new sender, since Close shuts the previous one down.
        sSender = Executors.newSingleThreadExecutor();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                Run(socket, userId, uniqueId);
            }
        }, "GNSocket");
        reader.setDaemon(true);
        reader.start();
    }

    // 主动断开中转连接，报告 9 DISCONNECTED
    public static void UnInitSocket() {
        Close(null, STATE_DISCONNECTED);
    }

    // 关闭所有通道（连接保留）
    public static void OnCloseSocket() {
        for (String key : sChannels.keySet()) {
            // Splitting at the last '/' keeps IDs containing '/' intact: "a/b/3" gives peer "a/b"
            // and index 3.
            int pos = key.lastIndexOf('/');
            CloseSocket(key.substring(0, pos), Integer.parseInt(key.substring(pos + 1)));
        }
    }

    // 释放本对象：断开连接，去掉所有监听者
    public void release() {
        UnInitSocket();
        sDataObservers.clear();
        sStateObserver = null;
    }

    public static void setStateObserver(GNStunStateListener listener) {
        sStateObserver = listener;
    }

    public static void addTcpDataObserver(GNTcpDataListener listener) {
        if (!sDataObservers.contains(listener)) {
            sDataObservers.add(listener);
        }
    }

    public static void removeTcpDataObserver(GNTcpDataListener listener) {
        sDataObservers.remove(listener);
    }

    // 打开到 id 的消息通道；打开成功时各数据监听者收到 OnRemoteConnected
    public static int connectedClient(String id, int index) {
        return Open('C', id, index);
    }

    // 打开到 id 的字节流通道（VNC），port = (VNC序号 << 8) + 聊天序号
    public static int connectedRemote(String id, int port) {
        return Open('S', id, port);
    }

    // 发送消息：msg 的前 len 个字符
    public static int SendMsgByStun(String id, int index, String msg, int len) {
        // substring counts characters, so the UTF-8 byte length sent may be larger than len.
        return Send('M', id, index, Utf8(msg.substring(0, len)), new byte[0]);
    }

    // 发送带密码的消息：密码作为二进制部分
    public static int SendConnectMsgByStun(String id, int index, String header, int hlen, String pwd, int plen) {
        return Send('M', id, index, Utf8(header.substring(0, hlen)), Utf8(pwd.substring(0, plen)));
    }

    // 发送带文件数据的消息：data 的前 dlen 个字节作为二进制部分
    public static int SendFileDataByStun(String id, int index, String header, int hlen, byte[] data, int dlen) {
        // Copies so the caller may reuse its buffer right away, since the frame is written later
        // on the sender thread.
        byte[] part = new byte[dlen];
        System.arraycopy(data, 0, part, 0, dlen);
        return Send('M', id, index, Utf8(header.substring(0, hlen)), part);
    }

    // 向字节流通道写原始数据（VNC 的 RFB 客户端用）；未连接或通道已关时返回 -1
    public static int WriteByStun(String host, int port, byte[] data, int off, int len) {
        if (!sChannels.containsKey(Key(host, port))) {
            return -1;
        }
        byte[] part = new byte[len];
        System.arraycopy(data, off, part, 0, len);
        // Returns len once the frame is queued, not once it is written.
        return Send('R', host, port, new byte[0], part) < 0 ? -1 : len;
    }

    // 读一个字节，没有数据时阻塞；通道关闭后返回 -1
    public static int ReadByStun(String host, int port) {
        byte[] one = new byte[1];
        // Masks the byte to 0..255 so a data byte of 0xff is not confused with -1.
        return ReadByStun(host, port, one, 0, 1) < 0 ? -1 : (one[0] & 0xff);
    }

    // 读最多 len 个字节，没有数据时阻塞；通道关闭后返回 -1
    public static int ReadByStun(String host, int port, byte[] buff, int off, int len) {
        Channel channel = sChannels.get(Key(host, port));
        return channel == null ? -1 : channel.Read(buff, off, len);
    }

    // 可读的字节数；通道关闭且读完后返回 -1
    public static int ValidByStun(String host, int port) {
        Channel channel = sChannels.get(Key(host, port));
        return channel == null ? -1 : channel.Available();
    }

    public static void CloseSocket(String host, int port) {
        Channel channel = sChannels.remove(Key(host, port));
        if (channel != null) {
            channel.Close();
        }
        Send('X', host, port, new byte[0], new byte[0]);
    }

    /**
     * 解析消息头 "header:命令\0键:值\0..."：每段在第一个 ':' 处分开，header 段给出命令。
     * 按顺序询问数据监听者，直到有一个返回 true。
     */
    static boolean Deliver(String clientId, int index, String header, byte[] data) {
        String command = "";
        HashMap<String, String> values = new HashMap<String, String>();
        // Trace: "header:chat_message\0text:a:b" gives command chat_message and values {text =
        // a:b}, since only the first ':' splits; fields without ':' are skipped.
        for (String field : header.split("\0")) {
            int pos = field.indexOf(':');
            if (pos < 0) {
                continue;
            }
            if (field.startsWith("header:")) {
                command = field.substring(pos + 1);
            } else {
                values.put(field.substring(0, pos), field.substring(pos + 1));
            }
        }
        for (GNTcpDataListener listener : sDataObservers) {
            if (listener.OnRecvData(clientId, index, command, values, data)) {
                return true;
            }
        }
        return false;
    }

    private static int Open(int type, String id, int index) {
        // Reopening a key closes its old channel so readers blocked on it return -1 instead of
        // waiting forever.
        Channel old = sChannels.put(Key(id, index), new Channel(type == 'S'));
        if (old != null) {
            old.Close();
        }
        // With no connection this returns -1, but the channel entry stays.
        return Send(type, id, index, new byte[0], new byte[0]);
    }

    // 读线程：连接、登录，然后逐帧分发，直到连接断开
    private static void Run(Socket socket, String userId, String uniqueId) {
        Notify(STATE_LOGINING);
        DataInputStream in;
        try {
            String host = GNApplication.m_context.getString(R.string.stun_server);
            int port = Integer.parseInt(GNApplication.m_context.getString(R.string.stun_port));
            // Waits up to ten seconds; failure here, like any I/O error before login, reports
            // LOGINFAIL.
            socket.connect(new InetSocketAddress(host, port), 10000);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            // The lock orders this check against Close: if the socket was replaced or closed while
            // connecting, Close has already queued its shutdown, so nothing is sent.
            synchronized (GNSocket.class) {
                if (sSocket != socket) {
                    // 已被断开，socket 由 Close 关闭
                    return;
                }
                sOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                // Login is the first frame queued; its peer field carries the device ID and its
                // text the user ID.
                Send('L', uniqueId, 0, Utf8(userId), new byte[0]);
            }
        } catch (IOException e) {
            Close(socket, STATE_LOGINFAIL);
            return;
        }
        try {
            while (true) {
                // Each frame is a type byte, the peer ID in DataOutput's modified UTF-8 with a
                // 2-byte length, an int index, then an int length and the text bytes, then an int
                // length and the data bytes; Send writes the same layout.
                int type = in.readUnsignedByte();
                String peer = in.readUTF();
                int index = in.readInt();
                byte[] text = new byte[in.readInt()];
                in.readFully(text);
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (!Dispatch(type, peer, index, new String(text, StandardCharsets.UTF_8), data)) {
                    // 登录被拒绝：断开，不再报告 ServerQuit
                    Close(socket, 0);
                    return;
                }
            }
        } catch (IOException e) {
            // 连接断开
        }
        // Reached on any read error, including the socket closed by Close; Close ignores a socket
        // that is no longer current, so a deliberate disconnect does not also report SERVERQUIT.
        Close(socket, STATE_SERVERQUIT);
    }

    // 分发一帧；登录被拒绝时返回 false
    private static boolean Dispatch(int type, String peer, int index, String text, byte[] data) {
        // Looked up once; only the A, R and X branches use it.
        Channel channel = sChannels.get(Key(peer, index));
        if (type == 'L') {
            // 登录应答：index 为结果码，0 表示成功，text 为服务器的说明
            int remark = index == 0 ? STATE_LOGINED : STATE_LOGINFAIL;
            // Trace: reply index 0 marks the login and reports 2; any other index, such as 5,
            // reports 3 and returns false so Run closes without a further report.
            sLogined = index == 0;
            Notify(remark);
            GNStunStateListener listener = sStateObserver;
            if (listener != null) {
                listener.OnLogin_new(remark, index, text);
            }
            return index == 0;
        } else if (type == 'A' && channel != null && !channel.mStream) {
            for (GNTcpDataListener listener : sDataObservers) {
                listener.OnRemoteConnected(peer, index);
            }
        } else if (type == 'C' || type == 'S') {
            // 对方打开的通道
            sChannels.put(Key(peer, index), new Channel(type == 'S'));
        } else if (type == 'M') {
            Deliver(peer, index, text, data);
        } else if (type == 'R' && channel != null) {
            channel.Put(data);
        } else if (type == 'X' && channel != null) {
            sChannels.remove(Key(peer, index));
            channel.Close();
        }
        return true;
    }

    /**
     * Reads sOut under the class lock, so a frame is never queued for a connection Close has
     * already dropped; the write itself runs later on the sender thread. The result counts text
     * and data bytes, not the frame header.
     */
    private static synchronized int Send(final int type, final String peer, final int index, final byte[] text, final byte[] data) {
        final DataOutputStream out = sOut;
        if (out == null) {
            return -1;
        }
        sSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    out.writeByte(type);
                    out.writeUTF(peer);
                    out.writeInt(index);
                    out.writeInt(text.length);
                    out.write(text);
                    out.writeInt(data.length);
                    out.write(data);
                    out.flush();
                } catch (IOException e) {
                    // 断线由读线程发现
                }
            }
        });
        return text.length + data.length;
    }

    /**
     * 断开连接 socket（null 为当前连接）：排队的帧发完后关闭 socket，所有通道关闭（读返回 -1），
     * 报告 remark（0 不报告）。socket 已不是当前连接时（已主动断开）什么都不做。
     */
    private static synchronized void Close(Socket socket, int remark) {
        final Socket current = sSocket;
        if (current == null || (socket != null && socket != current)) {
            return;
        }
        sSocket = null;
        sOut = null;
        sLogined = false;
        // The socket close is queued behind pending frames, so they are sent first; shutdown then
        // lets the sender finish that work and exit.
        sSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    current.close();
                } catch (IOException e) {
                }
            }
        });
        sSender.shutdown();
        // Readers already blocked on these channels wake up, drain any buffered bytes, then get
        // -1.
        for (Channel channel : sChannels.values()) {
            channel.Close();
        }
        sChannels.clear();
        if (remark > 0) {
            Notify(remark);
        }
    }

    private static void Notify(int remark) {
        GNStunStateListener listener = sStateObserver;
        if (listener != null) {
            listener.OnStateChanged(GNSOCKET_STATE, remark, remark);
        }
    }

    private static String Key(String id, int index) {
        return id + "/" + index;
    }

    private static byte[] Utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    // 一个通道收到的数据，按块排队，读时阻塞
    private static class Channel {
        /**
         * True for byte-stream channels; message channels instead trigger OnRemoteConnected when
         * the peer accepts.
         */
        final boolean mStream;
        private final ArrayDeque<byte[]> mChunks = new ArrayDeque<byte[]>();
        /**
         * Offset into the head chunk; mAvailable counts unread bytes across all chunks.
         */
        private int mPos;
        private int mAvailable;
        private boolean mClosed;

        Channel(boolean stream) {
            mStream = stream;
        }

        synchronized void Put(byte[] data) {
            mChunks.add(data);
            mAvailable += data.length;
            notifyAll();
        }

        synchronized void Close() {
            mClosed = true;
            notifyAll();
        }

        synchronized int Available() {
            return (mAvailable == 0 && mClosed) ? -1 : mAvailable;
        }

        synchronized int Read(byte[] buff, int off, int len) {
            try {
                // A zero len returns 0 without waiting.
                while (mAvailable == 0 && !mClosed && len > 0) {
                    wait();
                }
            } catch (InterruptedException e) {
                return -1;
            }
            // Closed and drained gives -1; data left after close is still returned.
            if (mAvailable == 0 && len > 0) {
                return -1;
            }
            int done = 0;
            // Trace: chunks of 3 and 5 bytes with len 4 copy 3, drop the first chunk, copy 1 from
            // the second and leave mPos at 1 with 4 bytes still available.
            while (done < len && mAvailable > 0) {
                byte[] chunk = mChunks.peek();
                int n = Math.min(len - done, chunk.length - mPos);
                System.arraycopy(chunk, mPos, buff, off + done, n);
                done += n;
                mPos += n;
                mAvailable -= n;
                if (mPos == chunk.length) {
                    mChunks.poll();
                    mPos = 0;
                }
            }
            return done;
        }
    }
}
