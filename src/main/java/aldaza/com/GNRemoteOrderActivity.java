package aldaza.com;

import android.app.Activity;

// SKELETON: to be written
public class GNRemoteOrderActivity extends Activity {
}
