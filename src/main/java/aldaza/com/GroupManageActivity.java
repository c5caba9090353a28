package aldaza.com;

import android.app.Activity;

// SKELETON: to be written
public class GroupManageActivity extends Activity {
}
