/*
 * Callbacks the transfer UI uses to accept or cancel one transfer.
 */
package aldaza.com.util;

/**
 * 文件传输界面的接受、取消操作
 */
public interface GNTransFileMonitor {
    void OnAcceptTrans(GNChatInfo info);

    void OnCancelTrans(GNChatInfo info);
}
