package com.talvitia.desktop.bridge

import com.talvitia.desktop.j2534.J2534Exception
import com.talvitia.desktop.j2534.PassThruMsg

/**
 * Line encoding helpers for the bridge.
 *
 * Encoding rules:
 *  - `PassThruMsg` is rendered as a single pipe-delimited line:
 *    `protocolId|rxStatus|txFlags|timestamp|dataSize|HEX-PAYLOAD|extraDataIndex`.
 *  - The hex payload is the bytes `[0, DataSize)` of [PassThruMsg.Data] rendered
 *    uppercase, two hex digits per byte, with no separator.
 *  - Reply responses are single lines as
 *    `OK <result> [WT=<reportedNumMsgs>]`, or
 *    `ERR J2534|<code>|<msg>` / `ERR BRIDGE|<msg>`.
 */
internal object Bridge {

    /**
     * WT is appended only when the count is positive, so a zero or negative count yields the bare
     * "OK <result>" form.
     */
    fun formatOk(result: Int, reportedNumMsgs: Int): String =
        if (reportedNumMsgs > 0) "OK $result WT=$reportedNumMsgs" else "OK $result"

    fun formatError(t: Throwable): String {
        // Falls back to toString() when the message is null, so the error line always has text.
        val msg = t.message ?: t.toString()
        // CR and LF are replaced with spaces so the reply stays one line; a pipe inside the
        // message is left as is.
        val sanitized = msg.replace('\n', ' ').replace('\r', ' ')
        return if (t is J2534Exception) {
            "ERR J2534|${t.code}|$sanitized"
        } else {
            "ERR BRIDGE|$sanitized"
        }
    }

    fun formatMsg(m: PassThruMsg): String {
        // A DataSize beyond the buffer, or a negative one, is clamped here, yet the raw DataSize
        // is still written to the size field below.
        val typedSize = m.DataSize.coerceIn(0, m.Data.size)
        val hex = buildString {
            // %02X on a Byte prints its unsigned two-digit form, so 0xFF becomes "FF".
            for (i in 0 until typedSize) append(String.format("%02X", m.Data[i]))
        }
        return "${m.ProtocolID}|${m.RxStatus}|${m.TxFlags}|${m.Timestamp}|${m.DataSize}|$hex|${m.ExtraDataIndex}"
    }

    /**
     * Parses a pipe-delimited PassThruMsg line back into a populated struct.
     */
    fun parseMsg(line: String): PassThruMsg {
        // Fields are positional; a line with fewer than six fields throws
        // IndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
        val parts = line.split('|')
        val m = PassThruMsg()
        m.ProtocolID = parts[0].toInt()
        m.RxStatus = parts[1].toInt()
        m.TxFlags = parts[2].toInt()
        m.Timestamp = parts[3].toInt()
        m.DataSize = parts[4].toInt()
        // Rejects sizes outside 0..4128 with IllegalArgumentException before any payload is
        // copied.
        require(m.DataSize in 0..m.Data.size)
        // ExtraDataIndex is optional and defaults to 0 when the seventh field is absent.
        m.ExtraDataIndex = parts.getOrNull(6)?.toInt() ?: 0
        val hex = parts[5]
        val bytes = hexToBytes(hex)
        // Copies every decoded byte regardless of DataSize; more than 4128 bytes throws
        // ArrayIndexOutOfBoundsException.
        for (i in bytes.indices) m.Data[i] = bytes[i]
        return m
    }

    fun hexToBytes(hex: String): ByteArray {
        // Whitespace is dropped so the space-separated output of PassThruMsg.hex() also parses.
        val clean = hex.filterNot { it.isWhitespace() }
        // An odd trailing digit is ignored: "ABC" gives one byte, 0xAB.
        val out = ByteArray(clean.length / 2)
        for (i in out.indices) {
            out[i] = clean.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }
}
