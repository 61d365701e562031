/*
 * Decides whether a throwable is a device error: a J2534Exception with one of three listed codes,
 * or either device exception type.
 */
package com.talvitia.desktop.errors

import com.talvitia.desktop.j2534.J2534Exception

fun isDeviceError(e: Throwable): Boolean {
    return when (e) {
        is J2534Exception -> e.code in setOf(0x08, 0x02, 0x1A)
        is DeviceIoException, is DeviceException -> true
        else -> false
    }
}
