/*
 * Turns every broadcast it receives into a NetWorkInfo on the default EventBus, whatever the
 * intent's action.
 */
package aldaza.com.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

/**
 * 网络变化时发出NetWorkInfo事件
 */
public class NetWorkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetWorkInfo info = new NetWorkInfo();
        // Any state other than GNNetwork_Connected gives false, so subscribers see only connected
        // or not.
        info.isNetwork = GNNetworkChangeReceiver.getNetState(context)
                == GNNetworkChangeReceiver.GNNetworkListener.GNNetwork_Connected;
        EventBus.getDefault().post(info);
    }
}
