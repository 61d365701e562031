/*
 * Starts the bridge's `main` once, in a daemon thread on a free local port, and drives its line
 * protocol over TCP with a fresh socket per test. Most tests open the library named by the
 * j2534.stub system property, connect with protocol 6 at 500000 baud and then check the exact
 * reply strings. Client sets aside the TRACE lines that arrive before a reply, so the assertions
 * see only replies. All tests share one bridge and one device, so each client sends CLOSE when it
 * closes, which lets the next test OPEN again.
 */
package com.talvitia.desktop.bridge

import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Drives the bridge that `main` serves over TCP, against the stand-in device library built from stubs/. */
class BridgeMainTest {
    companion object {
        /**
         * Read once per class; if the property is unset, interpolation sends the text "null" to
         * OPEN.
         */
        private val stub = System.getProperty("j2534.stub")

        /**
         * The lazy block starts the bridge the first time any Client is built; later tests reuse
         * the same port and the same running bridge.
         */
        private val port: Int by lazy {
            // Binding port 0 lets the OS choose a free port; the socket is released at once so
            // `main` can bind that port.
            val free = ServerSocket(0).use { it.localPort }
            Thread { main(arrayOf(free.toString())) }.apply { isDaemon = true }.start()
            // Polls up to 100 times, 50 ms apart (about 5 s), and treats the first successful
            // connection as proof that `main` is listening.
            repeat(100) {
                if (runCatching { Socket("127.0.0.1", free).close() }.isSuccess) return@lazy free
                Thread.sleep(50)
            }
            error("bridge did not start")
        }
    }

    /** A bridge client; closing sends CLOSE so the device is released before the next test opens it. */
    private class Client : AutoCloseable {
        private val socket = Socket("127.0.0.1", port)
        private val reader = socket.getInputStream().bufferedReader()
        private val writer = PrintWriter(socket.getOutputStream(), true)
        val traces = mutableListOf<String>()

        /** Sends [line] and returns its reply, keeping the TRACE lines before it in [traces]. */
        fun send(line: String): String {
            writer.println(line)
            // A closed stream makes readLine return null, which fails here instead of looping.
            while (true) {
                val reply = reader.readLine()
                if (reply.startsWith("TRACE ")) traces += reply else return reply
            }
        }

        /** READ's reply and the message lines that follow it. */
        fun read(count: Int): List<String> {
            // The reply is "OK n", followed by exactly n message lines; "OK 1" plus one line gives
            // a two-element list.
            val reply = send("READ $count 0")
            // Reading all n lines keeps the stream aligned for the next command; an ERR reply
            // fails in toInt.
            return listOf(reply) + List(reply.removePrefix("OK ").toInt()) { reader.readLine() }
        }

        /** A message line without its timestamp, which the device sets. */
        fun untimed(line: String) = line.split('|').filterIndexed { i, _ -> i != 3 }.joinToString("|")

        /**
         * Waits for CLOSE's reply before closing the socket, so the release has finished before
         * the next test opens the device.
         */
        override fun close() {
            send("CLOSE")
            socket.close()
        }
    }

    /**
     * `use` closes the client even when an assertion inside the block fails.
     */
    private fun connected(block: Client.() -> Unit) = Client().use {
        assertEquals("OK", it.send("OPEN $stub"))
        assertEquals("OK", it.send("CONNECT 6 500000 0"))
        it.block()
    }

    /**
     * Filter type 1 with one-byte 00 messages in the first two parts and NONE in the third.
     */
    private val passAll = "FILTER 1 6|0|0|0|1|00|0;6|0|0|0|1|00|0;NONE"

    @Test
    fun `answers PING and refuses unknown or unopened commands`() = Client().use {
        // The pid matches this JVM because `main` runs in-process; log=external appears while
        // txsd.bridge.managedLog is unset.
        assertEquals("OK TXSD_BRIDGE_3 pid=${ProcessHandle.current().pid()} log=external", it.send("PING"))
        assertEquals("ERR unknown command: FOO", it.send("FOO"))
        assertEquals("ERR BRIDGE|device not opened", it.send("VBATT"))
    }

    @Test
    fun `opens and closes the device library`() = Client().use {
        // A library that fails to load is reported in the J2534 error form with code -1.
        assertTrue(it.send("OPEN /missing/libj2534.so").startsWith("ERR J2534|-1|"))
        assertEquals("OK", it.send("OPEN $stub"))
        assertEquals("OK", it.send("CLOSE"))
        assertEquals("ERR BRIDGE|device not opened", it.send("VBATT"))
    }

    @Test
    fun `connects in protocol, baud, flags order and disconnects`() = connected {
        assertTrue(send("CONNECT 6 0 1").startsWith("ERR J2534|25|"))
        // The protocol shows in hex (11 becomes 0x0B), then the status name and the library's text
        // after an em dash.
        assertEquals(
            "ERR J2534|3|PassThruConnect(protocol=0x0B): ERR_INVALID_PROTOCOL_ID — protocol not supported by the stub",
            send("CONNECT 11 500000 0"),
        )
        assertEquals("OK", send("CONNECT 6 500000 0"))
        assertEquals("OK", send("DISCONNECT"))
        // After DISCONNECT, channel commands fail with a BRIDGE error, not a J2534 one.
        assertEquals("ERR BRIDGE|not connected", send("READ 1 0"))
    }

