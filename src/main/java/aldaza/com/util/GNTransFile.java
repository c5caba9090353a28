package aldaza.com.util;

import android.os.Handler;

import aldaza.com.GNChatView;

import java.util.HashMap;

// SKELETON: replaced by the chat work (issue 6)
public class GNTransFile implements GNTransFileMonitor {
    public GNTransFile(GNChatView view, Handler handler, String recvPath) { }
    public void sendNewFile(String path) { }
    public boolean OnRecvData(String clientId, int socketIndex, String command, HashMap<String, String> values, byte[] data) { return false; }
    @Override public void OnAcceptTrans(GNChatInfo info) { }
    @Override public void OnCancelTrans(GNChatInfo info) { }
}
