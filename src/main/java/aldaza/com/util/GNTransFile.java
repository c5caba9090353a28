/*
 * Runs the file-transfer side of one chat window over the same message channel as chat text. Each
 * transfer is a GNChatInfo kept in a map by file_id, and its GNTransState moves from a wait-accept
 * state to running and then to finish or cancel. Remote commands arrive through OnRecvData, and
 * the user's choices arrive through OnAcceptTrans and OnCancelTrans. Once the peer accepts an
 * outgoing file, a SendRunnable streams it. Every state change posts a refresh message to the
 * window's Handler.
 */
package aldaza.com.util;

import android.app.Application;
import android.os.Handler;
import android.os.Message;

import aldaza.com.GNChatView;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 聊天窗口的文件收发。命令（双方相同）：
 * send_file?(file_id, file_name, file_size) 提供文件；accept_file / cancel_file(file_id) 接收、取消；
 * file_data(file_id, offset, 二进制数据) 文件内容；file_end(file_id) 发送完毕。
 * file_id 是发送方给的编号。每次状态变化向聊天窗口的 Handler 发 CHAT_MSG_TYPE_REFRESH。
 */
public class GNTransFile implements GNTransFileMonitor {
    // 每段文件数据的长度
    public static final int FILE_DATA_BLOCK = 16 * 1024;
    // 本机发出文件的编号，在各聊天窗口间不重复
    private static final AtomicInteger mNextID = new AtomicInteger(1);

    /**
     * Supplies the client ID and chat index used for every send, and receives new incoming offers.
     */
    private GNChatView mView;
    private Handler mHandler;
    /**
     * Directory where accepted incoming files are written.
     */
    private String mRecvPath;
    // 本窗口的文件传输，按 file_id
    private final HashMap<String, GNChatInfo> mTrans = new HashMap<String, GNChatInfo>();

    public GNTransFile(GNChatView view, Handler handler, String recvPath) {
        mView = view;
        mHandler = handler;
        mRecvPath = recvPath;
    }

    //发送文件：记录并提供给对方
    public void sendNewFile(String path) {
        File file = new File(path);
        GNChatInfo info = mView.RecordChat(GNChatInfo.GNChatType.OutputFile, file.getName());
        info.setFilePath(path);
        info.setFileSize(file.length());
        // The counter is static, so two windows in the same process never hand out the same ID.
        info.setFileID(String.valueOf(mNextID.getAndIncrement()));
        info.setState(GNChatInfo.GNTransState.Send_Wait_Accept);
        // Every access to the map is synchronized on the map itself, because the network path and
        // the UI path both use it.
        synchronized (mTrans) {
            mTrans.put(info.getFileID(), info);
        }
        Send("header:send_file?\0file_id:" + info.getFileID() + "\0file_name:" + info.getMsg()
                + "\0file_size:" + info.getFileSize());
    }

