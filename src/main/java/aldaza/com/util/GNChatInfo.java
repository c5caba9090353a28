/*
 * Holds one chat list entry. Type, time and message are fixed at construction, while the file
 * fields are set afterwards through setters. Transfer state and transferred length are volatile,
 * so a value written on one thread is seen by another thread reading it.
 */
package aldaza.com.util;

/**
 * 一条聊天记录：文字、抖动、图片、文件，或历史记录分隔行(LocalRecord)。
 * 文件记录另有文件ID、路径、长度、已传字节和传输状态。
 */
public class GNChatInfo {
    /**
     * GNChatInfoAdapter uses each constant's ordinal as a list view type, so adding or reordering
     * constants changes the view-type numbers.
     */
    public enum GNChatType { LocalRecord, InputMsg, OutputMsg, InputShake, OutputShake, InputImg, OutputImg, InputFile, OutputFile }

    public enum GNTransState { Send_Wait_Accept, Send_Running, Send_Finish, Send_User_Cancel, Send_Remote_Cancel,
        Recv_Wait_Accept, Recv_Running, Recv_Finish, Recv_User_Cancel, Recv_Remote_Cancel }

    private GNChatType mType;
    private String mTime;
    private String mMsg;
    // 以下为文件传输用（图片只用路径）
    private volatile GNTransState mState;
    private String mFileID;
    private String mFilePath;
    private long mFileSize;
    /**
     * Stays 0 until setTransLen is called.
     */
    private volatile long mTransLen;

    public GNChatInfo(GNChatType type, String time, String msg) {
        mType = type;
        mTime = time;
        mMsg = msg;
    }

    public GNChatType getType() { return mType; }
    public String getTime() { return mTime; }
    public String getMsg() { return mMsg; }
    /**
     * Null until setState is called, as for any record whose state was never set.
     */
    public GNTransState getState() { return mState; }
    public void setState(GNTransState state) { mState = state; }
    public String getFileID() { return mFileID; }
    public void setFileID(String id) { mFileID = id; }
    public String getFilePath() { return mFilePath; }
    public void setFilePath(String path) { mFilePath = path; }
    public long getFileSize() { return mFileSize; }
    public void setFileSize(long size) { mFileSize = size; }
    public long getTransLen() { return mTransLen; }
    public void setTransLen(long len) { mTransLen = len; }
}
