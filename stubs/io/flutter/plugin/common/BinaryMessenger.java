// Stand-in for the Flutter embedding's BinaryMessenger (no Dart runs here). It keeps the platform side's
// handlers by channel name and what the platform sent, and offers the Dart side's half: call a method,
// send a message, read what was sent.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, BasicMessageChannel.MessageHandler<Object>> messageHandlers = new HashMap<>();
    private final Map<String, List<Object>> sent = new HashMap<>();

    /** What a method handler answered: "success" with its value, "error" or "notImplemented". */
    public static class Answer implements MethodChannel.Result {
        public String kind;
        public Object value;

        @Override public void success(Object result) { kind = "success"; value = result; }
        @Override public void error(String code, String message, Object details) { kind = "error"; value = code + ":" + message; }
        @Override public void notImplemented() { kind = "notImplemented"; }
    }

    /** Dart side: calls a method on a channel and returns the platform's answer (kind null: no answer). */
    public Answer invokeMethod(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            answer.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), answer);
        }
        return answer;
    }

    /** Dart side: sends a message to a platform message handler and returns its reply. */
    public Object sendToPlatform(String channel, Object message) {
        final Object[] reply = new Object[1];
        BasicMessageChannel.MessageHandler<Object> handler = messageHandlers.get(channel);
        if (handler != null) {
            handler.onMessage(message, r -> reply[0] = r);
        }
        return reply[0];
    }

    /** Dart side: every message the platform sent on a channel, oldest first. */
    public List<Object> sentMessages(String channel) {
        List<Object> list = sent.get(channel);
        return list == null ? new ArrayList<>() : list;
    }

    void platformSent(String channel, Object message) {
        sent.computeIfAbsent(channel, k -> new ArrayList<>()).add(message);
    }
}
