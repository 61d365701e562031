/*
 * Feeds trace lines to TraceCompactor under a hand-set clock and collects what it prints in `out`,
 * which lets the tests check suppression, summaries, error context and the quiet window.
 */
package com.talvitia.desktop.j2534

import kotlin.test.Test
import kotlin.test.assertEquals

class TraceCompactorTest {
    private var now = 0L
    private val out = mutableListOf<String>()
    private val compactor = TraceCompactor(out::add, clock = { now })

    /**
     * A routine ReadMsgs end with rc 16 and 7 ms elapsed, which later shows as api_max_ms=7.
     */
    private val read = "API-END seq=1 api=PassThruReadMsgs rc=16 elapsed_ms=7"

    @Test
    fun `routine lines are summarised, others print at once`() {
        compactor.accept("COMMAND-BEGIN READ")
        compactor.accept(read)
        compactor.accept("COMMAND-BEGIN OPEN")
        // The READ command and its API end are held back, while OPEN prints at once.
        assertEquals(listOf("COMMAND-BEGIN OPEN"), out)
        // After the clock moves on, the next routine line emits a summary that counts it too: 3
        // suppressed, including 2 COMMAND-BEGIN.
        now = 10_000_000_000L
        compactor.accept("COMMAND-BEGIN READ")
        assertEquals(
            "TRACE-SUMMARY suppressed=3 api_max_ms=7 events=COMMAND-BEGIN:2,PassThruReadMsgs/rc=16:1",
            out.last(),
        )
    }

    @Test
    fun `an error flushes the retained context and opens a quiet window`() {
        compactor.accept("COMMAND-BEGIN READ")
        // rc=9 triggers the pending summary, then the retained lines framed as context, then the
        // error line itself.
        compactor.accept("API-END seq=2 api=PassThruWriteMsgs rc=9 elapsed_ms=1")
        assertEquals(
            listOf(
                "TRACE-SUMMARY suppressed=1 api_max_ms=0 events=COMMAND-BEGIN:1",
                "TRACE-CONTEXT-BEGIN entries=1",
                "COMMAND-BEGIN READ",
                "TRACE-CONTEXT-END",
                "API-END seq=2 api=PassThruWriteMsgs rc=9 elapsed_ms=1",
            ),
            out,
        )
        out.clear()
        // The quiet window after the error at 0 covers 1_999_999_999, so that read prints; at
        // 2_000_000_000 it is held again.
        now = 1_999_999_999L
        compactor.accept(read)
        now = 2_000_000_000L
        compactor.accept(read)
        assertEquals(listOf(read), out)
    }

    @Test
    fun `unknown status codes fall back to hex`() {
        // Codes 0 and 26 have names; 27 and 256 print as hex.
        assertEquals(listOf("STATUS_NOERROR", "ERR_INVALID_DEVICE_ID", "0x1B", "0x100"), listOf(0, 26, 27, 256).map(PassThruStatus::statusName))
    }
}
