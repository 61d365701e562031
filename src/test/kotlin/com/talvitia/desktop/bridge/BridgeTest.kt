/*
 * Checks Bridge's message-line parsing and formatting, hex decoding and reply formatting directly,
 * without a socket.
 */
package com.talvitia.desktop.bridge

import com.talvitia.desktop.j2534.J2534Exception
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class BridgeTest {
    @Test
    fun `message lines round trip and reject short lines and sizes out of range`() {
        val line = "6|1|2|3|3|0A0BFF|4"
        assertEquals(line, Bridge.formatMsg(Bridge.parseMsg(line)))
        // A line that ends right after the empty data field gets ExtraDataIndex 0.
        assertEquals(0, Bridge.parseMsg("6|0|0|0|0|").ExtraDataIndex)
        assertFailsWith<IndexOutOfBoundsException> { Bridge.parseMsg("6|0|0|0|1") }
        // Sizes of 4129 and -1 are both rejected before the data is decoded.
        assertFailsWith<IllegalArgumentException> { Bridge.parseMsg("6|0|0|0|4129|00|0") }
        assertFailsWith<IllegalArgumentException> { Bridge.parseMsg("6|0|0|0|-1|00|0") }
    }

    @Test
    fun `hex drops spaces and an odd trailing digit`() {
        // "0A BC D" becomes "0ABCD" and decodes as 0A, BC; the lone D is dropped.
        assertContentEquals(byteArrayOf(0x0A, 0xBC.toByte()), Bridge.hexToBytes("0A BC D"))
    }

    @Test
    fun `replies carry WT only for a positive count and errors stay on one line`() {
        assertEquals("OK 3", Bridge.formatOk(3, 0))
        assertEquals("OK 0 WT=2", Bridge.formatOk(0, 2))
        // Newlines and carriage returns become spaces, so the error stays on one reply line.
        assertEquals("ERR J2534|9|a b c", Bridge.formatError(J2534Exception("a\nb\rc", 9)))
        // For an exception with no message, the class name follows BRIDGE.
        assertEquals("ERR BRIDGE|java.lang.IllegalStateException", Bridge.formatError(IllegalStateException()))
    }
}
