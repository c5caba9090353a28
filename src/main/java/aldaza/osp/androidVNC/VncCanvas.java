package aldaza.osp.androidVNC;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;

// SKELETON: replaced by the VNC work (issue 5)
public class VncCanvas extends View {
    public RfbClient rfb;

    public VncCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class RfbClient {
        public void writeKeyEvent(int keysym, int metaState, boolean down) throws IOException { }
    }
}
