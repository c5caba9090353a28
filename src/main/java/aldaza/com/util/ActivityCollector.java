/*
 * Keeps a process-wide static list of activities registered by callers so they can be closed
 * together; add allows duplicates, and remove drops only the first matching entry.
 */
package aldaza.com.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面的集合，退出时统一关闭
 */
public class ActivityCollector {
    public static List<Activity> activitiesmain = new ArrayList<Activity>();

    public static void addActivitymain(Activity activity) {
        activitiesmain.add(activity);
    }

    public static void removeActivitymain(Activity activity) {
        activitiesmain.remove(activity);
    }
}