    @Test
    fun `writes and reads through a pass filter until the queue is full`() = connected {
        assertEquals("OK 1", send(passAll))
        assertEquals("OK 1", send("WRITE 100 6|0|0|0|3|070102|0"))
        val (reply, line) = read(4)
        assertEquals("OK 1", reply)
        assertEquals("6|0|0|3|070102|0", untimed(line))
        val many = (0 until 9).joinToString(";") { "6|0|0|0|2|07%02X|0".format(it) }
        // Of the nine messages, 8 are accepted and the reply carries WT=1; the next single write
        // is refused with WT=2.
        assertEquals("OK 8 WT=1", send("WRITE_MANY 100 $many"))
        assertEquals("OK 0 WT=2", send("WRITE 100 6|0|0|0|1|07|0"))
        // The reply line plus the 8 queued lines makes 9.
        assertEquals(9, read(10).size)
        assertEquals(listOf("OK 0"), read(1))
    }

    @Test
    fun `starts, stops and clears periodic messages, filters and buffers`() = connected {
        assertEquals("OK 1", send(passAll))
        assertEquals("OK 1", send("PERIODIC 5 6|0|0|0|2|3E00|0"))
        // The 30 ms pause lets the 5-unit periodic message be sent before READ.
        Thread.sleep(30)
        assertEquals(listOf("OK 1", "6|0|0|2|3E00|0"), read(4).map(::untimed))
        assertEquals("OK", send("STOPPERIODIC 1"))
        assertEquals("OK 1", send("PERIODIC 5 6|0|0|0|2|3E00|0"))
        assertEquals("OK", send("CLEARPERIODIC"))
        Thread.sleep(30)
        assertEquals(listOf("OK 0"), read(4))

        // With filter 1 stopped, no filter is left to pass messages, so the unchecked WRITE puts
        // nothing in the queue.
        assertEquals("OK", send("STOPFILTER 1"))
        send("WRITE 0 6|0|0|0|1|07|0")
        assertEquals(listOf("OK 0"), read(1))
        assertEquals("OK 1", send(passAll))
        assertEquals("OK", send("CLEARFILTERS"))
        send("WRITE 0 6|0|0|0|1|07|0")
        assertEquals(listOf("OK 0"), read(1))
        // Filter type 3 is refused with status 4.
        assertTrue(send("FILTER 3 6|0|0|0|1|00|0;6|0|0|0|1|00|0;NONE").startsWith("ERR J2534|4|"))

        assertEquals("OK 1", send(passAll))
        send("WRITE 0 6|0|0|0|1|07|0")
        // Clearing both buffers after a write leaves nothing to read.
        assertEquals("OK", send("CLEARTX"))
        assertEquals("OK", send("CLEARRX"))
        assertEquals(listOf("OK 0"), read(1))
    }

    @Test
    fun `reads battery, version and runs both inits`() = connected {
        assertEquals("OK 12.0", send("VBATT"))
        assertEquals("OK stub-1.0|stub-1.0|04.04", send("VERSION"))
        // FASTINIT takes the request message line and replies with the response message line.
        assertEquals("OK 6|0|0|0|3|C1EF8F|0", send("FASTINIT 6|0|0|0|2|8133|0"))
        assertEquals("OK 0808", send("FIVEBAUD 51"))
        // Address 52 times out with status 9, and the error names the ioctl.
        assertTrue(send("FIVEBAUD 52").startsWith("ERR J2534|9|PassThruIoctl(FIVE_BAUD_INIT): ERR_TIMEOUT"))
    }

    @Test
    fun `traces API calls to the client unless the log is managed`() {
        Client().use {
            it.send("OPEN $stub")
            it.send("CONNECT 11 500000 0")
            val api = it.traces.filter { line -> " API-" in line }
            // The four lines are begin and end for PassThruOpen (seq=1) and for PassThruConnect
            // (seq=2).
            assertEquals(4, api.size)
            assertTrue(api[0].contains("API-BEGIN") && api[0].contains("seq=1 api=PassThruOpen"))
            assertTrue(api[1].contains("seq=1 api=PassThruOpen rc=0 status=STATUS_NOERROR"))
            assertTrue(api[3].contains("seq=2 api=PassThruConnect rc=3 status=ERR_INVALID_PROTOCOL_ID"))
            assertTrue(api[3].endsWith("error=protocol not supported by the stub"))
        }
        // The bridge is already running in this JVM, so this passes only if the property is read
        // after startup.
        System.setProperty("txsd.bridge.managedLog", "true")
        try {
            Client().use {
                it.send("OPEN $stub")
                it.send("VBATT")
                assertEquals(emptyList(), it.traces)
            }
        } finally {
            // Cleared in `finally` so that later tests still receive traces.
            System.clearProperty("txsd.bridge.managedLog")
        }
    }
}
