/*
 * Turns J2534 numeric result codes into names for the proxy's log lines. Codes 0 through 26 map to
 * fixed names; any other code falls through to hexadecimal.
 */
package com.talvitia.desktop.j2534

object PassThruStatus {
    /**
     * This is the only code the logging proxy treats as success for its idle clock.
     */
    const val STATUS_NOERROR = 0

    /**
     * Unknown codes use %02X, so 27 gives "0x1B", 300 gives "0x12C" and -1 gives "0xFFFFFFFF".
     */
    fun statusName(code: Int): String = when (code) {
        0 -> "STATUS_NOERROR"
        1 -> "ERR_NOT_SUPPORTED"
        2 -> "ERR_INVALID_CHANNEL_ID"
        3 -> "ERR_INVALID_PROTOCOL_ID"
        4 -> "ERR_NULL_PARAMETER"
        5 -> "ERR_INVALID_IOCTL_VALUE"
        6 -> "ERR_INVALID_FLAGS"
        7 -> "ERR_FAILED"
        8 -> "ERR_DEVICE_NOT_CONNECTED"
        9 -> "ERR_TIMEOUT"
        10 -> "ERR_INVALID_MSG"
        11 -> "ERR_INVALID_TIME_INTERVAL"
        12 -> "ERR_EXCEEDED_LIMIT"
        13 -> "ERR_INVALID_MSG_ID"
        14 -> "ERR_DEVICE_IN_USE"
        15 -> "ERR_INVALID_IOCTL_ID"
        16 -> "ERR_BUFFER_EMPTY"
        17 -> "ERR_BUFFER_FULL"
        18 -> "ERR_BUFFER_OVERFLOW"
        19 -> "ERR_PIN_INVALID"
        20 -> "ERR_CHANNEL_IN_USE"
        21 -> "ERR_MSG_PROTOCOL_ID"
        22 -> "ERR_INVALID_FILTER_ID"
        23 -> "ERR_NO_FLOW_CONTROL"
        24 -> "ERR_NOT_UNIQUE"
        25 -> "ERR_INVALID_BAUDRATE"
        26 -> "ERR_INVALID_DEVICE_ID"
        else -> "0x%02X".format(code)
    }
}
