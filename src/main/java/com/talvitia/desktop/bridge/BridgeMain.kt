/*
 * Runs a TCP server bound to loopback that turns one-line text commands into calls on a
 * J2534Connection. main accepts sockets and hands each one to handle on its own daemon thread.
 * handle reads lines until end of stream, splits each line into a command word and the rest, and
 * dispatches on the word. Each client holds at most one open connection at a time, in a local
 * variable that OPEN replaces and CLOSE clears. Any throw inside a command becomes a
 * Bridge.formatError reply, so one bad command does not end the session.
 */
package com.talvitia.desktop.bridge

import com.talvitia.desktop.j2534.J2534Connection
import com.talvitia.desktop.j2534.J2534Device
import com.talvitia.desktop.j2534.TraceCompactor
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Instant
import java.util.UUID

/**
 * Local TCP bridge serving line-based J2534 commands, one thread per client.
 */
fun main(args: Array<String>) {
    // A missing or non-numeric first argument falls back to port 25343.
    val port = args.firstOrNull()?.toIntOrNull() ?: 25343
    println("J2534 bridge listening on port $port")
    val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    // Closing the server at shutdown makes accept throw, which lets the accept loop below end.
    Runtime.getRuntime().addShutdownHook(Thread {
        runCatching { server.close() }
    })
    while (!server.isClosed) {
        try {
            val socket = server.accept()
            val thread = Thread({ handle(socket) }, "bridge-client")
            // Daemon threads let the JVM exit without waiting for connected clients.
            thread.isDaemon = true
            thread.start()
        } catch (e: Exception) {
            // Once the server is closed, the failing accept is expected and is not printed.
            if (!server.isClosed) e.printStackTrace()
        }
    }
}

