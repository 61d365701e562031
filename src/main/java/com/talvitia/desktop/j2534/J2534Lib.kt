/*
 * Declares the native entry points of a J2534 pass-through device library and binds them through
 * JNA. Every method returns the library's integer status code, and outputs such as device,
 * channel, filter and periodic message IDs come back through IntByReference arguments. A device ID
 * from PassThruOpen feeds PassThruConnect, and the resulting channel ID is what the read, write,
 * filter, periodic and ioctl calls take.
 */
package com.talvitia.desktop.j2534

import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary

/**
 * JNA interface for a J2534 device DLL.
 *
 * On Windows the canonical J2534 calling convention is __stdcall. JNA exposes
 * that via [StdCallLibrary], and runs it only on Windows; elsewhere [load] binds
 * the library with the C convention.
 */
interface J2534Lib : StdCallLibrary {
    fun PassThruOpen(pName: Pointer?, pDeviceID: IntByReference): Int
    fun PassThruClose(deviceId: Int): Int

    fun PassThruConnect(
        deviceId: Int,
        protocolId: Int,
        flags: Int,
        baud: Int,
        pChannelID: IntByReference,
    ): Int
    fun PassThruDisconnect(channelId: Int): Int

    /**
     * The array is handed to native code as one contiguous block of structures, so it should come
     * from Structure.toArray; pNumMsgs holds the requested count on entry and the count actually
     * transferred on return.
     */
    fun PassThruReadMsgs(
        channelId: Int,
        pMsg: Array<PassThruMsg>,
        pNumMsgs: IntByReference,
        timeoutMs: Int,
    ): Int

    fun PassThruWriteMsgs(
        channelId: Int,
        pMsg: Array<PassThruMsg>,
        pNumMsgs: IntByReference,
        timeoutMs: Int,
    ): Int

    fun PassThruStartPeriodicMsg(
        channelId: Int,
        pMsg: PassThruMsg,
        pMsgID: IntByReference,
        timeInterval: Int,
    ): Int
    fun PassThruStopPeriodicMsg(channelId: Int, msgId: Int): Int

    fun PassThruStartMsgFilter(
        channelId: Int,
        filterType: Int,
        pMaskMsg: PassThruMsg?,
        pPatternMsg: PassThruMsg?,
        pFlowControlMsg: PassThruMsg?,
        pFilterID: IntByReference,
    ): Int
    fun PassThruStopMsgFilter(channelId: Int, filterId: Int): Int

    fun PassThruIoctl(channelId: Int, ioctlId: Int, pInput: Pointer?, pOutput: Pointer?): Int

    /**
     * The library writes a NUL-terminated description into this buffer, and J2534 sizes it at 80
     * bytes, so callers should pass at least that much.
     */
    fun PassThruGetLastError(pErrorDescription: ByteArray): Int

    fun PassThruReadVersion(
        deviceId: Int,
        pFirmwareVersion: ByteArray,
        pDllVersion: ByteArray,
        pApiVersion: ByteArray,
    ): Int

    companion object {
        /**
         * The path may be a full file path or a name resolved by JNA's library search, and a
         * library that cannot be loaded makes Native.load throw UnsatisfiedLinkError.
         */
        fun load(path: String): J2534Lib =
            if (Platform.isWindows()) {
                Native.load(path, J2534Lib::class.java)
            } else {
                Native.load(path, J2534Lib::class.java, mapOf(Library.OPTION_CALLING_CONVENTION to Function.C_CONVENTION))
            }
    }
}
