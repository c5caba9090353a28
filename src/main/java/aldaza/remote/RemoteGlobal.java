/*
 * Static, process-wide fields for the current remote target and login, readable and writable from
 * anywhere in the process.
 */
package aldaza.remote;

/**
 * 最近远程的全局信息
 */
public class RemoteGlobal {
    public static String loginUserJid = "";
    public static String passworld = "";
    public static String pattern = "0";
    public static String remoteName = "";
    public static String remoteId = "";
    public static String remarks = "";
    public static boolean isclick = false;
}
