/*
 * Receives chat traffic from the relay socket as one of its data observers, keeps each remote
 * computer's chat history in memory keyed by client ID, and hands each item to the window
 * registered for that ID. InitChatManager must run before anything can arrive, since it is the
 * call that registers with GNSocket; ReleaseInstance unregisters and drops the singleton together
 * with its history. Chat messages and shakes are recorded and claimed here even when no window is
 * open, while every other command goes straight to that ID's window, if one exists.
 */
package aldaza.com.util;

import android.app.Application;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 聊天管理：全局一个，作为 GNSocket 的数据监听者接收各远程电脑的聊天消息，
 * 按电脑ID保存聊天记录（程序运行期间），并转给正在打开的聊天窗口(GNChatListener)。
 */
public class GNChatManager implements GNSocket.GNTcpDataListener {
    /**
     * Implemented by an open chat window; OnRecvData returning true claims a non-chat command so
     * GNSocket stops offering it to later observers.
     */
    public interface GNChatListener {
        boolean OnRecvData(String clientId, int socketIndex, String command, HashMap<String, String> values, byte[] data);

        void OnRemoteConnected(String clientId, int socketIndex);

        boolean OnRecvChat(GNChatInfo chat);
    }

    private static GNChatManager mInstance;
    private String mRecvPath;
    // 聊天记录和聊天窗口，按电脑ID
    private final HashMap<String, ArrayList<GNChatInfo>> mRecords = new HashMap<String, ArrayList<GNChatInfo>>();
    private final HashMap<String, GNChatListener> mListeners = new HashMap<String, GNChatListener>();

    /**
     * getExternalFilesDir creates the RecvFile directory when needed; the trailing slash lets
     * callers append a file name directly.
     */
    private GNChatManager(Application app) {
        //接收文件目录：应用外部文件目录下的 RecvFile
        mRecvPath = app.getExternalFilesDir("RecvFile").getPath() + "/";
    }

    public static synchronized GNChatManager getInstance(Application app) {
        if (mInstance == null) {
            mInstance = new GNChatManager(app);
        }
        return mInstance;
    }

    public void InitChatManager(String userName) {
        GNSocket.addTcpDataObserver(this);
    }

    public void ReleaseInstance() {
        GNSocket.removeTcpDataObserver(this);
        synchronized (GNChatManager.class) {
            mInstance = null;
        }
    }

    public String getRecvPath() {
        return mRecvPath;
    }

    /**
     * Returns the stored list itself, not a copy, or null when nothing has been recorded for that
     * ID yet.
     */
    public synchronized ArrayList<GNChatInfo> getChatRecords(String clientID) {
        return mRecords.get(clientID);
    }

    public synchronized void addChatRecord(String clientID, GNChatInfo info) {
        ArrayList<GNChatInfo> list = mRecords.get(clientID);
        if (list == null) {
            list = new ArrayList<GNChatInfo>();
            mRecords.put(clientID, list);
        }
        list.add(info);
    }

    public synchronized void addChatListener(String clientID, GNChatListener listener) {
        mListeners.put(clientID, listener);
    }

    public synchronized void removeChatListener(String clientID) {
        mListeners.remove(clientID);
    }

    private synchronized GNChatListener getListener(String clientID) {
        return mListeners.get(clientID);
    }

    @Override
    public void OnRemoteConnected(String clientId, int socketIndex) {
        GNChatListener listener = getListener(clientId);
        if (listener != null) {
            listener.OnRemoteConnected(clientId, socketIndex);
        }
    }

    @Override
    public boolean OnRecvData(String clientId, int socketIndex, String command, HashMap<String, String> values, byte[] data) {
        GNChatInfo.GNChatType type = null;
        String text = "";
        // Trace: chat_message with text "hi" gives InputMsg with text "hi"; chat_shake gives
        // InputShake with empty text; chat_message without a text value falls through to the
        // forwarding branch below.
        if (command.equals("chat_message") && values.get("text") != null) {
            type = GNChatInfo.GNChatType.InputMsg;
            text = values.get("text");
        } else if (command.equals("chat_shake")) {
            type = GNChatInfo.GNChatType.InputShake;
        }
        GNChatListener listener = getListener(clientId);
        if (type == null) {
            //其它命令交给聊天窗口
            return listener != null && listener.OnRecvData(clientId, socketIndex, command, values, data);
        }
        String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        GNChatInfo info = new GNChatInfo(type, time, text);
        addChatRecord(clientId, info);
        if (listener != null) {
            listener.OnRecvChat(info);
        }
        // Chat items are always claimed, so later observers never see them.
        return true;
    }
}
