package aldaza.com.util;

/**
 * 程序从后台回到前台（超过20秒）时发出的EventBus事件
 */
public class HouTai {
}
