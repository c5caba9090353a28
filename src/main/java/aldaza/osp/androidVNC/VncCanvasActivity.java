package aldaza.osp.androidVNC;

import android.app.Activity;

// SKELETON: replaced by the VNC work (issue 5)
public class VncCanvasActivity extends Activity {
}
