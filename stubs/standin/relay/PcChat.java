// Stand-in for the chat side of a remote PC's program (模拟电脑上聊天一方的替身).
package standin.relay;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 替身（stand-in）：模拟电脑上聊天的一方，代替电脑上真正的被控端程序的聊天和文件传输。
 * SimulatedPC 把连接协议以外的消息交给 onMessage。它：
 * - chat_message 文字：回一句由它得出的话（"收到：" + 原文）；
 *   文字以 sendfile 开头时另外提供一个文件（sendfile 后面的词为文件名，默认 pc_file.txt），
 *   文字为 bye 时发 disconnect，为 closevnc 时发 vnc_socket_close；
 * - chat_message 图片(image0)：用 ask_chat_image 要图片，reply_chat_image 的字节存入 images；
 * - chat_shake：回一个 chat_shake；
 * - send_file?：文件名以 refuse 开头时 cancel_file，以 hold 开头时不回答（一直等待），其它 accept_file，
 *   file_data 按 offset 收下，file_end 后存入 files；
 * - 自己提供的文件被 accept_file 后分段发送 file_data，再发 file_end；cancel_file 时作罢。
 * 收到的图片和文件按电脑ID保存在 of(电脑ID) 里，供测试查看。
 */
public class PcChat {
    // 把消息发回手机：header 为 "header:命令\0键:值\0..."，data 为二进制部分（可为 null）
    public interface Sender {
        void send(String phoneId, int index, String header, byte[] data);
    }

    private static final Map<String, PcChat> sChats = new ConcurrentHashMap<String, PcChat>();
    private static int sNextID = 1;

    // 收到的图片和文件，按名称
    public final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    // 正在接收的文件（按 file_id：名称和内容）、自己提供的文件（按 file_id）
    private final Map<String, String> mRecvNames = new HashMap<String, String>();
    private final Map<String, byte[]> mRecvData = new HashMap<String, byte[]>();
    private final Map<String, byte[]> mOffers = new HashMap<String, byte[]>();

    public static PcChat of(String pcId) {
        PcChat chat = sChats.get(pcId);
        if (chat == null) {
            sChats.putIfAbsent(pcId, new PcChat());
            chat = sChats.get(pcId);
        }
        return chat;
    }

    public synchronized void onMessage(Sender out, String phoneId, int index, String command, Map<String, String> values, byte[] data) {
        String id = values.get("file_id");
        if (command.equals("chat_message")) {
            String text = values.get("text");
            if (values.containsKey("image0")) {
                out.send(phoneId, index, "header:ask_chat_image\0image:" + values.get("image0") + "\0image_pos:"
                        + values.get("image_pos0") + "\0image_type:" + values.get("image_type0") + "\0", null);
            }
            if (text == null) {
                return;
            }
            out.send(phoneId, index, "header:chat_message\0time:" + oleNow() + "\0text:收到：" + text + "\0", null);
            if (text.startsWith("sendfile")) {
                String name = text.substring(8).trim();
                offer(out, phoneId, index, name.isEmpty() ? "pc_file.txt" : name);
            } else if (text.equals("bye")) {
                out.send(phoneId, index, "header:disconnect\0", null);
            } else if (text.equals("closevnc")) {
                out.send(phoneId, index, "header:vnc_socket_close\0", null);
            }
        } else if (command.equals("reply_chat_image")) {
            images.put(values.get("image"), data);
        } else if (command.equals("chat_shake")) {
            out.send(phoneId, index, "header:chat_shake\0", null);
        } else if (command.equals("send_file?")) {
            String name = values.get("file_name");
            if (name.startsWith("refuse")) {
                out.send(phoneId, index, "header:cancel_file\0file_id:" + id + "\0", null);
            } else if (!name.startsWith("hold")) {
                mRecvNames.put(id, name);
                mRecvData.put(id, new byte[Integer.parseInt(values.get("file_size"))]);
                out.send(phoneId, index, "header:accept_file\0file_id:" + id + "\0", null);
            }
        } else if (command.equals("file_data") && mRecvData.containsKey(id)) {
            System.arraycopy(data, 0, mRecvData.get(id), Integer.parseInt(values.get("offset")), data.length);
        } else if (command.equals("file_end") && mRecvData.containsKey(id)) {
            files.put(mRecvNames.remove(id), mRecvData.remove(id));
        } else if (command.equals("cancel_file")) {
            mRecvNames.remove(id);
            mRecvData.remove(id);
            mOffers.remove(id);
        } else if (command.equals("accept_file") && mOffers.containsKey(id)) {
            byte[] file = mOffers.remove(id);
            for (int offset = 0; offset < file.length; offset += 16 * 1024) {
                byte[] part = new byte[Math.min(16 * 1024, file.length - offset)];
                System.arraycopy(file, offset, part, 0, part.length);
                out.send(phoneId, index, "header:file_data\0file_id:" + id + "\0offset:" + offset + "\0", part);
            }
            out.send(phoneId, index, "header:file_end\0file_id:" + id + "\0", null);
        }
    }

    // 提供一个文件
    private void offer(Sender out, String phoneId, int index, String name) {
        byte[] file = fileBytes(name);
        String id = "pc" + (sNextID++);
        mOffers.put(id, file);
        out.send(phoneId, index, "header:send_file?\0file_id:" + id + "\0file_name:" + name + "\0file_size:"
                + file.length + "\0", null);
    }

    // 提供的文件内容：按文件名生成的若干行文字（UTF-8，约 60 KB）
    public static byte[] fileBytes(String name) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; text.length() < 40000; i++) {
            text.append("模拟电脑的文件 ").append(name).append(" 第 ").append(i).append(" 行\n");
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    // 当前时间的 Windows OLE 日期（1899-12-30 起的天数，本地时间）
    private static String oleNow() {
        long now = System.currentTimeMillis();
        return Double.toString((now + java.util.TimeZone.getDefault().getOffset(now)) / 86400000.0 + 25569.0);
    }
}
