/*
 * Wraps a J2534Lib in a dynamic proxy that logs every PassThru call except PassThruGetLastError.
 * Each call writes an API-BEGIN line before it is delegated, then an API-END or API-THROW line
 * after it. Logged calls share one sequence counter and the time of the last STATUS_NOERROR
 * result, so each BEGIN line reports how long the library has gone without a success. When a
 * result code needs more detail, PassThruGetLastError is called on the wrapped instance, and
 * formatArgs labels arguments by position for each method. All other interface methods are
 * forwarded unchanged.
 */
package com.talvitia.desktop.j2534

import com.sun.jna.ptr.IntByReference
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicLong

fun J2534Lib.wrap(tag: String, log: (String) -> Unit): J2534Lib {
    val seq = AtomicLong()
    // Starts at wrap time, so the idle figure for the first call counts from proxy creation.
    var lastSuccess = System.nanoTime()
    return Proxy.newProxyInstance(
        J2534Lib::class.java.classLoader,
        arrayOf(J2534Lib::class.java)
    ) { _, method, args ->
        if (
            method.name.startsWith("PassThru") &&
            method.name != "PassThruGetLastError"
        ) {
            val values = args ?: emptyArray()
            val n = seq.incrementAndGet()
            val start = System.nanoTime()
            val requested = when (method.name) {
                "PassThruWriteMsgs", "PassThruReadMsgs" -> (values[2] as IntByReference).value
                else -> null
            }
            // Labels are positional; formatArgs falls back to argN for any index past the list.
            val names = when (method.name) {
                "PassThruIoctl" -> listOf("id", "ioctl", "input", "output")
                "PassThruConnect" -> listOf("device_id", "protocol", "connect_flags", "baud", "channel_id")
                "PassThruOpen" -> listOf("name", "device_id")
                "PassThruReadVersion" -> listOf("device_id")
                "PassThruClose" -> listOf("device_id")
                "PassThruReadMsgs", "PassThruWriteMsgs" -> listOf("channel_id", "messages", "num_msgs", "timeout_ms")
                else -> listOf("channel_id")
            }
            // Every log call sits in runCatching, so a failing logger cannot change the result or
            // exception the caller receives.
            runCatching {
                log(
                    "API-BEGIN $tag seq=$n api=${method.name} idle_since_success_ms=" +
                        "${(start - lastSuccess) / 1_000_000} ${values.formatArgs(names, method)}"
                )
            }
            val result = try {
                // Invokes on the unwrapped receiver, so the call does not loop back through the
                // proxy.
                method.invoke(this, *values) as Int
            } catch (exception: InvocationTargetException) {
                val error = exception.targetException
                runCatching {
                    log(
                        "API-THROW $tag seq=$n api=${method.name} elapsed_ms=" +
                            "${(System.nanoTime() - start) / 1_000_000} error=$error"
                    )
                }
                // Rethrows the underlying exception so callers see the library's own throwable
                // rather than the reflection wrapper.
                throw error
            }
            val elapsed = (System.nanoTime() - start) / 1_000_000
            // Read timeouts, success and an empty buffer skip the last-error lookup.
            val lastError = if (method.name == "PassThruReadMsgs" && result == 9) {
                ""
            } else if (result in setOf(PassThruStatus.STATUS_NOERROR, 16)) {
                ""
            } else {
                // The 80-byte buffer is cut at the first NUL, and line breaks become spaces so the
                // END entry stays on one line; any failure yields an empty string.
                runCatching {
                    val bytes = ByteArray(80)
                    this.PassThruGetLastError(bytes)
                    String(bytes, Charsets.UTF_8)
                        .substringBefore('\u0000')
                        .replace('\n', ' ')
                        .replace('\r', ' ')
                }.getOrDefault("")
            }
            val counts = requested?.let {
                val actual = (values[2] as IntByReference).value
                // For example, a write with requested=4, reported=4 and rc=9 gives true: the call
                // timed out after the full count was reported.
                val timedOutWithProgress =
                    method.name == "PassThruWriteMsgs" && result == 9 && actual >= it
                " requested=$it reported=$actual timeout_with_full_count=$timedOutWithProgress"
            }.orEmpty()
            runCatching {
                log(
                    "API-END $tag seq=$n api=${method.name} rc=$result status=${PassThruStatus.statusName(result)} " +
                        "elapsed_ms=$elapsed ${values.formatArgs(names, method)}$counts error=$lastError"
                )
            }
            // Only STATUS_NOERROR resets the idle clock; ERR_BUFFER_EMPTY (16) is not logged with
            // an error lookup, but it leaves the clock unchanged.
            if (result == PassThruStatus.STATUS_NOERROR) {
                lastSuccess = System.nanoTime()
            }
            result
        } else {
            try {
                method.invoke(this, *(args ?: emptyArray()))
            } catch (exception: InvocationTargetException) {
                throw exception.targetException
            }
        }
    } as J2534Lib
}

private fun Array<out Any?>.formatArgs(names: List<String>, method: Method): String =
    mapIndexed { index, value ->
        val name = names.getOrElse(index) { "arg$index" }
        when (value) {
            is IntByReference -> "$name=${value.value}"
            is Int -> "$name=$value"
            is PassThruMsg -> "arg$index={protocol=${value.ProtocolID} tx_flags=%08X size=${value.DataSize}}".format(value.TxFlags)
            is Array<*> -> {
                // Only the first element is inspected, so a mixed array is summarised by its first
                // message.
                val first = value.firstOrNull() as? PassThruMsg
                if (first != null && method.name == "PassThruWriteMsgs") {
                    "messages=${value.size} protocol=${first.ProtocolID} tx_flags=%08X size=${first.DataSize}".format(first.TxFlags)
                } else "$name=array[${value.size}]"
            }
            null -> "$name=null"
            else -> "$name=${value.javaClass.simpleName}"
        }
    }.joinToString(" ")
