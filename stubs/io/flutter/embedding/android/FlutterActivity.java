// Stand-in for the Flutter embedding's FlutterActivity: an Activity that makes an engine in onCreate and
// shows a plain "Flutter" placeholder where the Dart UI (not part of this project) would draw.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        TextView placeholder = new TextView(this);
        placeholder.setText("Flutter");
        placeholder.setGravity(Gravity.CENTER);
        setContentView(placeholder);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public String getInitialRoute() {
        return "/";
    }
}
