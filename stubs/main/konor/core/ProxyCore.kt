/*
 * Stand-in for the native proxy core, which no registry serves (on a phone it is a native library).
 * It takes the config JSON and refuses one the core could not run: not JSON, no outbounds, a routing
 * rule's outboundTag / balancerTag or a balancer selector that points at no existing tag. While
 * running it listens on the config's inbound ports on 127.0.0.1 (accepting and closing connections);
 * stop() closes them and returns once the ports are free. It does not proxy traffic. In VPN mode it
 * takes the TUN's descriptor at its start and holds it while running (the service owns and closes it).
 */
package konor.core

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class ProxyCore {

    private val listeners = mutableListOf<ServerSocket>()
    private val acceptors = mutableListOf<Thread>()

    @Volatile
    var isRunning: Boolean = false
        private set

    /** The TUN descriptor the running core reads; null when stopped or without a TUN. */
    @Volatile
    var tunFd: Int? = null
        private set

    /** Starts the core with [config] (and the TUN's [tunFd] in VPN mode); throws with the reason when the core cannot run it. */
    @Synchronized
    fun start(config: String, tunFd: Int? = null) {
        stop()
        val root = try {
            JsonParser.parseString(config).takeIf { it.isJsonObject }?.asJsonObject
        } catch (e: Exception) {
            null
        } ?: throw IllegalArgumentException("failed to load config: not a JSON object")
        val outbounds = objects(root.get("outbounds"))
        if (outbounds.isEmpty()) throw IllegalArgumentException("failed to load config: no outbounds")
        val tags = outbounds.mapNotNull { str(it, "tag") }.toSet()
        val routing = root.get("routing")?.takeIf { it.isJsonObject }?.asJsonObject
        val balancers = objects(routing?.get("balancers"))
        for (b in balancers) {
            for (s in strings(b.get("selector"))) {
                if (tags.none { it.startsWith(s) }) {
                    throw IllegalArgumentException("balancer ${str(b, "tag")}: selector \"$s\" matches no outbound")
                }
            }
        }
        val balancerTags = balancers.mapNotNull { str(it, "tag") }.toSet()
        for (r in objects(routing?.get("rules"))) {
            str(r, "outboundTag")?.let {
                if (it !in tags) throw IllegalArgumentException("routing rule: outbound \"$it\" not found")
            }
            str(r, "balancerTag")?.let {
                if (it !in balancerTags) throw IllegalArgumentException("routing rule: balancer \"$it\" not found")
            }
        }
        val loopback = InetAddress.getByName("127.0.0.1")
        for (inbound in objects(root.get("inbounds"))) {
            val port = str(inbound, "port")?.toIntOrNull() ?: continue
            val server = ServerSocket()
            try {
                server.reuseAddress = true
                server.bind(InetSocketAddress(loopback, port))
            } catch (e: IOException) {
                server.close()
                stop()
                throw IOException("listen tcp 127.0.0.1:$port: ${e.message}", e)
            }
            listeners += server
            acceptors += thread(isDaemon = true, name = "core-inbound-$port") {
                while (!server.isClosed) {
                    try {
                        server.accept().close()
                    } catch (_: IOException) {
                    }
                }
            }
        }
        this.tunFd = tunFd
        isRunning = true
    }

    @Synchronized
    fun stop() {
        listeners.forEach { runCatching { it.close() } }
        listeners.clear()
        // A socket closed while a thread waits in accept() keeps its port until that thread leaves.
        acceptors.forEach { it.join() }
        acceptors.clear()
        tunFd = null
        isRunning = false
    }

    private fun objects(e: JsonElement?): List<JsonObject> =
        (e as? JsonArray)?.filter { it.isJsonObject }?.map { it.asJsonObject }.orEmpty()

    private fun strings(e: JsonElement?): List<String> =
        (e as? JsonArray)?.filter { it.isJsonPrimitive }?.map { it.asString }.orEmpty()

    private fun str(o: JsonObject, key: String): String? =
        o.get(key)?.takeIf { it.isJsonPrimitive }?.asString
}
