// Stand-in for the Flutter embedding's BasicMessageChannel. With no Dart running, a message the platform
// sends is kept by the messenger and answered with null, as Flutter answers when Dart has no handler.
package io.flutter.plugin.common;

public class BasicMessageChannel<T> {
    public interface Reply<T> {
        void reply(T reply);
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public void setMessageHandler(MessageHandler<T> handler) {
        messenger.messageHandlers.put(name, (MessageHandler<Object>) (MessageHandler<?>) handler);
    }

    public void send(T message, Reply<T> callback) {
        messenger.platformSent(name, message);
        if (callback != null) {
            callback.reply(null);
        }
    }
}
