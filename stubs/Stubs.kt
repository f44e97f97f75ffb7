// Stand-ins: Backend for the DallaLin backend, an HTTP server that serves stubs/backend.json by path and
// keeps its state in memory; UnpaidStore for the app store (Google Play billing), which answers unpaid.
package stubs

import android.app.Activity
import com.dallalin.billing.*
import com.dallalin.model.*
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.serialization.json.*

class Backend(port: Int) {
    private val data = Json.parseToJsonElement(File("stubs/backend.json").readText()).jsonObject
    private val tokens = mutableSetOf<String>()
    private val balances = mutableMapOf<String, Int>()
    private val spent = mutableMapOf<String, ConsumableSpendResult>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") {
            val answer = runCatching { answer(it.requestURI.path.drop(1), it.requestBody.reader().readText()) }
            it.sendResponseHeaders(if (answer.isSuccess) 200 else 400, 0)
            it.responseBody.use { out -> out.write(answer.getOrDefault("{}").toByteArray()) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    private fun answer(path: String, body: String): String = when (path) {
        "verify" -> Json.decodeFromString<VerifyRequest>(body).run {
            val grant = data["grants"]!!.jsonObject[productId]?.jsonPrimitive?.int ?: 0
            if (tokens.add(purchaseToken) && kind == PurchaseKind.PRODUCT) balances.merge(productId, grant, Int::plus)
            "{}"
        }
        "spend" -> Json.decodeFromString<SpendRequest>(body).run {
            Json.encodeToString(spent.getOrPut(idempotencyKey) {
                val balance = balances[productIdentifier] ?: 0
                val applied = units in 1..balance
                if (applied) balances[productIdentifier] = balance - units
                ConsumableSpendResult(balances[productIdentifier] ?: 0, applied)
            })
        }
        else -> path.removePrefix("balances/").let {
            if (it != path) Json.encodeToString(ConsumableBalance(it, balances[it] ?: 0)) else (data[path] ?: "{}").toString()
        }
    }
}

open class UnpaidStore : Store {
    private val prices = listOf(
        ProductPrice("pro_annual", "Pro Annual", PurchaseKind.SUBSCRIPTION, "39.99".toBigDecimal(), "USD"),
        ProductPrice("coins", "100 Coins", PurchaseKind.PRODUCT, "0.99".toBigDecimal(), "EUR"),
    )

    override suspend fun products(ids: List<String>) = prices.filter { it.productId in ids }

    /**
     * Fails at once without any purchase flow, unlike Google Play billing, which shows one for the
     * product.
     */
    override suspend fun purchase(activity: Activity, productId: String): String = error("This store takes no payments.")

    /**
     * Always empty, unlike Google Play billing, which lists the account's owned purchases.
     */
    override suspend fun owned() = mapOf<String, ProductPrice>()
}
