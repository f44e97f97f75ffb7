/*
 * Runs the client and paywall under Robolectric against the in-memory Backend and a store that
 * refuses payments, with paid overriding purchase and owned to give token-<id> tokens. The tests
 * check decoded backend replies, one-time consumable credit, idempotent spending and paywall
 * flows. Presentation results and dismissals are recorded in events.
 */
@file:OptIn(ExperimentalTestApi::class)

package com.dallalin

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.*
import com.dallalin.model.ConsumableSpendResult
import com.dallalin.paywall.DallaLinPaywall
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import stubs.*

@RunWith(RobolectricTestRunner::class)
class ExampleTest {
    // Port 0 lets the system pick a free port. JUnit makes a new instance per test, so each test
    // starts with a fresh backend that has no tokens or balances.
    private val backend = Backend(0)
    private val unpaid = DallaLinClient(backend.url, UnpaidStore())

    private val paid = DallaLinClient(backend.url, object : UnpaidStore() {
        override suspend fun purchase(activity: Activity, productId: String) = "token-$productId"

        // Reports the same token that purchase("coins") returns, so buying and restoring coins
        // verify a single token.
        override suspend fun owned() = products(listOf("coins")).associateBy { "token-coins" }
    })
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val events = mutableListOf<String>()

    private fun ComposeUiTest.show(client: DallaLinClient, placement: String) {
        activity.setContent { DallaLinPaywall(client, placement, { events += it }) { events += "dismiss" } }
        // Waits for the coins price, which appears only after products load, so show works only
        // for placements that list coins.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("€0.99").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun ComposeUiTest.tap(vararg texts: String) = texts.forEach { onNodeWithText(it).performClick() }

    /** The example, the app's part: mvn test -Dtest=ExampleTest#example */
    @Test fun example() = runEmptyComposeUiTest {
        println(runBlocking { unpaid.offerings() }!!.packages)
        show(unpaid, "onboarding")
        println(onRoot().printToString())
    }

    @Test fun offeringAndPlacements() = runBlocking {
        assertEquals("pro_monthly", unpaid.offerings()!!.getMonthly()!!.product.productId)
        assertEquals("e1", unpaid.resolve("onboarding").experimentId)
        assertNull(unpaid.resolve("none").paywall)
    }

    @Test fun consumableCreditedOncePerTokenAndSpent() = runBlocking {
        paid.restore()
        // Both restores send token-coins, and the backend credits only the first, so the balance
        // holds one grant of 100.
        paid.restore()
        assertEquals(100, paid.balance("coins").balance)
        assertEquals(ConsumableSpendResult(70, true), paid.spend("coins", 30, "a", null))
        // 71 is more than the 70 left, so nothing is spent.
        assertEquals(ConsumableSpendResult(70, false), paid.spend("coins", 71, "b", null))
        // Reusing key "a" returns the stored result without spending again.
        assertEquals(ConsumableSpendResult(70, true), paid.spend("coins", 30, "a", null))
    }

    @Test fun unpaidPaywall() = runEmptyComposeUiTest {
        show(unpaid, "onboarding")
        // The final assertion shows this back press was swallowed without a dismiss.
        activity.onBackPressedDispatcher.onBackPressed()
        onNodeWithText("Pro Annual").assertIsSelected()
        onNodeWithText("Go Pro").assertExists()
        onNodeWithText("$39.99").assertExists()
        tap("Buy")
        onNodeWithText("This store takes no payments.").assertExists()
        // pro_monthly shows as its raw ID because UnpaidStore has no price for it.
        tap("pro_monthly", "Buy")
        onNodeWithText("This product is unavailable right now.").assertExists()
        tap("Restore purchases")
        onNodeWithText("Nothing to restore.").assertExists()
        assertTrue(events.isEmpty() && !activity.isFinishing)
    }

    @Test fun paidBuyThenClose() = runEmptyComposeUiTest {
        show(paid, "coins")
        tap("Buy")
        waitUntil(timeoutMillis = 10_000) { events.isNotEmpty() }
        tap("Close")
        // Buy reports purchase and then dismisses, and Close adds the second dismiss through the
        // back dispatcher.
        assertEquals(listOf("purchase", "dismiss", "dismiss"), events)
        assertEquals(100, runBlocking { paid.balance("coins") }.balance)
    }
}