    /**
     * Returns false only for a command that is not a file command, so the caller can handle it
     * elsewhere. An unknown file_id gives a null state, so every branch except send_file? leaves
     * the transfer alone and only posts a refresh.
     */
    public boolean OnRecvData(String clientId, int socketIndex, String command, HashMap<String, String> values, byte[] data) {
        String id = values.get("file_id");
        GNChatInfo info;
        synchronized (mTrans) {
            info = mTrans.get(id);
        }
        GNChatInfo.GNTransState state = info != null ? info.getState() : null;
        if (command.equals("send_file?")) {
            //对方提供文件，等待用户接收；和收到的聊天一样经聊天窗口的线程进入列表
            info = new GNChatInfo(GNChatInfo.GNChatType.InputFile,
                    new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()), values.get("file_name"));
            info.setFileID(id);
            info.setFileSize(Long.parseLong(values.get("file_size")));
            info.setState(GNChatInfo.GNTransState.Recv_Wait_Accept);
            synchronized (mTrans) {
                mTrans.put(id, info);
            }
            GNChatManager.getInstance((Application) mView.getContext().getApplicationContext()).addChatRecord(mView.mClientID, info);
            // The offer reaches the window through OnRecvChat rather than Refresh, so this branch
            // returns straight away.
            return mView.OnRecvChat(info);
        } else if (command.equals("accept_file")) {
            // The state check means a duplicate accept_file cannot start a second sending thread.
            if (state == GNChatInfo.GNTransState.Send_Wait_Accept) {
                info.setState(GNChatInfo.GNTransState.Send_Running);
                new Thread(new SendRunnable(info)).start();
            }
        } else if (command.equals("cancel_file")) {
            if (state == GNChatInfo.GNTransState.Send_Wait_Accept || state == GNChatInfo.GNTransState.Send_Running) {
                info.setState(GNChatInfo.GNTransState.Send_Remote_Cancel);
            } else if (state == GNChatInfo.GNTransState.Recv_Wait_Accept || state == GNChatInfo.GNTransState.Recv_Running) {
                info.setState(GNChatInfo.GNTransState.Recv_Remote_Cancel);
            }
        } else if (command.equals("file_data")) {
            if (state == GNChatInfo.GNTransState.Recv_Running && data != null) {
                try {
                    // The file is reopened for each block and written at the block's own offset,
                    // so the data lands in place whatever order the blocks arrive in.
                    RandomAccessFile file = new RandomAccessFile(info.getFilePath(), "rw");
                    file.seek(Long.parseLong(values.get("offset")));
                    file.write(data);
                    file.close();
                    // The transferred length is the sum of the block sizes received, not the
                    // highest offset.
                    info.setTransLen(info.getTransLen() + data.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("file_end")) {
            if (state == GNChatInfo.GNTransState.Recv_Running) {
                info.setState(GNChatInfo.GNTransState.Recv_Finish);
            }
        } else {
            return false;
        }
        Refresh(info);
        return true;
    }

    //用户接收对方的文件：保存到接收目录
    @Override
    public void OnAcceptTrans(GNChatInfo info) {
        if (info.getState() != GNChatInfo.GNTransState.Recv_Wait_Accept)
            return;
        GNUtilFunction.CreateDirectorys(mRecvPath);
        File file = new File(mRecvPath, info.getMsg());
        // Any older file with the same name is removed first, so a shorter new file leaves no
        // stale tail behind it.
        file.delete();
        info.setFilePath(file.getPath());
        info.setState(GNChatInfo.GNTransState.Recv_Running);
        Send("header:accept_file\0file_id:" + info.getFileID());
        Refresh(info);
    }

    //用户取消：等待中或传输中的文件
    @Override
    public void OnCancelTrans(GNChatInfo info) {
        GNChatInfo.GNTransState state = info.getState();
        if (state == GNChatInfo.GNTransState.Send_Wait_Accept || state == GNChatInfo.GNTransState.Send_Running) {
            info.setState(GNChatInfo.GNTransState.Send_User_Cancel);
        } else if (state == GNChatInfo.GNTransState.Recv_Wait_Accept || state == GNChatInfo.GNTransState.Recv_Running) {
            info.setState(GNChatInfo.GNTransState.Recv_User_Cancel);
        } else {
            return;
        }
        Send("header:cancel_file\0file_id:" + info.getFileID());
        Refresh(info);
    }

    private void Send(String msg) {
        // The length passed is the string's char count.
        GNSocket.SendMsgByStun(mView.mClientID, mView.mChatIndex, msg, msg.length());
    }

    private void Refresh(GNChatInfo info) {
        Message msg = mHandler.obtainMessage(GNChatView.CHAT_MSG_TYPE_REFRESH);
        // The handler receives only the transfer's type, not the transfer itself, and null for an
        // unknown file_id.
        msg.obj = info != null ? info.getType() : null;
        mHandler.sendMessage(msg);
    }

    //发送线程：分段发送文件内容，用户或对方取消时停止
    private class SendRunnable implements Runnable {
        private GNChatInfo mInfo;

        SendRunnable(GNChatInfo info) {
            mInfo = info;
        }

        @Override
        public void run() {
            try {
                FileInputStream in = new FileInputStream(mInfo.getFilePath());
                byte[] buff = new byte[FILE_DATA_BLOCK];
                long offset = 0;
                int len;
                // The state is checked before each block, so a cancel stops the loop after the
                // current block. For example, a 40000-byte file goes out as blocks of 16384, 16384
                // and 7232 bytes at offsets 0, 16384 and 32768.
                while (mInfo.getState() == GNChatInfo.GNTransState.Send_Running && (len = in.read(buff)) > 0) {
                    String header = "header:file_data\0file_id:" + mInfo.getFileID() + "\0offset:" + offset;
                    GNSocket.SendFileDataByStun(mView.mClientID, mView.mChatIndex, header, header.length(), buff, len);
                    offset += len;
                    mInfo.setTransLen(offset);
                    Refresh(mInfo);
                }
                in.close();
                // file_end is sent only when the loop ended at end of file and not because of a
                // cancel.
                if (mInfo.getState() == GNChatInfo.GNTransState.Send_Running) {
                    Send("header:file_end\0file_id:" + mInfo.getFileID());
                    mInfo.setState(GNChatInfo.GNTransState.Send_Finish);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Refresh(mInfo);
        }
    }
}
