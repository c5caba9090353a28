/*
 * Holds one public integer type for a native notification.
 */
package aldaza.com;

/** 原生通知 */
public class NativeNotificationFlutter {
    public int type;
}
