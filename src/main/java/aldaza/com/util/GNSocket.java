package aldaza.com.util;

import java.util.HashMap;

// SKELETON: replaced by the relay work (issue 4)
public class GNSocket {
    public interface GNStunStateListener {
        void OnStateChanged(int type, int state, int remark);

        void OnLogin_new(int state, int result_s, String sInfo);
    }

    public interface GNTcpDataListener {
        void OnRemoteConnected(String clientId, int socketIndex);

        boolean OnRecvData(String clientId, int socketIndex, String command, HashMap<String, String> values, byte[] data);
    }

    public void InitSocket(String userId, String uniqueId, String path) { }
    public static void UnInitSocket() { }
    public static void OnCloseSocket() { }
    public void release() { }
    public static void setStateObserver(GNStunStateListener l) { }
    public static void addTcpDataObserver(GNTcpDataListener l) { }
    public static void removeTcpDataObserver(GNTcpDataListener l) { }
    public static void connectedClient(String id, int index) { }
    public static void connectedRemote(String id, int port) { }
    public static void SendMsgByStun(String id, int index, String msg, int len) { }
    public static void SendConnectMsgByStun(String id, int index, String header, int hlen, String pwd, int plen) { }
    public static void SendFileDataByStun(String id, int index, String header, int hlen, byte[] data, int dlen) { }
    public static int WriteByStun(String host, int port, byte[] data, int off, int len) { return -1; }
    public static int ReadByStun(String host, int port) { return -1; }
    public static int ReadByStun(String host, int port, byte[] buf, int off, int len) { return -1; }
    public static int ValidByStun(String host, int port) { return -1; }
    public static void CloseSocket(String host, int port) { }
}
