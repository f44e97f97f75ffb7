/*
 * Shows a paywall for a placement. DallaLinPaywall resolves the placement into a config, and
 * PaywallScreen then loads store prices and keeps the selection, a busy flag and an error text for
 * PaywallScreenContent, drawn in a dialog or a full-screen container. Buy and Restore launch
 * coroutines that set busy, which disables both buttons, call the client, show any failure as text
 * and dismiss on success. The container's dismiss requests count only when the config shows a
 * close button.
 */
package com.dallalin.paywall

import android.app.Activity

import androidx.activity.compose.*
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.*
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.dallalin.DallaLinClient
import com.dallalin.billing.ProductPrice
import com.dallalin.model.PaywallConfig

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PaywallScreen(
    config: PaywallConfig,
    client: DallaLinClient,
    presentation: PaywallPresentation,
    locale: Locale,
    activity: Activity?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // parseColor gives null for a missing or unparseable color, so the theme colors serve as
    // fallbacks.
    val accent = parseColor(config.style.accentColor) ?: MaterialTheme.colorScheme.primary
    val background = parseColor(config.style.background) ?: MaterialTheme.colorScheme.surface
    val corner = RoundedCornerShape(config.style.cornerRadius.dp)
    // A snapshot state map, so rows recompose when prices arrive. It is only remembered, so prices
    // load again after activity recreation.
    val prices = remember { mutableStateMapOf<String, ProductPrice>() }
    // Runs once while this screen stays composed. Only IDs in the result get entries.
    LaunchedEffect(Unit) { prices.putAll(client.products(config.products.map { it.productId })) }

    // Prefer the product marked "primary", otherwise the first one
    var selectedProductId by rememberSaveable {
        // This is null when the config lists no products, and it survives activity recreation.
        mutableStateOf(
            config.products.firstOrNull { it.role == "primary" }?.productId ?: config.products.firstOrNull()?.productId
        )
    }
    // Unlike the selection, the busy flag and the error text reset when the activity is recreated.
    var isPurchasing by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    val closeButtonVisible = config.settings.showCloseButton
    PaywallContainer(
        presentation = config.presentation,
        background = background,
        corner = corner,
        onDismiss = { if (closeButtonVisible) onDismiss() },
    ) {
        PaywallScreenContent(
            closeButtonVisible = closeButtonVisible,
            config = config,
            locale = locale,
            prices = prices,
            accent = accent,
            corner = corner,
            selectedProductId = selectedProductId,
            onSelect = { selectedProductId = it },
            isPurchasing = isPurchasing,
            errorMessage = errorMessage,
            onPurchase = { buy(activity, scope, client, presentation, onDismiss, { isPurchasing = it }, { errorMessage = it }, selectedProductId, prices) },
            onRestore = { restore(scope, client, onDismiss, { isPurchasing = it }, { errorMessage = it }) },
        )
    }
}

private fun buy(
    activity: Activity?,
    scope: CoroutineScope,
    client: DallaLinClient,
    presentation: PaywallPresentation,
    onDismiss: () -> Unit,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    productId: String?,
    prices: Map<String, ProductPrice>,
) {
    val targetProduct = productId?.let { prices[it] }
    // Buying needs an activity, a selection and a loaded price. Until products() returns, or for
    // an ID it did not return, this shows the error and launches nothing.
    if (activity == null || productId == null || targetProduct == null) {
        setError("This product is unavailable right now.")
        return
    }
    scope.launch {
        setBusy(true)
        setError(null)
        try {
            // Returns only after the token has been sent to verify, so a store or backend failure
            // lands in the catch below.
            client.purchase(activity, productId, targetProduct)
            // Only a completed purchase is reported to presentation, before dismissing. Restore
            // dismisses without reporting.
            presentation.didComplete("purchase"); onDismiss()
        } catch (e: Throwable) {
            // Any thrown error is shown by its message, with fixed text when it has none.
            setError(e.message ?: "Something went wrong. Please try again.")
        } finally {
            // The busy flag clears whether the attempt succeeded or failed.
            setBusy(false)
        }
    }
}

