package aldaza.com.util;

/**
 * 远程界面结束时发出的EventBus事件，MainConnectView收到后关闭web会话
 */
public class Return_notification {
}
