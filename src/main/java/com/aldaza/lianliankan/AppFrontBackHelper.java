/*
 * Decides whether the app is in the foreground by counting activities that are started but not yet
 * stopped. It hooks into the application's activity lifecycle callbacks and fires the listener
 * only when that count crosses zero. `register` must run before any activity starts, or the count
 * will trail the real number.
 */
package com.aldaza.lianliankan;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 由已启动的界面个数判断程序在前台还是后台
 */
public class AppFrontBackHelper {

    public interface OnAppStatusListener {
        void onFront();

        void onBack();
    }

    private OnAppStatusListener mListener;
    /**
     * Only the onActivityStarted and onActivityStopped callbacks change this count; the other
     * callbacks leave it alone.
     */
    private int mActivityStartCount = 0;

    public void register(Application application, OnAppStatusListener listener) {
        mListener = listener;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                mActivityStartCount++;
                // Only the move from 0 to 1 reports front. When A opens B, B starts before A stops
                // (1→2→1), so no event fires.
                if (mActivityStartCount == 1) {
                    mListener.onFront();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mActivityStartCount--;
                // Only the drop to 0 reports back, once every started activity has stopped.
                if (mActivityStartCount == 0) {
                    mListener.onBack();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
