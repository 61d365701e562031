/*
 * Filters a stream of trace lines by counting routine ones and keeping a ring of recent ones
 * instead of printing them. accept sends these lines straight to output: non-routine lines, every
 * line while detailed() is true, and every line during a two-second quiet window after a context
 * flush. Routine lines are buffered and counted instead. An error-like line or a failing API-END
 * first flushes the summary and the buffered context, then opens the quiet window. Summaries are
 * also emitted once summaryIntervalNs has passed, and all public methods synchronize on the
 * instance.
 */
package com.talvitia.desktop.j2534

/**
 * Bounded, fail-safe compaction for trace lines.
 *
 * Compacted trace routes a stable live session into periodic summaries plus a
 * bounded pre-trigger context buffer. Errors, failed reads, throws, and
 * abnormal statuses always emit immediately and flush the retained context.
 */
class TraceCompactor(
    private val output: (String) -> Unit,
    private val detailed: () -> Boolean = { false },
    private val clock: () -> Long = System::nanoTime,
    private val contextLimit: Int = 96,
    private val summaryIntervalNs: Long = 10_000_000_000L,
) {
    // Holds at most contextLimit recent compacted lines, dropping the oldest first, and is emptied
    // only by flushContext.
    private val context = ArrayDeque<String>()
    // Counts suppressed lines per summary key in first-seen order, for example
    // PassThruReadMsgs/rc=0 mapped to 40.
    private val suppressed = linkedMapOf<String, Int>()
    private var lastSummaryNs = clock()
    private var apiMaxMs = 0L
    private var detailMode = detailed()
    // Long.MIN_VALUE leaves no quiet window active until the first flushContext.
    private var quietUntilNs = Long.MIN_VALUE

    @Synchronized
    fun accept(line: String) {
        val now = clock()
        val isDetailed = detailed()
        // A change in detailed() closes out the pending summary before the mode marker, so no set
        // of counts spans two modes.
        if (detailMode != isDetailed) {
            flushSummary()
            detailMode = isDetailed
            output("TRACE-MODE detail=${if (isDetailed) "FULL" else "COMPACT"}")
        }
        // The trigger is checked before classification, and because flushContext sets quietUntilNs
        // past the already captured now, the triggering line itself is always printed right after
        // its context.
        if (matchesFlushTrigger(line)) flushContext()
        if (isDetailed || now < quietUntilNs || !line.compactable()) {
            output(line)
        } else {
            // With a contextLimit of zero or less, lines are only counted and never retained.
            if (contextLimit > 0) {
                if (context.size >= contextLimit) context.removeFirst()
                context.addLast(line)
            }
            val key = line.summaryKey()
            suppressed[key] = suppressed.getOrDefault(key, 0) + 1
            // api_max_ms keeps the longest elapsed_ms among the API-END lines suppressed since the
            // last summary.
            if (line.contains("API-END ")) {
                apiMaxMs = maxOf(apiMaxMs,
                    elapsedPattern.find(line)?.groupValues?.get(1)?.toLongOrNull() ?: 0L)
            }
        }
        // Uses the time captured on entry, so with the 10 s default a line arriving exactly 10 s
        // after the last summary emits one.
        if (now - lastSummaryNs >= summaryIntervalNs) flushSummary()
    }

    @Synchronized
    fun flushContext() {
        flushSummary()
        if (context.isNotEmpty()) {
            output("TRACE-CONTEXT-BEGIN entries=${context.size}")
            while (context.isNotEmpty()) output(context.removeFirst())
            output("TRACE-CONTEXT-END")
        }
        // The two-second quiet window opens after every flush, even when no context was buffered.
        quietUntilNs = clock() + 2_000_000_000L
    }

    @Synchronized
    fun flushSummary() {
        if (suppressed.isNotEmpty()) {
            val total = suppressed.values.sum()
            output("TRACE-SUMMARY suppressed=$total api_max_ms=$apiMaxMs " +
                "events=${suppressed.entries.joinToString(",") { "${it.key}:${it.value}" }}")
            suppressed.clear()
            apiMaxMs = 0L
        }
        // The interval restarts even when nothing was suppressed.
        lastSummaryNs = clock()
    }

    // Rejects any API line whose api or rc cannot be parsed; for example, API-END
    // api=PassThruReadMsgs rc=16 compacts, while rc=7 prints and triggers a flush.
    private fun String.compactable(): Boolean {
        if (contains("LIVE-ROUTE") || contains("LIVE-LINK-CHECK")) return false
        if (contains("API-BEGIN ") || contains("API-END ")) {
            val api = apiPattern.find(this)?.groupValues?.get(1) ?: return false
            if (api !in trackedApis) return false
            if (contains("API-END ")) {
                val code = rcPattern.find(this)?.groupValues?.get(1)?.toIntOrNull() ?: return false
                return code == 0 || api == "PassThruReadMsgs" && code in setOf(16, 9)
            }
            // A BEGIN line that arrives a second or more after the last success prints in full,
            // and a missing idle field counts as zero.
            val idleMs = idlePattern.find(this)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            return idleMs < 1_000L
        }
        if (contains("COMMAND-BEGIN ")) {
            return substringAfter("COMMAND-BEGIN ").substringBefore(' ') in commandNames
        }
        if (contains("OP-BEGIN ") || contains("OP-END ")) return true
        return operationPattern.containsMatchIn(this) && frameDirectionPattern.containsMatchIn(this)
    }

    private fun String.summaryKey(): String {
        if (contains("API-END ")) {
            return "${apiPattern.find(this)?.groupValues?.get(1) ?: "API"}/" +
                "rc=${rcPattern.find(this)?.groupValues?.get(1) ?: "?"}"
        }
        // Lines with no marker, which here are live frame lines, share a single key.
        return markerPattern.find(this)?.value ?: "LIVE-FRAME"
    }

    companion object FlushPolicy {
        private val trackedApis = setOf("PassThruReadMsgs", "PassThruWriteMsgs", "PassThruIoctl")
        private val commandNames = setOf("READ", "WRITE", "WRITE_MANY", "CLEARRX", "CLEARTX", "VBATT")
        private val apiPattern = Regex("""\bapi=(\w+)""")
        private val rcPattern = Regex("""\brc=(\d+)""")
        private val elapsedPattern = Regex("""\belapsed_ms=(\d+)""")
        private val idlePattern = Regex("""\bidle_since_success_ms=(\d+)""")
        private val operationPattern = Regex("""\boperation=(?:LIVE-STANDARD|ENHANCED-LIVE|KEEPALIVE)\b""")
        private val frameDirectionPattern = Regex("""\b(?:TX(?:-MULTIPID|-BATCH)?|RX(?:-MULTIPID|-BATCH)?|DID-(?:TX|RX)) """)
        private val markerPattern = Regex("""\b(?:API-BEGIN|COMMAND-BEGIN|OP-BEGIN|OP-END|TX-MULTIPID|RX-MULTIPID|TX-BATCH|RX-BATCH)\b""")
        private val errorPattern = Regex("""\b(?:OP-ERROR|API-THROW|COMMAND-ERROR|LIVE-SILENCE|RECOVERY(?:-[A-Z]+)?|[A-Z-]+-FAILED|[A-Z-]+-ERROR)\b""")

        /** True for lines that must flush the retained context. */
        fun matchesFlushTrigger(line: String): Boolean {
            // An error marker flushes whatever return code the line carries.
            if (errorPattern.containsMatchIn(line)) return true
            if (!line.contains("API-END ")) return false
            val code = rcPattern.find(line)?.groupValues?.get(1)?.toIntOrNull() ?: return false
            if (code == 0) return false
            val api = apiPattern.find(line)?.groupValues?.get(1)
            // Matches the compactable rule, so every nonzero API-END flushes except rc 16 or 9
            // from PassThruReadMsgs.
            return !(api == "PassThruReadMsgs" && code in setOf(16, 9))
        }
    }
}
