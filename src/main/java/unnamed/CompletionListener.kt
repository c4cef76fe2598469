package unnamed

import kotlinx.coroutines.channels.Channel

/**
 * Runs when a SecureStorage kind-9 actor's scope ends: tells onClose, closes the channel in
 * owner.third and hands each message still in it to the element handler in owner.second.
 */
class CompletionListener(private val onClose: CloseAction, private val owner: SecureStorage) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        onClose.onClose(cause)
        @Suppress("UNCHECKED_CAST")
        val channel = owner.third as Channel<Any?>
        channel.close(cause)
        while (true) {
            val element = channel.tryReceive().getOrNull() ?: break
            (owner.second as ElementHandler).onUndelivered(element, cause)
        }
    }
}
