/*
 * Built by NetWorkStateReceiver; isNetwork is true only for the connected state.
 */
package aldaza.com.util;

/**
 * 网络状态变化的EventBus事件
 */
public class NetWorkInfo {
    public boolean isNetwork;
}
