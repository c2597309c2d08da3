// Local stand-in for the Supabase backend, written from the app's callers: PostgREST (/rest/v1) table
// reads with the filters the app sends (eq, in, is, limit), each table limited to what the caller's
// team may see, and POST /rest/v1/rpc/<function> dispatched to the functions in TeamRpc, TaskRpc and
// NotificationRpc.
package stubs.supabase

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** One RPC call: the caller (null for the anon key) and the named parameters of the JSON body. */
class RpcCall(val s: SupabaseStandIn, val caller: String?, val p: JsonObject) {
    fun uid(): String = caller ?: fail("NOT_AUTHENTICATED")
    fun has(key: String) = p.containsKey(key)
    fun str(key: String): String? = p[key]?.takeUnless { it is JsonNull }?.jsonPrimitive?.content
    fun long(key: String): Long? = p[key]?.takeUnless { it is JsonNull }?.jsonPrimitive?.let { it.longOrNull ?: it.content.toDoubleOrNull()?.toLong() }
    fun bool(key: String): Boolean? = p[key]?.takeUnless { it is JsonNull }?.jsonPrimitive?.booleanOrNull
    fun obj(key: String): JsonObject = p[key] as? JsonObject ?: JsonObject(emptyMap())
    fun list(key: String): List<String> = (p[key] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()
}

typealias Rpc = Store.(RpcCall) -> JsonElement

val rpcs: Map<String, Rpc> by lazy { teamRpcs + taskRpcs + notificationRpcs }

fun Route.restRoutes(s: SupabaseStandIn) {
    get("/rest/v1/{table}") {
        val table = call.parameters["table"]!!
        val caller = s.userOf(call)
        val query = call.request.queryParameters
        val rows = s.tx { tableRows(table, caller) }
            ?: return@get call.respondJson(pgError("42P01", "relation \"public.$table\" does not exist"), HttpStatusCode.NotFound)
        // The select and order parameters are ignored here, so every column comes back in the
        // order the rows are stored, whereas PostgREST returns only the selected columns, sorted
        // as order asks.
        val filters = query.entries().filter { it.key !in setOf("select", "limit", "offset", "order") }
        var result = rows.filter { row -> filters.all { (column, values) -> values.all { matches(row[column], it) } } }
        query["offset"]?.toIntOrNull()?.let { result = result.drop(it) }
        query["limit"]?.toIntOrNull()?.let { result = result.take(it) }
        call.respondJson(JsonArray(result))
    }

    post("/rest/v1/rpc/{function}") {
        val name = call.parameters["function"]!!
        val text = call.receiveText()
        val params = if (text.isBlank()) JsonObject(emptyMap()) else wireJson.parseToJsonElement(text).jsonObject
        val rpc = rpcs[name]
            ?: return@post call.respondJson(pgError("PGRST202", "Could not find the function public.$name in the schema cache"), HttpStatusCode.NotFound)
        val caller = s.userOf(call)
        try {
            call.respondJson(s.tx { rpc(RpcCall(s, caller, params)) })
        } catch (e: BusinessError) {
            SupabaseStandIn.log("rpc $name -> ${e.message}")
            call.respondJson(pgError("P0001", e.message!!), HttpStatusCode.BadRequest)
        } catch (e: Exception) {
            SupabaseStandIn.log("rpc $name failed: $e")
            call.respondJson(pgError("XX000", e.toString()), HttpStatusCode.InternalServerError)
        }
    }
}

fun pgError(code: String, message: String) = obj("code" to code, "message" to message, "details" to null, "hint" to null)

/** A PostgREST filter value such as eq.x, neq.x, in.(a,b), is.null against one column's value. */
private fun matches(value: JsonElement?, filter: String): Boolean {
    val text = (value as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
    val op = filter.substringBefore('.')
    val arg = filter.substringAfter('.')
    // Only eq, neq, in and is are known here, and any other operator, such as gt, like or a not.
    // prefix, rejects every row, whereas PostgREST applies it and answers a filter it cannot parse
    // with an error.
    return when (op) {
        "eq" -> text == arg
        "neq" -> text != arg
        "in" -> text in arg.removeSurrounding("(", ")").split(',').map { it.trim().removeSurrounding("\"") }
        "is" -> if (arg == "null") text == null else text == arg
        else -> false
    }
}

/** The rows of [table] the caller may read (row-level security of the real backend, as the app assumes it). */
private fun Store.tableRows(table: String, caller: String?): List<JsonObject>? {
    val teamIds = members.filter { it.userId == caller && it.isActive }.map { it.teamId }.toSet()
    return when (table) {
        "team_members" -> members.filter { it.userId == caller || it.teamId in teamIds }.sortedByDescending { it.isActive }.map { it.row() }
        "teams" -> teams.values.filter { it.id in teamIds }.map { it.row() }
        "team_member_roles" -> roles.filter { it.teamId in teamIds }.map { it.row() }
        "leader_members" -> leaderMembers.filter { it.teamId in teamIds }.map { it.row() }
        "profiles" -> {
            val visible = members.filter { it.teamId in teamIds }.map { it.userId }.toSet() + setOfNotNull(caller)
            profiles.values.filter { it.id in visible }.map { it.row() }
        }
        "join_requests" -> joinRequests.filter { it.userId == caller || (it.teamId in teamIds && hasRole(it.teamId, caller.orEmpty(), "admin")) }.map { it.row() }
        else -> null
    }
}
