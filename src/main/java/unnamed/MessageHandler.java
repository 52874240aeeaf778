package unnamed;

import android.os.Message;

/**
 * MessageHandler
 */
public interface MessageHandler {
    /**
     * onMessageStart
     *
     * @param message 消息
     */
    void onMessageStart(Message message);

    /**
     * onMessageStop
     *
     * @param message 消息
     */
    void onMessageStop(Message message);

    /**
     * onMessageError
     *
     * @param message 消息
     */
    void onMessageError(Message message);

    /**
     * onMessageResult
     *
     * @param message 消息
     */
    void onMessageResult(Message message);
}
