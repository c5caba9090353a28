/*
 * Turns connectivity broadcasts into Connected or Disconnected states and notifies registered
 * listeners only when the state differs from the last one seen. Listeners live in a static list,
 * so registrations span all receiver instances, and mLastState is shared the same way.
 */
package aldaza.com.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GNNetworkChangeReceiver extends BroadcastReceiver{

    final private static String NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    private static List<GNNetworkListener> mListeners = new ArrayList<GNNetworkListener>(3);
    /**
     * Starts as Disconnected, so a first broadcast while connected reports old 9 and new 8 to the
     * listeners.
     */
    private static int mLastState = GNNetworkListener.GNNetwork_Disconnected;

    public interface GNNetworkListener {

        public final static int GNNetwork_TYPE = 0xFF0101;
        public final static int GNNetwork_Connected = 8;
        public final static int GNNetwork_Disconnected = 9;

        /**
         * When network changed (Network-type change or Network state change)
         * @param network 0xFF0101 usually
         * @param oldState is the old state(such as GNNetwork_Connected or GNNetwork_Disconnected)
         * @param newState is the new state
         */
        public void OnStateChanged(int network, int oldState, int newState);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //如果相等的话就说明网络状态发生了变化
        if(intent.getAction().equals(NET_CHANGE_ACTION)){
            int iState = getNetState(context);
            if (mLastState != iState) {
                Log.e("****", "onReceive:last="+mLastState+";now="+iState);
                for (GNNetworkListener listener : mListeners) {
                    listener.OnStateChanged(GNNetworkListener.GNNetwork_TYPE, mLastState, iState);
                }
                // Updated after the listeners run, so every listener receives the same old state.
                mLastState = iState;
            }
        }
    }

    synchronized public static void addListener(GNNetworkListener newListener) {
        mListeners.add(newListener);
    }

    synchronized public static void removeListener(GNNetworkListener listener) {
        mListeners.remove(listener);
    }

    synchronized public static int getNetState(Context context) {
        //获得手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkinfo = connectivity.getActiveNetworkInfo();
        // Having no active network counts as disconnected.
        NetworkInfo.State netState = networkinfo != null ? networkinfo.getState() : NetworkInfo.State.DISCONNECTED;
        // Only CONNECTED maps to Connected; CONNECTING and every other state count as
        // disconnected.
        if (netState.compareTo(NetworkInfo.State.CONNECTED) == 0) {
            return GNNetworkListener.GNNetwork_Connected;
        }

        return GNNetworkListener.GNNetwork_Disconnected;
    }
}
