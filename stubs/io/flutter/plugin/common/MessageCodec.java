// Stand-in for the Flutter embedding's MessageCodec: messages stay Java objects here.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
