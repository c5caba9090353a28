// Stand-in for the relay server (中转服务器的替身) and the remote PCs behind it; see the comment below.
package standin.relay;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 替身（stand-in）：代替真正的中转服务器（res/values/config.xml 的 stun_server:stun_port，这里是
 * localhost:8801）和它后面的远程电脑。只供本机运行和测试；远程电脑由 SimulatedPC 模拟，读自种子文件 pcs.txt。
 * 启动：java standin.relay.RelayServer [端口，默认 8801] [种子文件，默认 stubs/standin/relay/pcs.txt]
 *
 * 线路格式（GNSocket 与本服务器之间，一个 TCP 连接上的帧，整数为大端）：
 *   帧 = 类型(1 字节) 对方ID(DataOutput.writeUTF) 序号(int32) 文本长度(int32) 文本(UTF-8) 数据长度(int32) 数据
 *   L 登录：客户端发 对方ID=自己的设备ID、文本=用户ID；服务器回 序号=结果(0 成功，1 失败)、文本=说明，失败后断开。
 *   C / S 打开消息通道 / 字节流通道（序号 = 通道号 / 端口）；对方在线时服务器回发起方 A（已打开），否则回 X。
 *   M 消息：文本 = "header:命令\0键:值\0..."，数据 = 二进制部分（连接密码、文件数据）。
 *   R 字节流通道上的原始数据（VNC）。X 关闭通道。
 * 服务器把客户端发来的帧的对方ID从目标换成来源，转给目标（已登录的客户端或模拟电脑）。
 */
public class RelayServer {
    public static final String SEED = "stubs/standin/relay/pcs.txt";

    private ServerSocket mServer;
    // 在线的一端：已登录的客户端和模拟电脑，按ID
    private final Map<String, Peer> mPeers = new ConcurrentHashMap<String, Peer>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8801;
        new RelayServer().start(port, args.length > 1 ? args[1] : SEED);
        System.out.println("中转替身已启动，端口 " + port);
    }

    public void start(int port) throws IOException {
        start(port, SEED);
    }

    // 读种子文件（每行 ID;名称;密码;模式，# 开头为注释），开始监听
    public void start(int port, String seed) throws IOException {
        for (String line : Files.readAllLines(Paths.get(seed), StandardCharsets.UTF_8)) {
            String[] f = line.split(";", -1);
            if (f.length >= 4 && !line.startsWith("#")) {
                mPeers.put(f[0], new SimulatedPC(this, f[0], f[1], f[2], f[3].trim()));
            }
        }
        mServer = new ServerSocket(port);
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        new Client(mServer.accept()).start();
                    }
                } catch (IOException e) {
                    // 已停止
                }
            }
        }, "relay-accept");
        accept.setDaemon(true);
        accept.start();
    }

    // 停止：不再接受连接，断开所有客户端（客户端收到 ServerQuit）
    public void stop() {
        try {
            if (mServer != null) {
                mServer.close();
            }
        } catch (IOException e) {
        }
        for (Peer peer : mPeers.values()) {
            if (peer instanceof Client) {
                ((Client) peer).close();
            }
        }
    }

    // 按ID取模拟电脑（测试和其它替身用）
    public SimulatedPC pc(String id) {
        Peer peer = mPeers.get(id);
        return peer instanceof SimulatedPC ? (SimulatedPC) peer : null;
    }

    // 把 from 发出的帧转给 frame.peer；打开通道时先回发起方 A 或 X
    void route(String from, Frame frame) {
        Peer target = mPeers.get(frame.peer);
        Peer source = mPeers.get(from);
        boolean open = frame.type == 'C' || frame.type == 'S';
        if (open && source != null) {
            source.deliver(new Frame(target == null ? 'X' : 'A', frame.peer, frame.index, null, null));
        }
        if (frame.type == 'M') {
            String header = new String(frame.text, StandardCharsets.UTF_8);
            System.out.println("中转: " + from + " -> " + frame.peer + "/" + frame.index + " " + header.replace('\0', ' '));
        }
        if (target != null) {
            frame.peer = from;
            target.deliver(frame);
        }
    }

    // 中转的一端
    abstract static class Peer {
        final String id;

        Peer(String id) {
            this.id = id;
        }

        // 收到一帧（frame.peer 为来源ID）
        abstract void deliver(Frame frame);

        // 某个客户端掉线
        void gone(String id) {
        }
    }

    static class Frame {
        int type;
        String peer;
        int index;
        byte[] text;
        byte[] data;

        Frame(int type, String peer, int index, byte[] text, byte[] data) {
            this.type = type;
            this.peer = peer;
            this.index = index;
            this.text = text == null ? new byte[0] : text;
            this.data = data == null ? new byte[0] : data;
        }

        static Frame read(DataInputStream in) throws IOException {
            int type = in.readUnsignedByte();
            String peer = in.readUTF();
            int index = in.readInt();
            byte[] text = new byte[in.readInt()];
            in.readFully(text);
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return new Frame(type, peer, index, text, data);
        }

        void write(DataOutputStream out) throws IOException {
            out.writeByte(type);
            out.writeUTF(peer);
            out.writeInt(index);
            out.writeInt(text.length);
            out.write(text);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }
    }

    // 一个 TCP 客户端（手机上的 GNSocket）：先登录，再把每帧交给 route
    class Client extends Peer {
        private final Socket mSocket;
        private DataOutputStream mOut;

        Client(Socket socket) {
            super("");
            mSocket = socket;
        }

        void start() {
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve();
                }
            }, "relay-client");
            reader.setDaemon(true);
            reader.start();
        }

        private void serve() {
            String id = "";
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
                mOut = new DataOutputStream(new BufferedOutputStream(mSocket.getOutputStream()));
                Frame login = Frame.read(in);
                id = login.peer;
                if (login.type != 'L' || id.isEmpty() || mPeers.get(id) instanceof SimulatedPC) {
                    deliver(new Frame('L', id, 1, "ID无效".getBytes(StandardCharsets.UTF_8), null));
                    return;
                }
                // 同一ID再次登录时，旧连接断开
                Peer old = mPeers.put(id, this);
                if (old instanceof Client) {
                    ((Client) old).close();
                }
                System.out.println("中转: 登录 " + id);
                deliver(new Frame('L', id, 0, "OK".getBytes(StandardCharsets.UTF_8), null));
                while (true) {
                    route(id, Frame.read(in));
                }
            } catch (IOException e) {
                // 断开
            } finally {
                close();
                if (!id.isEmpty() && mPeers.remove(id, this)) {
                    System.out.println("中转: 下线 " + id);
                    for (Peer peer : mPeers.values()) {
                        peer.gone(id);
                    }
                }
            }
        }

        @Override
        synchronized void deliver(Frame frame) {
            try {
                frame.write(mOut);
            } catch (IOException e) {
                // 对方已断开
            }
        }

        void close() {
            try {
                mSocket.close();
            } catch (IOException e) {
            }
        }
    }
}
