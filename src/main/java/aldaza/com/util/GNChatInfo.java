package aldaza.com.util;

// SKELETON: replaced by the chat work (issue 6)
public class GNChatInfo {
    public enum GNChatType { LocalRecord, InputMsg, OutputMsg, InputShake, OutputShake, InputImg, OutputImg, InputFile, OutputFile }

    public enum GNTransState { Send_Wait_Accept, Send_Running, Send_Finish, Send_User_Cancel, Send_Remote_Cancel,
        Recv_Wait_Accept, Recv_Running, Recv_Finish, Recv_User_Cancel, Recv_Remote_Cancel }

    public GNChatInfo(GNChatType type, String time, String msg) {
    }

    public GNChatType getType() { return null; }
    public GNTransState getState() { return null; }
    public String getMsg() { return null; }
    public String getFilePath() { return null; }
    public void setFilePath(String path) { }
    public long getFileSize() { return 0; }
    public long getTransLen() { return 0; }
}
