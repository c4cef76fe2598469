/*
 * Ten concurrent runWithLock calls on one SecureStorage read the state once and run its init step
 * once, leaving the state locked; a second SecureStorage on the same loader, with no init steps,
 * reads again to 2 and does not lock.
 */
package unnamed

import kotlinx.coroutines.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureStorageLoaderTest {
    @Test
    fun concurrentCallersLoadOnce() = runBlocking {
        var reads = 0
        var inits = 0
        // The 20 ms delay keeps the first read in flight while the other callers arrive.
        val loader = StateLoader { delay(20); ++reads }
        val once = SecureStorage(loader, listOf(suspend { inits += 1 }))
        List(10) { async(Dispatchers.Default) { once.runWithLock() } }.awaitAll()
        assertEquals(listOf(1, 1, 1, true), listOf(reads, inits, loader.state.snapshot!!.value, loader.state.snapshot!!.locked))
        SecureStorage(loader, emptyList<Any>()).runWithLock()
        assertEquals(listOf(2, false), listOf(loader.state.snapshot!!.value, loader.state.snapshot!!.locked))
    }
}
