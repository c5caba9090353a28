/*
 * Two-way string channel between native code and Flutter. Strings that Flutter sends go to the
 * `IShowMessage` callback and are echoed back as the reply. `send` pushes native strings to
 * Flutter over the same channel, and any answer from Flutter arrives in the given callback.
 */
package com.aldaza.lianliankan;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StringCodec;

/**
 * 原生与flutter之间收发字符串消息
 */
public class BasicMessageChannelPlugin implements BasicMessageChannel.MessageHandler<String> {
    private final IShowMessage showMessage;
    private final BasicMessageChannel<String> messageChannel;

    static BasicMessageChannelPlugin registerWith(BinaryMessenger messenger, IShowMessage showMessage) {
        return new BasicMessageChannelPlugin(messenger, showMessage);
    }

    private BasicMessageChannelPlugin(BinaryMessenger messenger, IShowMessage showMessage) {
        this.showMessage = showMessage;
        // The Dart side has to open a channel with this same name and a string codec, or no
        // messages get through.
        this.messageChannel = new BasicMessageChannel<>(messenger, "BasicMessageChannelPlugin", StringCodec.INSTANCE);
        //接收flutter发来的消息
        messageChannel.setMessageHandler(this);
    }

    @Override
    public void onMessage(String message, BasicMessageChannel.Reply<String> reply) {
        showMessage.onShowMessage(message);
        // The reply is the message itself, so a Flutter caller awaiting the reply gets its own
        // text back.
        reply.reply(message);
    }

    //原生发消息给flutter
    void send(String message, BasicMessageChannel.Reply<String> callback) {
        messageChannel.send(message, callback);
    }
}
