/*
 * Wraps backend JSON endpoints and a Store as suspend calls. Reads fetch a path under baseUrl and
 * decode the reply, while spend and verify also send a JSON body. purchase and restore get tokens
 * from the Store and post each one to verify with its product ID and kind, one after another. A
 * failing token stops the rest, and the verify replies are discarded.
 */
package com.dallalin

import android.app.Activity
import com.dallalin.billing.*
import com.dallalin.model.*
import java.net.*
import kotlinx.coroutines.*
import kotlinx.serialization.json.*

class DallaLinClient(private val baseUrl: String, private val store: Store) {
    suspend fun offerings() = call<OfferingsResponse>("offerings").current

    suspend fun resolve(placement: String) = call<ResolveResponse>("placements/$placement")

    suspend fun balance(productIdentifier: String) = call<ConsumableBalance>("balances/$productIdentifier")

    suspend fun spend(productIdentifier: String, units: Int, idempotencyKey: String, note: String?) =
        call<ConsumableSpendResult>("spend", Json.encodeToString(SpendRequest(productIdentifier, units, idempotencyKey, note)))

    suspend fun products(ids: List<String>) = store.products(ids).associateBy { it.productId }

    suspend fun purchase(activity: Activity, productId: String, price: ProductPrice) = verify(mapOf(store.purchase(activity, productId) to price))

    // With nothing owned, this throws an IllegalStateException that has no message, so the paywall
    // shows its restore fallback text.
    suspend fun restore() = verify(store.owned().ifEmpty { throw IllegalStateException() })

    private suspend fun verify(purchases: Map<String, ProductPrice>) = purchases.forEach { (token, price) ->
        call<JsonElement>("verify", Json.encodeToString(VerifyRequest(price.productId, token, price.kind)))
    }

    // Runs on the IO dispatcher. A given body is written first, which turns the HttpURLConnection
    // request from a GET into a POST.
    private suspend inline fun <reified T> call(path: String, body: String? = null): T = withContext(Dispatchers.IO) {
        val connection = URL("$baseUrl/$path").openConnection()
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        Json.decodeFromString(connection.inputStream.reader().use { it.readText() })
    }
}
