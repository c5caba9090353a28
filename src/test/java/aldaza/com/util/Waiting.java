/*
 * A single static polling helper shared by the client, crash, order and VNC tests.
 */
package aldaza.com.util;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** 测试共用的等待 */
public class Waiting {
    /**
     * 等条件成立，其间主线程的时钟每次前进 10 ms、跑到期的消息(网站、中转和画面的回调在那里执行)。
     * 忙碌的双核机器上一个测试类的第一个沙箱就要十几秒，所以最多等 20 秒；等不到时测试失败，并说出所等之事。
     */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("gave up after 20 s waiting for: " + what);
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // Idling runs the posted callbacks, and the real sleep gives server and socket threads
            // wall time to answer.
            Thread.sleep(10);
        }
    }
}
