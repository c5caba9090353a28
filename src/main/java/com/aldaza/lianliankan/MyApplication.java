/*
 * Application subclass that starts one Flutter engine at startup, caches it under my_engine_id,
 * and tracks foreground and background changes. When the app returns to the front more than 20
 * seconds after going to the back, it posts a HouTai event. Through its handler, it then posts a
 * network-lost event at 500 ms and a network-available event at 1000 ms. MainActivity's subscriber
 * turns these into a socket teardown followed by a re-init.
 */
package com.aldaza.lianliankan;

import android.os.Handler;
import android.os.Message;

import aldaza.com.GNApplication;
import aldaza.com.util.HouTai;
import aldaza.com.util.NetWorkInfo;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.greenrobot.eventbus.EventBus;

public class MyApplication extends GNApplication {

    private FlutterEngine flutterEngine;
    /**
     * Set on each move to the background and 0 until then, so an onFront before any onBack sees
     * the full current epoch milliseconds and passes the 20 s check.
     */
    private long startTime;
    // what == 1 posts "network lost", anything else posts "network available"
    Handler handler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what==1){
                NetWorkInfo networkInfo=new NetWorkInfo();
                networkInfo.isNetwork=false;
                EventBus.getDefault().post(networkInfo);
            }else{
                NetWorkInfo networkInfo=new NetWorkInfo();
                networkInfo.isNetwork=true;
                EventBus.getDefault().post(networkInfo);
            }
            // Returning false lets Handler's own handleMessage run after this callback.
            return false;
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        //初始化FlutterEngine并存入缓存
        flutterEngine = new FlutterEngine(this);
        flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        // Activities can look up this already-running engine by the id my_engine_id.
        FlutterEngineCache.getInstance().put("my_engine_id", flutterEngine);

            new AppFrontBackHelper().register(this, new AppFrontBackHelper.OnAppStatusListener() {
                @Override
                public void onFront() {
                    // 在界面可见时刷新数据
                    if (comTime()>20000){
                        // Example: back at t = 0 and front at t = 25 s gives 25000 > 20000, so the
                        // events fire; front at t = 15 s posts nothing.
                        HouTai houTai=new HouTai();
                        EventBus.getDefault().post(houTai);

                        // Lost, then available 500 ms later, so MainActivity first uninitialises
                        // the socket and sets its flag, then re-inits.
                        handler.sendEmptyMessageDelayed(1,500);
                        handler.sendEmptyMessageDelayed(2,1000);
                    }

                }

                @Override
                public void onBack() {
                    startTime=System.currentTimeMillis();
                }
            });

    }

    private long comTime(){
       return System.currentTimeMillis()-startTime;
    }
}
