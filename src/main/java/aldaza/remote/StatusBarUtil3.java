package aldaza.remote;

import aldaza.com.util.StatusBarUtil;

/**
 * 与aldaza.com.util.StatusBarUtil相同
 */
public class StatusBarUtil3 extends StatusBarUtil {
}
