package aldaza.com.util;

/**
 * flutter 调用原生的事件：1 连接，2 取消，3 密码连接，4 登录名
 */
public class FlutterNotificationNative {
    public int type;
    public String id;
    public String password;
    public String realname;
}
