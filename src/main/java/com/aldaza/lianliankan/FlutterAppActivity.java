/*
 * Bridges a Flutter screen and native Android code in both directions. Dart calls on the
 * "flutter_and_native_101" method channel are either handled here (home screen, gesture guide, app
 * version) or turned into FlutterNotificationNative events posted on the default EventBus. In the
 * other direction, NativeNotificationFlutter events arriving on the main thread are mapped by type
 * to fixed strings and sent to Dart through BasicMessageChannelPlugin. An optional intent extra
 * becomes the initial Flutter route. The activity registers with EventBus in onCreate and
 * unregisters in onDestroy.
 */
package com.aldaza.lianliankan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import aldaza.com.Gesture_Instruction;
import aldaza.com.NativeNotificationFlutter;
import aldaza.com.util.FlutterNotificationNative;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * desc   : flutter 和 android 原生调用
 */
public class FlutterAppActivity extends FlutterActivity implements IShowMessage {
  /**
   * 实例化后 flutter 默认路由
   */
  public static final String INIT_PARAMS = "pass";
  /**
   * Channel Dart uses to call native code; it is created in methodChannelFunction.
   */
  private MethodChannel mMethodChannel;

  /**
   * Channel that pushes native strings to Dart; it is assigned in onCreate, before any event can
   * be delivered through onReceiveMessage.
   */
  public BasicMessageChannelPlugin basicMessageChannelPlugin;

  /**
   * Self-reference that the anonymous call handler uses for startActivity and getPackageManager.
   */
  private Activity activity;
  /**
   * 获取上下文，实例化跳转
   *
   * @param context
   * @param initParms
   */
  public static void start(Context context, String initParms) {
    // The extra is read back in onCreate and returned by getInitialRoute, so passing null leaves
    // the default route.
    Intent intent = new Intent(context, FlutterAppActivity.class);
    intent.putExtra(INIT_PARAMS, initParms);
    context.startActivity(intent);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Both channels below need getFlutterEngine(), and the engine is attached during
    // super.onCreate.
    super.onCreate(savedInstanceState);


    //接收消息
    EventBus.getDefault().register(this);
    // 接受传过来的参数
    mInitParam = getIntent().getStringExtra(INIT_PARAMS);
    activity=this;
    //监听 flutter 调用原生
    methodChannelFunction();


    //原生传数据到flutter
    basicMessageChannelPlugin=BasicMessageChannelPlugin.registerWith(getFlutterEngine().getDartExecutor().getBinaryMessenger()
            , this);
  }


  /**
   * flutter 调用原生
   */
  private void methodChannelFunction() {
    //    getFlutterEngine().getDartExecutor().getBinaryMessenger() 这个Messenger用来管理  methodchannel
    mMethodChannel = new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "flutter_and_native_101");

    //methodchannel  监听 flutter 调用
    mMethodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
      @Override
      public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        //          判断 flutter  调用的方法名
        String method = methodCall.method;
        // The Dart side must call this channel with exactly these method names; any other name
        // gets notImplemented. Each handled call is answered, so the Dart future completes.
        if (method.equals("password")) {
          result.success(null);
        } else if (method.equals("back_desktop")) {
          // Starts the launcher's home screen, which sends the app to the background without
          // finishing this activity.
          Intent home = new Intent(Intent.ACTION_MAIN);
          home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          home.addCategory(Intent.CATEGORY_HOME);
          startActivity(home);
          result.success(null);
        } else if (method.equals("toVnc")) {
          // Expects a map argument with key "id".
          Map arguments = (Map) methodCall.arguments;
          String id = (String) arguments.get("id");
          FlutterNotificationNative fln = new FlutterNotificationNative();
          // Type codes posted here: 1 carries an id, 2 carries nothing, 3 a password, 4 a
          // realname; subscribers tell events apart by type.
          fln.type = 1;
          fln.id = id;
          EventBus.getDefault().post(fln);
          result.success(null);
        } else if (method.equals("cancel")) {
          FlutterNotificationNative fln = new FlutterNotificationNative();
          fln.type = 2;
          EventBus.getDefault().post(fln);
          result.success(null);
        } else if (method.equals("password_connection")) {
          Map arguments = (Map) methodCall.arguments;
          String password = (String) arguments.get("password");
          FlutterNotificationNative fln = new FlutterNotificationNative();
          fln.type = 3;
          fln.password = password;
          EventBus.getDefault().post(fln);
          result.success(null);
        } else if (method.equals("gesture_guide")) {
          Intent intent = new Intent(activity, Gesture_Instruction.class);
          activity.startActivity(intent);
          result.success(null);
        } else if (method.equals("longin")) {
          Map arguments = (Map) methodCall.arguments;
          String name = (String) arguments.get("name");
          FlutterNotificationNative fln = new FlutterNotificationNative();
          fln.type = 4;
          fln.realname = name;
          EventBus.getDefault().post(fln);
          result.success(null);
        }else if(method.equals("getVersion")){
          // Replies with the versionName, or null if the package lookup fails.
          result.success(packageName(activity));
        }else {
          result.notImplemented();
        }
      }
    });
  }

  String mInitParam;
  //  有传入参数时作为 flutter 初始路由
  @Override
  public String getInitialRoute() {
    // Null when the activity was started without the extra, for example by a launcher intent.
    if (mInitParam == null) {
      return super.getInitialRoute();
    } else {
      return mInitParam;
    }
  }
  //原生传数据到flutter
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onReceiveMessage(NativeNotificationFlutter message) {
    //判断要去的界面

    if (message.type == 1) {
      // Types 1 to 7 each send one fixed string; any other type sends nothing. Dart's reply goes
      // to onShowMessage, which ignores it.
      basicMessageChannelPlugin.send("refuse", this::onShowMessage);
    } else if (message.type == 2) {
      basicMessageChannelPlugin.send("no_connect_pwd", this::onShowMessage);
    } else if (message.type == 3) {
      basicMessageChannelPlugin.send("can_be_connected", this::onShowMessage);
    } else if (message.type == 4) {
      basicMessageChannelPlugin.send("input_password", this::onShowMessage);
    } else if (message.type == 5) {
      basicMessageChannelPlugin.send("start_temote", this::onShowMessage);
    } else if (message.type == 6) {
      basicMessageChannelPlugin.send("wrong_password", this::onShowMessage);
    } else  if (message.type == 7) {
      basicMessageChannelPlugin.send("can_be_connected_false", this::onShowMessage);
    }
  }

  /**
   * Empty implementations of IShowMessage; nothing in this class calls sendMessage.
   */
  @Override
  public void sendMessage(String msg) {

  }

  @Override
  public void onShowMessage(String message) {

  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unregistering stops EventBus from delivering events to this destroyed instance.
    EventBus.getDefault().unregister(this);
  }

  /**
   * 获取版本号
   * @return 当前应用的版本号
   */
  public static String packageName(Activity activity) {
    PackageManager manager = activity.getPackageManager();
    String name = null;
    try {
      // Flags 0 requests no extra package data, because only versionName is read; despite the
      // method's name, it returns the version rather than the package name.
      PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
      name = info.versionName;

    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return name;
  }
}
