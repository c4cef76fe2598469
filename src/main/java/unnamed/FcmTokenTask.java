package unnamed;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Kind 8: gets the messaging client's token and completes the task with it, or with the failure.
 */
public final class FcmTokenTask implements Runnable {
    public final int kind;
    public final FirebaseMessaging messaging;
    public final TaskCompletion completion;

    public FcmTokenTask(int kind, FirebaseMessaging messaging, TaskCompletion completion) {
        this.kind = kind;
        this.messaging = messaging;
        this.completion = completion;
    }

    @Override
    public void run() {
        try {
            completion.setResult(messaging.blockingGetToken());
        } catch (Exception e) {
            completion.setException(e);
        }
    }
}
