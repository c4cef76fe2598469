package unnamed

/**
 * A task's state. The ordinals are the codes the Dart side and the notification worker use:
 * enqueued is 0 and canceled is 5; complete, notFound, failed and canceled are final.
 */
enum class TaskStatus {
    enqueued,
    running,
    complete,
    notFound,
    failed,
    canceled
}
