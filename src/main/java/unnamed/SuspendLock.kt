package unnamed

import kotlinx.coroutines.sync.Mutex

/**
 * The lock SecureStorage kind 4 loads under: a coroutine mutex.
 */
class SuspendLock : Mutex by Mutex()
