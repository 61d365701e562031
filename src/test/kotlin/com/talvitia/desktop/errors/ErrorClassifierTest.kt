/*
 * Checks which J2534 status codes and exception types isDeviceError accepts.
 */
package com.talvitia.desktop.errors

import com.talvitia.desktop.j2534.J2534Exception
import kotlin.test.Test
import kotlin.test.assertEquals

class ErrorClassifierTest {
    @Test
    fun `device errors are the lost device, channel and device id codes and the device exceptions`() {
        // Of the codes 0 to 30, exactly 0x02, 0x08 and 0x1A count.
        val device = (0..30).filter { isDeviceError(J2534Exception("", it)) }
        assertEquals(listOf(0x02, 0x08, 0x1A), device)
        assertEquals(listOf(true, true, false), listOf(DeviceIoException(), DeviceException(), Exception()).map(::isDeviceError))
    }
}
