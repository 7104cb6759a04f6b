/*
 * Checks Backports in package kotlin. setOf with one element equals the standard set and throws
 * NullPointerException for null. close closes an AutoCloseable, waits for an executor's 50 ms task
 * to finish, and refuses other types with IllegalArgumentException.
 */
package kotlin

import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BackportsTest {
    @Test
    fun setOfOneElementRefusesNull() {
        assertEquals(setOf("a"), Backports.setOf("a"))
        assertThrows(NullPointerException::class.java) { Backports.setOf(null) }
    }

    @Test
    fun closesByType() {
        var closed = false
        Backports.close(AutoCloseable { closed = true })
        assertTrue(closed)
        val executor = Executors.newSingleThreadExecutor()
        var ran = false
        executor.execute { Thread.sleep(50); ran = true }
        Backports.close(executor)
        assertTrue(executor.isTerminated && ran)
        assertThrows(IllegalArgumentException::class.java) { Backports.close("texto") }
    }
}