/**
 * Works like buy but needs no activity or selection. An empty store makes client.restore throw
 * with no message, which shows the fixed text here.
 */
private fun restore(
    scope: CoroutineScope,
    client: DallaLinClient,
    onDismiss: () -> Unit,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
) {
    scope.launch {
        setBusy(true)
        setError(null)
        try {
            client.restore()
            onDismiss()
        } catch (e: Throwable) {
            setError(e.message ?: "Nothing to restore.")
        } finally {
            setBusy(false)
        }
    }
}

/**
 * A fun interface, so callers can pass a lambda. The only result sent in this file is "purchase".
 */
fun interface PaywallPresentation {
    fun didComplete(result: String)
}

@Composable
fun DallaLinPaywall(client: DallaLinClient, placement: String, presentation: PaywallPresentation, onDismiss: () -> Unit) {
    // Keyed on client and placement, so a change to either resolves again. Nothing is drawn while
    // config is null: before resolving finishes, and for a placement with no paywall.
    val config by produceState<PaywallConfig?>(null, client, placement) { value = client.resolve(placement).paywall?.config }
    // activity is null when the composition's context is not an Activity, and Buy then shows the
    // unavailable message.
    config?.let { PaywallScreen(it, client, presentation, Locale.getDefault(), LocalContext.current as? Activity, onDismiss) }
}

/**
 * Android's parser throws on text it cannot read, and runCatching turns that into null, as it does
 * for a null value. For example, "#FF0000" gives opaque red.
 */
internal fun parseColor(value: String?) = value?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }

@Composable
internal fun PaywallContainer(presentation: String, background: Color, corner: Shape, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // A modal is a Dialog whose dismiss request, from back or an outside tap, goes to onDismiss.
    // Its surface wraps the content instead of filling the screen.
    if (presentation == "modal") return Dialog(onDismiss) { Surface(shape = corner, color = background, content = content) }
    // In full screen, back is always intercepted, so it never reaches the activity, even when
    // onDismiss ignores it.
    BackHandler(onBack = onDismiss)
    Surface(Modifier.fillMaxSize(), color = background, content = content)
}

@Composable
internal fun PaywallScreenContent(
    closeButtonVisible: Boolean, config: PaywallConfig, locale: Locale, prices: Map<String, ProductPrice>, accent: Color, corner: Shape,
    selectedProductId: String?, onSelect: (String) -> Unit, isPurchasing: Boolean, errorMessage: String?, onPurchase: () -> Unit, onRestore: () -> Unit,
) = Column(Modifier.padding(16.dp)) {
    // Close goes through the back dispatcher rather than onDismiss, so in full screen it reaches
    // the BackHandler in PaywallContainer.
    val back = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    if (closeButtonVisible) TextButton({ back?.onBackPressed() }) { Text("Close") }
    Text(config.title)
    for ((id) in config.products) {
        val price = prices[id]
        val selected = id == selectedProductId
        Row(Modifier.border(2.dp, if (selected) accent else Color.Gray, corner).selectable(selected) { onSelect(id) }.padding(16.dp)) {
            // Until prices load, or when the store has no price for the ID, the row shows the raw
            // ID and no price.
            Text(price?.title ?: id, Modifier.weight(1f))
            // Formats in the given locale with the product's own currency, so 39.99 USD in an
            // en-US locale reads "$39.99" and 0.99 EUR reads "€0.99".
            price?.let { Text(NumberFormat.getCurrencyInstance(locale).apply { currency = Currency.getInstance(it.currency) }.format(it.amount)) }
        }
    }
    errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Button(onPurchase, enabled = !isPurchasing, shape = corner, colors = ButtonDefaults.buttonColors(accent)) { Text("Buy") }
    TextButton(onRestore, enabled = !isPurchasing) { Text("Restore purchases") }
}
