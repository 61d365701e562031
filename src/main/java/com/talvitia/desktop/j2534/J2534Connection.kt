/*
 * Opens one J2534 device and drives one channel on it, wrapping each native PassThru call and
 * turning failing statuses into J2534Exception with the raw code. The companion open loads the
 * library, opens the device and builds the instance. connect then sets channelId, which the
 * message, filter, periodic and init methods need before they run. Almost every public method runs
 * inside synchronized(lock), so native calls on one instance never overlap. Some calls are
 * best-effort and swallow errors, and close marks the instance so that connect refuses afterwards.
 */
package com.talvitia.desktop.j2534

import com.sun.jna.Memory
import com.sun.jna.ptr.IntByReference
import com.talvitia.desktop.errors.isDeviceError

/**
 * One open J2534 device plus a single live channel. Opening loads the DLL
 * through the logging wrapper and calls PassThruOpen (deviceId). A channel is
 * created by [connect]. Native calls are serialised by a single lock.
 */
class J2534Connection private constructor(
    private val library: J2534Lib,
    private val deviceId: Int,
    private val device: J2534Device,
) {
    /**
     * Kotlin's synchronized is reentrant, so clearRxBuffer and its siblings can take the lock
     * again inside ioctl without deadlocking.
     */
    private val lock = Any()
    /**
     * Only read and written inside the lock: close sets it, and connect checks it.
     */
    private var closed = false

    /**
     * -1 means no open channel. ensureConnected and the best-effort stop and ioctl methods test
     * this sentinel.
     */
    @Volatile
    private var channelId: Int = -1
    /**
     * Set and cleared together with channelId.
     */
    @Volatile
    private var protocolId: Int = -1

    /** Count of consecutive writes that returned status 9 (0 after a success). */
    @Volatile
    var bufferFullCount: Int = 0
        private set

    /** Open a protocol channel at [baudrate]; any previous channel is disconnected first. */
    fun connect(protocol: Int, flags: Int, baudrate: Int) {
        synchronized(lock) {
            // The device id is not reused once closed; the exception carries 26 as its code.
            if (closed) throw J2534Exception("device already closed", 26)
            // Drops any existing channel first, so an instance never holds more than one; errors
            // from that disconnect are swallowed and do not block the new connect.
            disconnectChannel()
            val ch = IntByReference(0)
            val status = library.PassThruConnect(deviceId, protocol, flags, baudrate, ch)
            if (status != PassThruStatus.STATUS_NOERROR) {
                throw J2534Exception(
                    "PassThruConnect(protocol=0x%02X): %s — %s".format(
                        protocol, PassThruStatus.statusName(status), getLastErrorText(),
                    ),
                    status,
                )
            }
            // State is stored only after success, so a failed connect leaves the instance with no
            // channel, because the old one was already dropped.
            channelId = ch.value
            protocolId = protocol
        }
    }

    /** Disconnect the active channel (device stays open). */
    fun disconnect() = synchronized(lock) { disconnectChannel() }

    private fun disconnectChannel() {
        if (channelId >= 0) {
            // Any failure, including an exception from the native call, is ignored; the ids are
            // reset regardless, so later calls see no channel.
            runCatching { library.PassThruDisconnect(channelId) }
            channelId = -1
            protocolId = -1
        }
    }

    /** Disconnect + PassThruClose. Idempotent. */
    fun close(): Unit = synchronized(lock) {
        // Repeat calls return at once, so PassThruClose runs at most once.
        if (closed) return
        closed = true
        disconnectChannel()
        runCatching { library.PassThruClose(deviceId) }
    }

    /** Queue one message; returns the number actually accepted (0 or 1). */
    fun writeMessage(msg: PassThruMsg, timeoutMs: Int): Int =
        synchronized(lock) { writeMessagesLocked(listOf(msg), timeoutMs) }

    fun writeMessages(messages: List<PassThruMsg>, timeoutMs: Int): Int =
        synchronized(lock) { writeMessagesLocked(messages, timeoutMs) }

    private fun writeMessagesLocked(messages: List<PassThruMsg>, timeoutMs: Int): Int {
        ensureConnected()
        if (messages.isEmpty()) return 0
        // toArray backs all the structs with one contiguous native block, so the array goes to the
        // DLL as a single pointer.
        val structs = PassThruMsg().toArray(messages.size) as Array<PassThruMsg>
        for ((i, src) in messages.withIndex()) {
            // A DataSize larger than Data would overrun the copy, so require throws first:
            // DataSize 12 with 10 bytes of Data fails.
            require(src.DataSize in 0..src.Data.size)
            structs[i].ProtocolID = src.ProtocolID
            structs[i].TxFlags = src.TxFlags
            structs[i].DataSize = src.DataSize
            src.Data.copyInto(structs[i].Data, 0, 0, src.DataSize)
        }
        // Pushes the Java fields into native memory; without this the DLL would read the freshly
        // allocated contents.
        for (s in structs) s.write()

        // In/out value: it goes in as the number to send and comes back as the number the DLL
        // accepted.
        val count = IntByReference(messages.size)
        val status = library.PassThruWriteMsgs(channelId, structs, count, timeoutMs)
        // Three 9s in a row make the count 3, and one success resets it to 0. Other statuses, such
        // as 17, leave it unchanged.
        when {
            status == PassThruStatus.STATUS_NOERROR -> bufferFullCount = 0
            status == 9 -> bufferFullCount++
        }
        // Statuses 9 and 17 come back as a possibly partial count instead of an exception, so
        // callers must compare the result with messages.size.
        if (status != PassThruStatus.STATUS_NOERROR &&
            status != 9 &&
            status != 17
        ) {
            throw J2534Exception(
                "PassThruWriteMsgs: ${PassThruStatus.statusName(status)} — ${getLastErrorText()}",
                status,
            )
        }
        // Clamped to the request: if 3 are sent and the DLL reports 5, the result is 3; a report
        // of -1 gives 0.
        return count.value.coerceIn(0, messages.size)
    }

    /**
     * Blocking poll for up to [count] received messages within [timeoutMs].
     * Status 16 yields an empty list; status 9 still returns whatever was read.
     */
    fun readMessages(count: Int, timeoutMs: Int): List<PassThruMsg> = synchronized(lock) {
        ensureConnected()
        require(count > 0)
        val structs = PassThruMsg().toArray(count) as Array<PassThruMsg>
        // In/out value: capacity on entry, number of messages received on return.
        val n = IntByReference(count)
        val status = library.PassThruReadMsgs(channelId, structs, n, timeoutMs)
        // Checked before the general error test, so this status never throws.
        if (status == 16) {
            return emptyList()
        }
        if (status != PassThruStatus.STATUS_NOERROR &&
            status != 9
        ) {
            throw J2534Exception(
                "PassThruReadMsgs: ${PassThruStatus.statusName(status)} — ${getLastErrorText()}",
                status,
            )
        }
        val result = mutableListOf<PassThruMsg>()
        // Only the first n structs are read back; with count 8 and n 3, three messages are
        // returned. Each call allocates fresh structs.
        for (i in 0 until n.value.coerceIn(0, count)) {
            structs[i].read()
            result += structs[i]
        }
        return result
    }

    fun startPeriodicMessage(msg: PassThruMsg, timeoutMs: Int): Int = synchronized(lock) {
        ensureConnected()
        val id = IntByReference(0)
        val status = library.PassThruStartPeriodicMsg(channelId, msg, id, timeoutMs)
        if (status != PassThruStatus.STATUS_NOERROR) {
            throw J2534Exception(
                "PassThruStartPeriodicMsg: ${PassThruStatus.statusName(status)} — ${getLastErrorText()}",
                status,
            )
        }
        // The DLL-assigned id that stopPeriodicMessage takes later.
        id.value
    }

    fun stopPeriodicMessage(msgId: Int) = synchronized(lock) {
        // Best-effort: does nothing without a channel and ignores errors, so it can run during
        // teardown.
        if (channelId >= 0) runCatching { library.PassThruStopPeriodicMsg(channelId, msgId) }
    }

    fun startMessageFilter(
        type: Int,
        mask: PassThruMsg?,
        pattern: PassThruMsg?,
        flowControl: PassThruMsg?,
    ): Int = synchronized(lock) {
        ensureConnected()
        // Each non-null filter struct is synced to native memory; a null one goes to the DLL as a
        // null pointer.
        mask?.write()
        pattern?.write()
        flowControl?.write()
        val id = IntByReference(0)
        val status = library.PassThruStartMsgFilter(channelId, type, mask, pattern, flowControl, id)
        if (status != PassThruStatus.STATUS_NOERROR) {
            throw J2534Exception(
                "PassThruStartMsgFilter: ${PassThruStatus.statusName(status)} — ${getLastErrorText()}",
                status,
            )
        }
        // The filter id that stopMessageFilter takes later.
        id.value
    }

    fun stopMessageFilter(filterId: Int) = synchronized(lock) {
        if (channelId >= 0) runCatching { library.PassThruStopMsgFilter(channelId, filterId) }
    }

    fun clearRxBuffer() = ioctl(PassThruIoctl.CLEAR_RX_BUFFER)
    fun clearTxBuffer() = ioctl(PassThruIoctl.CLEAR_TX_BUFFER)
    fun clearPeriodicMessages() = ioctl(PassThruIoctl.CLEAR_PERIODIC_MSGS)
    fun clearMessageFilters() = ioctl(PassThruIoctl.CLEAR_MSG_FILTERS)

    /** Best-effort channel ioctl: a no-op without a channel; only device errors are thrown. */
    private fun ioctl(ioctlId: Int): Unit = synchronized(lock) {
        // Does nothing when there is no channel, instead of failing the way ensureConnected does.
        if (channelId < 0) return
        val status = library.PassThruIoctl(channelId, ioctlId, null, null)
        if (status != PassThruStatus.STATUS_NOERROR) {
            val e = J2534Exception(
                "PassThruIoctl($ioctlId): ${PassThruStatus.statusName(status)} — ${getLastErrorText()}",
                status,
            )
            // Failures that isDeviceError does not classify as device errors are dropped, so a
            // buffer clear can fail without any signal.
            if (isDeviceError(e)) throw e
        }
    }

    /** Device battery voltage in volts (the DLL reports millivolts). Device-level ioctl. */
    fun readBatteryVoltage(): Double = synchronized(lock) {
        val ref = IntByReference(0)
        // Uses deviceId, not channelId, so it works without connect; the DLL writes the reading
        // through ref's pointer.
        val status = library.PassThruIoctl(deviceId, PassThruIoctl.READ_VBATT, null, ref.pointer)
        if (status != PassThruStatus.STATUS_NOERROR) {
            throw J2534Exception(
                "PassThruIoctl(READ_VBATT): ${PassThruStatus.statusName(status)} — ${getLastErrorText()}",
                status,
            )
        }
        // For example, a DLL value of 12480 becomes 12.48.
        ref.value / 1000.0
    }

    /**
     * Firmware / DLL / API version strings (PassThruReadVersion), or null when the
     * DLL lacks the entry point or reports a non-device error. Device-level.
     */
    fun readVersion(): J2534Version? = synchronized(lock) {
        // Fixed 80-byte buffers for the DLL to fill with NUL-padded text.
        val fw = ByteArray(80)
        val dll = ByteArray(80)
        val api = ByteArray(80)
        val status = try {
            library.PassThruReadVersion(deviceId, fw, dll, api)
        } catch (t: LinkageError) {
            return@synchronized null
        }
        if (status != PassThruStatus.STATUS_NOERROR) {
            val e = J2534Exception(
                "PassThruReadVersion: ${PassThruStatus.statusName(status)}",
                status,
            )
            if (isDeviceError(e)) throw e
            return@synchronized null
        }
        J2534Version(fw.decodeAscii(), dll.decodeAscii(), api.decodeAscii())
    }

    /**
     * ISO-9141/14230 5-baud init. Sends [address] and returns up to two bytes
     * reported back by the adapter.
     */
    fun fiveBaudInit(address: Int): ByteArray = synchronized(lock) {
        ensureConnected()
        // toByte keeps only the low 8 bits, so an address of 0x133 sends 0x33.
        val input = Memory(1).apply { setByte(0, address.toByte()) }
        // Header for the input: byte count 1 and a pointer to the address byte, written out before
        // the call.
        val inBuf = SByteArray().apply {
            numOfBytes = 1
            bytePtr = input
            write()
        }
        // Two-byte output area. The header advertises that capacity, and the DLL may lower
        // numOfBytes to the count it actually returns.
        val outBuf = Memory(2)
        val outHdr = SByteArray().apply {
            numOfBytes = 2
            bytePtr = outBuf
            write()
        }
        val status = library.PassThruIoctl(channelId, PassThruIoctl.FIVE_BAUD_INIT, inBuf.pointer, outHdr.pointer)
        // Read back before the status check so that numOfBytes holds the DLL's update when it is
        // used.
        outHdr.read()
        if (status != PassThruStatus.STATUS_NOERROR) {
            throw J2534Exception(
                "PassThruIoctl(FIVE_BAUD_INIT): ${PassThruStatus.statusName(status)} — ${getLastErrorText()}",
                status,
            )
        }
        // The clamp keeps the copy inside the two-byte buffer: a reported 5 gives 2 bytes, and 0
        // gives an empty array.
        outBuf.getByteArray(0, outHdr.numOfBytes.coerceIn(0, 2))
    }

    /** ISO-9141/14230 fast init. Sends [input] and returns the response message. */
    fun fastInit(input: PassThruMsg): PassThruMsg = synchronized(lock) {
        ensureConnected()
        // Both structs are synced so the DLL sees their current native contents; output is read
        // back only on success.
        input.write()
        val output = PassThruMsg().apply { write() }
        val status = library.PassThruIoctl(channelId, PassThruIoctl.FAST_INIT, input.pointer, output.pointer)
        if (status != PassThruStatus.STATUS_NOERROR) {
            throw J2534Exception(
                "PassThruIoctl(FAST_INIT): ${PassThruStatus.statusName(status)} — ${getLastErrorText()}",
                status,
            )
        }
        output.read()
        output
    }

    /** Human-readable message from the DLL's PassThruGetLastError, or a stub. */
    fun getLastErrorText(): String {
        // Fixed 80-byte buffer that PassThruGetLastError fills.
        val buf = ByteArray(80)
        return try {
            library.PassThruGetLastError(buf)
            // Trailing NULs and whitespace are stripped. Blank text or any Throwable falls back to
            // the same placeholder, so building an error message never throws.
            buf.decodeToString().trimEnd('\u0000').trim().ifBlank { "(no description)" }
        } catch (e: Throwable) {
            "(no description)"
        }
    }

    private fun ensureConnected() {
        // Throws IllegalStateException, not J2534Exception, when no channel is open.
        check(channelId >= 0) { "not connected" }
    }

    private fun ByteArray.decodeAscii(): String {
        // Strips the NUL padding the DLL leaves after the text, then any surrounding whitespace.
        return String(this, Charsets.US_ASCII).trimEnd('\u0000').trim()
    }

    companion object {
        /**
         * Open a J2534 device by loading its DLL through the logging wrapper
         * (which is given [onLog]) and calling PassThruOpen.
         */
        fun open(device: J2534Device, onLog: (String) -> Unit): J2534Connection {
            val library = try {
                // The log prefix records the DLL path and the current process id.
                J2534Lib.load(device.dllPath).wrap(
                    "dll=${device.dllPath} pid=${ProcessHandle.current().pid()}",
                    onLog,
                )
            } catch (e: UnsatisfiedLinkError) {
                throw J2534Exception(
                    "Не удалось загрузить DLL (разрядность JVM и DLL не совпадает): ${device.dllPath}",
                    -1,
                )
            }
            val deviceId = IntByReference(0)
            // Passes a null name and receives the device id through deviceId.
            val status = library.PassThruOpen(null, deviceId)
            if (status != PassThruStatus.STATUS_NOERROR) {
                // No close is attempted, because no device id was obtained.
                throw J2534Exception("PassThruOpen: ${PassThruStatus.statusName(status)}", status)
            }
            // The constructor is private, so this is the only way to create a connection.
            return J2534Connection(library, deviceId.value, device)
        }
    }
}
