package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A store's value, read by read, that SecureStorage kind 4 loads once: runner() serialises loads
 * and state keeps the latest Snapshot.
 */
class StateLoader(private val read: suspend () -> Any?) {
    private val coordinator = Coordinator()

    @JvmField
    val state = State()

    fun runner(): Coordinator = coordinator

    class State {
        @Volatile
        var snapshot: Snapshot? = null
            private set

        fun update(snapshot: Snapshot) {
            this.snapshot = snapshot
        }
    }

    companion object {
        /**
         * Reads the value now; locked tells whether the caller holds the coordinator's lock.
         */
        @JvmStatic
        suspend fun load(loader: StateLoader, locked: Boolean): Any? = Snapshot(loader.read(), locked)
    }
}

/**
 * Runs one load at a time.
 */
class Coordinator {
    private val mutex = Mutex()

    suspend fun run(task: LoadTask): Any? = mutex.withLock { task.run() }
}

/**
 * A value as read, and whether it was read under the coordinator's lock.
 */
class Snapshot(@JvmField val value: Any?, @JvmField val locked: Boolean)

/**
 * Kind 4's first load under the coordinator: runs the init tasks in owner.third (each a
 * suspend () -> Unit), then reads. cont is the slot of a caller's continuation; kind 4 passes null.
 */
class LoadTask(private val loader: StateLoader, private val owner: SecureStorage, @Suppress("UNUSED_PARAMETER") cont: Continuation<Any?>?) {
    suspend fun run(): Any? {
        for (task in owner.third as List<*>) {
            @Suppress("UNCHECKED_CAST")
            (task as suspend () -> Unit)()
        }
        return StateLoader.load(loader, true)
    }
}
