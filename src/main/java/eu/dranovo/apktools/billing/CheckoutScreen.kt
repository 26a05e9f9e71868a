/*
 * Shows a Compose checkout screen that lists billing products as selectable buttons with their
 * localized prices, plus a preview that fills it with made-up product details. CheckoutScreen
 * turns the product map into label strings and keeps two pieces of state: the selected index and
 * the close-button flag. It passes both to the message-and-grid content and to the bottom bar.
 * OptionGrid writes the tapped index into that shared selection state, and each OptionButton reads
 * it to pick its colors. The bottom bar gets a callback that forwards only a non-null product to
 * onSelect.
 */
package eu.dranovo.apktools.billing

import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.billingclient.api.ProductDetails
import eu.dranovo.apktools.R
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "CheckoutScreen"

@Composable
fun CheckoutScreen(productMap: Map<String, ProductDetails>,
                   initialShowClose: Boolean,
                   onCancel: () -> Unit,
                   onSelect: (ProductDetails) -> Unit = {}) {

    // Runs on every composition and logs the size and full contents of the map.
    Log.e(TAG, "Got product map(${productMap.size}): $productMap")
    // The initial value is read only on first composition; later changes to initialShowClose do not
    // reset it.
    val showClose = remember { mutableStateOf(initialShowClose) }
    // Labels are rebuilt on each composition, one per map entry in iteration order. Each label is
    // the key, a newline, then what BillingManager.getLocalizedPrice returns. The newline gives
    // the two-line layout that OptionButton's minLines expects.
    val options = mutableListOf<String>()
    productMap.forEach {
        options.add("${it.key}\n${BillingManager.getLocalizedPrice(it.value)}")
    }

    // The selection is a position in the options list, not a product key, so it only maps to the
    // right product while the map keeps the same order. It survives configuration changes through
    // rememberSaveable, and it starts at 0 so the first entry is preselected.
    val selectedOption = rememberSaveable { mutableStateOf(0) }

    // The bottom bar shares the same selectedOption and showClose state objects as the content, so
    // a tap in the grid is visible there without further wiring.
    Scaffold(
        topBar = ComposableSingletons.CheckoutScreenKt.checkoutTopBar,
        bottomBar = {
            BottomBarContent(onCancel, productMap, selectedOption, { it?.let(onSelect) }, showClose)
        },
        content = {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background
            ) {
                // `it` is the inner padding the Scaffold computes from its bars; it is passed down
                // so the column does not sit under them.
                CheckoutScreenDefaultContent(it, productMap, showClose, options, selectedOption)
            }
        },
    ) // Scaffold()
}

/**
 * The premium message above the purchase options, inside the Scaffold's padding.
 */
@Composable
fun CheckoutScreenDefaultContent(
    padding: PaddingValues,
    productMap: Map<String, ProductDetails>,
    showClose: MutableState<Boolean>,
    options: List<String>,
    selectedOption: MutableState<Int>
) {
    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.subscription_message),
            modifier = Modifier.padding(16.dp),
            textAlign = TextAlign.Center
        )
        OptionGrid(options, selectedOption)
    }
}

@Composable
fun OptionGrid(options: List<String>, selectedOption: MutableState<Int>, modifier: Modifier = Modifier) {

    // Horizontal scrolling lets many options overflow the screen width, while spacedBy with
    // CenterHorizontally centers them when they fit.
    Row(
        modifier = Modifier
            .padding(start = 6.dp, top = 12.dp, end = 6.dp, bottom = 8.dp)
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top
    ) {
        // Each button's click lambda captures its own index i. Writing it to the state recomposes
        // the row, so only the button whose index matches has selected set to true.
        for (i in options.indices) {
            OptionButton(
                options[i],
                selectedOption.value == i,
                Modifier.weight(1f), {
                selectedOption.value = i
            })
        }
    }
}

@Composable
fun OptionButton(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {

    // Selected buttons use the background fill with primary text and border; unselected ones use
    // surfaceDim with inversePrimary text and border.
    Button(onClick,
        modifier = modifier
            .height(IntrinsicSize.Min),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) {
                MaterialTheme.colorScheme.background
            } else {
                MaterialTheme.colorScheme.surfaceDim
            },
            contentColor = if (selected) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.inversePrimary
            }
        ),
        border = BorderStroke(2.dp, if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.inversePrimary
        })
    ) {
        // minLines = 2 keeps a label without a newline as tall as a two-line one, so buttons in
        // the row line up.
        Text(
            text,
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(18.dp),
            style = MaterialTheme.typography.headlineSmall,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
            minLines = 2
        )
    } // Button()

}

@Preview
@Composable
fun CheckoutPreview() {

    // Four entries, three of them at the same price, all with type "subs"; the map keeps insertion
    // order, which becomes the button order.
    val productMap = mutableMapOf<String, ProductDetails>()
    // The builder's return type is nullable, hence the non-null assertions.
    productMap["Weekly"] = createFakeSubscriptionProductDetails(5.49f, "subs")!!
    productMap["Monthly"] = createFakeSubscriptionProductDetails(5.49f, "subs")!!
    productMap["Yearly"] = createFakeSubscriptionProductDetails(5.49f, "subs")!!
    productMap["One-time purchase"] = createFakeSubscriptionProductDetails(34.49f, "subs")!!

    println("got product map of size: ${productMap.size}: $productMap")

    MaterialTheme {
        // Starts with the close button hidden and with no-op cancel and select callbacks.
        CheckoutScreen(productMap, false, {}, {})
    }
}

// Builds ProductDetails from hand-made JSON through the library's non-public constructor
fun createFakeSubscriptionProductDetails(price: Float, type: String): ProductDetails? {
    // Micros are the price times one million, rounded. For example, 5.49f is stored as about
    // 5.4899998, which gives 5489999.8 and rounds to 5490000. formattedPrice uses the Float's
    // string form, such as "€5.49".
    val pricingPhase = JSONObject().apply {
        put("priceAmountMicros", (1000000 * price).roundToLong())
        put("priceCurrencyCode", "EUR")
        put("recurrenceMode", 2)
        put("billingPeriod", "P1M")
        put("formattedPrice", "€$price")
        put("billingCycleCount", 0)
    }

    val offerDetails = JSONObject().apply {
        put("offerId", "fake_offer")
        put("offerIdToken", "fake_token")
        put("basePlanId", "fake_base_plan")
        put("pricingPhases", JSONArray().apply { put(pricingPhase) })
        put("offerTags", JSONArray())
    }

    // The caller's type goes into "type". The single offer carries the single pricing phase built
    // above.
    val productJson = JSONObject().apply {
        put("title", "Fake Subscription")
        put("name", "Fake Subscription")
        put("description", "Fake Subscription")
        put("productId", "fake_product_id")
        put("type", type)
        put("subscriptionOfferDetails", JSONArray().apply { put(offerDetails) })
        put("description", "This is a fake subscription")
    }

    // getDeclaredConstructor throws NoSuchMethodException if ProductDetails has no constructor
    // taking one String. The product fields are parsed from the serialized JSON passed in.
    val constructor = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
    constructor.isAccessible = true
    return constructor.newInstance(productJson.toString())
}
