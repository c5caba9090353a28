package aldaza.com.util;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;

// SKELETON: replaced by the chat work (issue 6)
public class GNChatManager {
    public interface GNChatListener {
        boolean OnRecvData(String clientId, int socketIndex, String command, HashMap<String, String> values, byte[] data);

        void OnRemoteConnected(String clientId, int socketIndex);

        boolean OnRecvChat(GNChatInfo chat);
    }

    public static GNChatManager getInstance(Application app) { return new GNChatManager(); }
    public void InitChatManager(String userName) { }
    public void ReleaseInstance() { }
    public String getRecvPath() { return ""; }
    public ArrayList<GNChatInfo> getChatRecords(String clientID) { return null; }
    public void addChatRecord(String clientID, GNChatInfo info) { }
    public void addChatListener(String clientID, GNChatListener listener) { }
    public void removeChatListener(String clientID) { }
}
