package com.talvitia.desktop.j2534

import com.sun.jna.Structure

/**
 * Mirror of the SAE J2534 PASSTHRU_MSG struct.
 *
 * Layout:
 *   uint32  ProtocolID
 *   uint32  RxStatus
 *   uint32  TxFlags
 *   uint32  Timestamp
 *   uint32  DataSize
 *   uint32  ExtraDataIndex
 *   uint8   Data[4128]
 */
@Structure.FieldOrder("ProtocolID", "RxStatus", "TxFlags", "Timestamp", "DataSize", "ExtraDataIndex", "Data")
class PassThruMsg : Structure() {
    @JvmField var ProtocolID: Int = 0
    @JvmField var RxStatus: Int = 0
    @JvmField var TxFlags: Int = 0
    @JvmField var Timestamp: Int = 0
    @JvmField var DataSize: Int = 0
    @JvmField var ExtraDataIndex: Int = 0
    /**
     * Fixed at 4128 bytes so the JNA layout matches the C struct size.
     */
    @JvmField var Data: ByteArray = ByteArray(4128)

    /** Returns the valid payload bytes only (0..DataSize). */
    fun payloadBytes(): ByteArray {
        // Negative DataSize makes copyOfRange throw; oversized values are clamped to 4128.
        val end = DataSize.coerceAtMost(Data.size)
        return Data.copyOfRange(0, end)
    }

    fun hex(): String = payloadBytes().joinToString(" ") { String.format("%02X", it) }
}
