package com.talvitia.desktop.j2534

import com.sun.jna.Pointer
import com.sun.jna.Structure

/** Mirror of the SAE J2534 SBYTE_ARRAY struct. */
@Structure.FieldOrder("numOfBytes", "bytePtr")
class SByteArray : Structure() {
    @JvmField var numOfBytes: Int = 0
    /**
     * Points to memory of numOfBytes length that the caller allocates and keeps alive during the
     * call.
     */
    @JvmField var bytePtr: Pointer? = null
}