private fun handle(socket: Socket) {
    val br = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
    // Autoflush sends each println to the client straight away.
    val pw = PrintWriter(socket.getOutputStream(), true, Charsets.UTF_8)
    var device: J2534Connection? = null
    // Short random id that tags every trace line from this client.
    val connectionId = UUID.randomUUID().toString().take(8)
    var commandCount = 0L
    // With a managed log, traces go to stdout only; otherwise they are compacted and echoed to the client.
    val managedLog = java.lang.Boolean.getBoolean("txsd.bridge.managedLog")
    val traceCompactor = TraceCompactor(::println)
    // Each trace line carries the process id, the connection id and the current commandCount. The
    // count is incremented before COMMAND-BEGIN, so the begin and error traces of one command
    // share its number.
    fun trace(command: String) {
        val line = "bridge_pid=${ProcessHandle.current().pid()} connection=$connectionId command=$commandCount $command"
        if (managedLog) {
            println("TRACE ${Instant.now()} $line")
        } else {
            traceCompactor.accept("${Instant.now()} $line")
            pw.println("TRACE $line")
        }
    }
    try {
        while (true) {
            // readLine returns null when the client closes its side, which ends the session and
            // runs the cleanup in finally.
            val line = br.readLine() ?: break
            if (line.isBlank()) continue
            // Splits at the first space, so "READ 4 100" gives cmd READ and rest "4 100"; a line
            // with no space gives an empty rest.
            val sp = line.indexOf(' ')
            val cmd = if (sp < 0) line else line.substring(0, sp)
            val rest = if (sp < 0) "" else line.substring(sp + 1)
            commandCount++
            val started = System.nanoTime()
            // PING is answered without a trace, which keeps health checks out of the log.
            if (cmd != "PING") trace("COMMAND-BEGIN $cmd")
            try {
                when (cmd) {
                    "PING" -> pw.println("OK TXSD_BRIDGE_3 pid=${ProcessHandle.current().pid()} log=${System.getProperty("txsd.bridge.log", "external")}")
                    "OPEN" -> {
                        // Closes any previous connection, then clears device before opening, so a
                        // failed open leaves no closed connection in place.
                        device?.close()
                        val info = J2534Device(rest, "bridge", rest, "32-bit", "x86")
                        device = null
                        device = J2534Connection.open(info) { command ->
                            trace(command)
                        }
                        pw.println("OK")
                    }
                    "CLOSE" -> { device?.close(); device = null; pw.println("OK") }
                    "CONNECT" -> {
                        val d = device ?: throw IllegalStateException("device not opened")
                        // The wire order is protocol, baud, flags, but connect receives them as
                        // protocol, flags, baud. Fewer than three fields throws and is reported as
                        // an error; extra fields are ignored.
                        val (p, b, f) = rest.split(' ')
                        d.connect(p.toInt(), f.toInt(), b.toInt()); pw.println("OK")
                    }
                    "DISCONNECT" -> { device?.disconnect(); pw.println("OK") }
                    "READ" -> {
                        val d = device ?: throw IllegalStateException("device not opened")
                        val (count, timeoutMs) = rest.split(' ')
                        val msgs = d.readMessages(count.toInt(), timeoutMs.toInt())
                        // The reply is a count line followed by that many message lines.
                        pw.println("OK ${msgs.size}")
                        for (m in msgs) pw.println(Bridge.formatMsg(m))
                    }
                    "WRITE" -> {
                        val d = device ?: throw IllegalStateException("device not opened")
                        // The first field is an integer passed as writeMessage's second argument,
                        // and everything after the first space is the message. A missing message
                        // makes parts[1] throw.
                        val parts = rest.split(' ', limit = 2)
                        val n = d.writeMessage(Bridge.parseMsg(parts[1]), parts[0].toInt())
                        pw.println(Bridge.formatOk(n, d.bufferFullCount))
                    }
                    "WRITE_MANY" -> {
                        val d = device ?: throw IllegalStateException("device not opened")
                        val parts = rest.split(' ', limit = 2)
                        val payload = parts[1]
                        // Messages are separated by semicolons; blank segments, such as the one
                        // after a trailing semicolon, are dropped.
                        val msgs = payload.split(';').filter { it.isNotBlank() }.map { Bridge.parseMsg(it) }
                        val n = d.writeMessages(msgs, parts[0].toInt())
                        pw.println(Bridge.formatOk(n, d.bufferFullCount))
                    }
                    "PERIODIC" -> {
                        val d = device ?: throw IllegalStateException("device not opened")
                        val parts = rest.split(' ', limit = 2)
                        val mid = d.startPeriodicMessage(Bridge.parseMsg(parts[1]), parts[0].toInt())
                        pw.println("OK $mid")
                    }
                    "STOPPERIODIC" -> {
                        val d = device ?: throw IllegalStateException("device not opened")
                        d.stopPeriodicMessage(rest.toInt()); pw.println("OK")
                    }
                    "CLEARPERIODIC" -> { device?.clearPeriodicMessages(); pw.println("OK") }
                    "FILTER" -> {
                        val d = device ?: throw IllegalStateException("device not opened")
                        val parts = rest.split(' ', limit = 2)
                        // Takes up to three semicolon-separated items, where NONE means null;
                        // missing items also become null, so "1 A;NONE" passes A, null, null.
                        val items = parts[1].split(';').map { if (it == "NONE") null else Bridge.parseMsg(it) }
                        val filterId = d.startMessageFilter(parts[0].toInt(), items.getOrNull(0), items.getOrNull(1), items.getOrNull(2))
                        pw.println("OK $filterId")
                    }
                    "STOPFILTER" -> {
                        val d = device ?: throw IllegalStateException("device not opened")
                        d.stopMessageFilter(rest.toInt()); pw.println("OK")
                    }
                    "CLEARFILTERS" -> { device?.clearMessageFilters(); pw.println("OK") }
                    "CLEARRX" -> { device?.clearRxBuffer(); pw.println("OK") }
                    "CLEARTX" -> { device?.clearTxBuffer(); pw.println("OK") }
                    "VBATT" -> {
                        val d = device ?: throw IllegalStateException("device not opened")
                        pw.println("OK ${d.readBatteryVoltage()}")
                    }
                    "VERSION" -> {
                        val d = device ?: throw IllegalStateException("device not opened")
                        // A null version becomes an error reply rather than an OK with empty
                        // fields.
                        val version = d.readVersion() ?: throw IllegalStateException("PassThruReadVersion unavailable")
                        pw.println("OK ${version.firmware}|${version.dll}|${version.api}")
                    }
                    "FASTINIT" -> {
                        val d = device ?: throw IllegalStateException("device not opened")
                        val resp = d.fastInit(Bridge.parseMsg(rest.trim()))
                        pw.println("OK ${Bridge.formatMsg(resp)}")
                    }
                    "FIVEBAUD" -> {
                        val d = device ?: throw IllegalStateException("device not opened")
                        val kb = d.fiveBaudInit(rest.trim().toInt())
                        // Each returned value is written as two uppercase hex digits, with no
                        // separator.
                        pw.println("OK ${kb.joinToString("") { b -> "%02X".format(b) }}")
                    }
                    else -> pw.println("ERR unknown command: $cmd")
                }
            } catch (e: Throwable) {
                // Elapsed time is truncated to whole milliseconds.
                trace("COMMAND-ERROR $cmd elapsed_ms=${(System.nanoTime() - started) / 1_000_000} error=$e")
                pw.println(Bridge.formatError(e))
            }
        }
    } finally {
        // Close failures are swallowed, so the trace summary is still flushed and the socket still
        // closed.
        runCatching { device?.close() }
        traceCompactor.flushSummary()
        runCatching { socket.close() }
    }
}
