package aldaza.com.util;

import java.io.IOException;

/**
 * 通道已关闭
 */
public class GNSocketClosedException extends IOException {
    public GNSocketClosedException(String msg) {
        super(msg);
    }
}
