/*
 * Joins a MessageBus and a MessageCodec under one channel name. Incoming bytes are decoded into a
 * MethodCall and given to a TaskRunner with a MethodResult whose methods encode the answer back
 * onto the bus. Outgoing calls are encoded and sent, and the reply envelope is decoded into the
 * caller's MethodResult.
 */
package unnamed;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * A named method channel over a messenger: calls are encoded with the codec, and each incoming call
 * is answered exactly once with a success, error or not-implemented envelope.
 */
public final class MethodChannel {
    public final MessageBus messenger;
    public final String name;
    public final MessageCodec codec;

    public MethodChannel(MessageBus messenger, String name, MessageCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /**
     * Sets the handler for incoming calls; null removes it.
     */
    public void setMethodCallHandler(TaskRunner handler) {
        messenger.setHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call;
            try {
                // A malformed message never reaches the handler; the caller gets an error envelope
                // with code "error" and the decoder's message instead.
                call = codec.decodeMethodCall(message);
            } catch (RuntimeException e) {
                Log.e("MethodChannel#" + name, "Failed to decode call", e);
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                return;
            }
            try {
                handler.onMethodCall(call, new MethodResult() {
                    @Override
                    public void success(Object result) {
                        reply.reply(codec.encodeSuccessEnvelope(result));
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        reply.reply(codec.encodeErrorEnvelope(code, message, details));
                    }

                    @Override
                    public void notImplemented() {
                        // A null reply is how the other side learns the method is unknown;
                        // invokeMethod below maps a null reply back to notImplemented.
                        reply.reply(null);
                    }
                });
            } catch (RuntimeException e) {
                Log.e("MethodChannel#" + name, "Failed to handle method call", e);
                // An exception thrown by the handler still answers the call, with the logged stack
                // trace carried in the error envelope.
                reply.reply(codec.encodeErrorWithStacktrace(e.getMessage(), Log.getStackTraceString(e)));
            }
        });
    }

    /**
     * Sends a call to the Dart side. A null callback ignores the answer.
     */
    public void invokeMethod(String method, Object arguments, MethodResult callback) {
        ByteBuffer message = codec.encodeMethodCall(new MethodCall(method, arguments));
        messenger.send(name, message, callback == null ? null : reply -> {
            if (reply == null) {
                callback.notImplemented();
                return;
            }
            try {
                callback.success(codec.decodeEnvelope(reply));
            } catch (EnvelopeException e) {
                // decodeEnvelope reports an error envelope by throwing EnvelopeException, whose
                // code, message and details are passed on to error.
                callback.error(e.code, e.getMessage(), e.details);
            } catch (RuntimeException e) {
                // Any other decoding failure is only logged, so the callback gets no answer at
                // all.
                Log.e("MethodChannel#" + name, "Failed to handle method call result", e);
            }
        });
    }
}
