package com.talvitia.desktop.j2534

/** PassThruIoctl ids used by [J2534Connection], valued as in SAE J2534-1. */
object PassThruIoctl {
    const val READ_VBATT = 0x03
    const val FIVE_BAUD_INIT = 0x04
    const val FAST_INIT = 0x05
    /**
     * Values go to the device library unchanged, so the gap after FAST_INIT must stay.
     */
    const val CLEAR_TX_BUFFER = 0x07
    const val CLEAR_RX_BUFFER = 0x08
    const val CLEAR_PERIODIC_MSGS = 0x09
    const val CLEAR_MSG_FILTERS = 0x0A
}
