package kotlin

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

object Backports {
    @JvmStatic
    fun setOf(o: Any?): Set<Any?> {
        // Set.of throws NullPointerException for a null element.
        return java.util.Set.of<Any?>(o)
    }

    /**
     * Closes or releases the given resource according to its type; throws
     * [IllegalArgumentException] for anything that cannot be closed.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun close(o: Any?) {
        // Checked first, so an object matching several branches is closed via close().
        when (o) {
            is java.lang.AutoCloseable -> {
                o.close()
            }

            is ExecutorService -> {
                close(o)
            }

            is TypedArray -> {
                o.recycle()
            }

            is MediaMetadataRetriever -> {
                o.release()
            }

            is MediaDrm -> {
                o.release()
            }

            else -> {
                notCloseable(o)
            }
        }
    }

    /**
     * Shuts the executor down and waits until it has terminated. The common pool is left alone.
     * On the first interrupt the executor is shut down immediately; the interrupt status is
     * restored once waiting is over.
     */
    @JvmStatic
    fun close(executorService: ExecutorService) {
        if (executorService !== ForkJoinPool.commonPool() && !executorService.isTerminated) {
            executorService.shutdown()
            var interrupted = false
            var terminated = false
            while (!terminated) {
                try {
                    // The one-day timeout only bounds each wait; the loop keeps waiting until
                    // termination.
                    terminated = executorService.awaitTermination(1L, TimeUnit.DAYS)
                } catch (e: InterruptedException) {
                    // Only the first interrupt triggers shutdownNow(); later ones just resume
                    // waiting.
                    if (!interrupted) {
                        executorService.shutdownNow()
                        interrupted = true
                    }
                }
            }

            if (interrupted) {
                // Catching InterruptedException cleared the flag, so it is set again for callers.
                Thread.currentThread().interrupt()
            }
        }
    }

    @JvmStatic
    fun notCloseable(o: Any?) {
        throw java.lang.IllegalArgumentException()
    }
}
