// Local stand-in for the Supabase backend, written from the app's callers (team/SupabaseTeamRepository
// membershipChanges): the Phoenix websocket supabase-kt's Realtime plugin opens. phx_join is answered
// with an id per postgres_changes binding, heartbeats are answered, and every change of the stored data
// goes as a "postgres_changes" event to each channel whose binding (schema, table, event, filter) matches.
package stubs.supabase

import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class Realtime(private val s: SupabaseStandIn) {
    private class Binding(val id: Int, val config: JsonObject) {
        fun text(key: String) = (config[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
    }
    private class Joined(val topic: String, val joinRef: String?, val bindings: List<Binding>)
    private inner class Connection(val v2: Boolean) {
        val out = Channel<String>(Channel.UNLIMITED)
        val channels = CopyOnWriteArrayList<Joined>()
        fun send(topic: String, event: String, payload: JsonElement, ref: String?, joinRef: String?) {
            val text = if (v2) JsonArray(listOf(json(joinRef), json(ref), json(topic), json(event), payload)).toString()
            else obj("topic" to topic, "event" to event, "payload" to payload, "ref" to ref, "join_ref" to joinRef).toString()
            out.trySend(text)
        }
    }

    private val connections = CopyOnWriteArrayList<Connection>()
    private val ids = AtomicInteger(1000)

    fun route(route: Route) = route.webSocket("/realtime/v1/websocket") {
        val connection = Connection(call.request.queryParameters["vsn"]?.startsWith("2") == true)
        connections += connection
        val writer = launch { connection.out.consumeEach { send(Frame.Text(it)) } }
        try {
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                val message = wireJson.parseToJsonElement(frame.readText())
                val (joinRef, ref, topic, event, payload) = if (message is JsonArray) {
                    message.map { it }
                } else {
                    val o = message.jsonObject
                    listOf(o["join_ref"] ?: JsonNull, o["ref"] ?: JsonNull, o["topic"] ?: JsonNull, o["event"] ?: JsonNull, o["payload"] ?: JsonObject(emptyMap()))
                }
                connection.handle(joinRef.textOrNull(), ref.textOrNull(), topic.jsonPrimitive.content, event.jsonPrimitive.content,
                    payload as? JsonObject ?: JsonObject(emptyMap()))
            }
        } finally {
            connections -= connection
            connection.out.close()
            writer.cancel()
        }
    }

    private fun JsonElement.textOrNull() = (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

    private fun Connection.handle(joinRef: String?, ref: String?, topic: String, event: String, payload: JsonObject) {
        val ok = { response: JsonObject -> send(topic, "phx_reply", obj("status" to "ok", "response" to response), ref, joinRef) }
        when (event) {
            "phx_join" -> {
                val config = payload["config"] as? JsonObject
                val wanted = (config?.get("postgres_changes") as? JsonArray).orEmpty()
                val bindings = wanted.map { Binding(ids.incrementAndGet(), it.jsonObject) }
                channels.removeIf { it.topic == topic }
                channels += Joined(topic, joinRef ?: ref, bindings)
                ok(obj("postgres_changes" to bindings.map { JsonObject(it.config + ("id" to JsonPrimitive(it.id))) }))
                if (bindings.isNotEmpty()) {
                    send(topic, "system", obj("status" to "ok", "message" to "Subscribed to PostgreSQL", "extension" to "postgres_changes",
                        "channel" to topic.removePrefix("realtime:")), null, joinRef ?: ref)
                }
            }
            "phx_leave" -> {
                channels.removeIf { it.topic == topic }
                ok(JsonObject(emptyMap()))
                send(topic, "phx_close", JsonObject(emptyMap()), ref, joinRef)
            }
            "access_token" -> Unit
            else -> if (ref != null) ok(JsonObject(emptyMap()))
        }
    }

    /** Sends each change to the bindings it matches. */
    fun publish(changes: List<Change>) {
        // Every channel with a matching binding gets the change, whoever joined it. Supabase
        // Realtime passes postgres_changes through the table's row-level security for each
        // subscriber.
        for (change in changes) for (connection in connections) for (joined in connection.channels) {
            val matched = joined.bindings.filter { matches(it, change) }
            if (matched.isEmpty()) continue
            // Every column is declared text here, and old_record holds the whole prior row.
            // Supabase sends the real column types and, without REPLICA IDENTITY FULL, only the
            // primary key in old_record.
            val data = obj("schema" to "public", "table" to change.table, "commit_timestamp" to now().toString(), "type" to change.type,
                "columns" to change.record.keys.map { mapOf("name" to it, "type" to "text") },
                "record" to if (change.type == "DELETE") JsonObject(emptyMap()) else change.record,
                "old_record" to if (change.type == "INSERT") JsonObject(emptyMap()) else change.oldRecord, "errors" to null)
            connection.send(joined.topic, "postgres_changes", obj("ids" to matched.map { it.id }, "data" to data), null, joined.joinRef)
        }
    }

    private fun matches(binding: Binding, change: Change): Boolean {
        if ((binding.text("schema") ?: "public") != "public" || binding.text("table") != change.table) return false
        val event = binding.text("event") ?: "*"
        if (event != "*" && event != change.type) return false
        val filter = binding.text("filter") ?: return true
        val column = filter.substringBefore("=")
        // Only the eq operator is read here. A filter with another operator that Supabase Realtime
        // supports, such as neq or in, matches no ordinary value. For example, status=eq.open
        // gives column status and value open.
        val value = filter.substringAfter("=eq.", missingDelimiterValue = "\u0000")
        return listOf(change.record, change.oldRecord).any { (it[column] as? JsonPrimitive)?.content == value }
    }
}

private fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()
