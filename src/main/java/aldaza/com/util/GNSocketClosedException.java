/*
 * Thrown when the relay channel has been closed.
 */
package aldaza.com.util;

import java.io.IOException;

// 中转通道已关闭时抛出（GNInputStream 读到通道关闭）
public class GNSocketClosedException extends IOException {
    public GNSocketClosedException(String msg) {
        super(msg);
    }
}
