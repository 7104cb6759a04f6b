package kotlin

import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BackportTest {
    private val backport = `UByte$$ExternalSyntheticBackport0`

    @Test
    fun setOfOneElementRefusesNull() {
        assertEquals(setOf("a"), backport.m("a"))
        assertThrows(NullPointerException::class.java) { backport.m(null) }
    }

    @Test
    fun closesByType() {
        var closed = false
        backport.m_2(AutoCloseable { closed = true })
        assertTrue(closed)
        val executor = Executors.newSingleThreadExecutor()
        var ran = false
        executor.execute { Thread.sleep(50); ran = true }
        backport.m_2(executor)
        assertTrue(executor.isTerminated && ran)
        assertThrows(IllegalArgumentException::class.java) { backport.m_2("texto") }
    }
}
