package unnamed

import kotlinx.coroutines.sync.Mutex

/**
 * The channel to the Dart callback dispatcher, made once on the main thread. mutex lets one
 * coroutine at a time make it or call through it.
 */
object CallbackChannels {
    val mutex = Mutex()

    @JvmField
    @Volatile
    var channel: MethodChannel? = null
}
