/*
 * Exercises CheckoutActivity under Robolectric: each test registers products or purchases on
 * BillingStandIn, starts the activity and then reads its Compose text. The start helper builds and
 * sets up the activity at once, so billing state has to be added before it is called. One test
 * picks a plan and checks the product and offer token of the launched flow. Another starts with an
 * owned purchase and expects the screen to finish, and the last starts with no products and
 * expects the error text and a working close button.
 */
package eu.dranovo.apktools.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.Purchase
import eu.dranovo.apktools.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckoutActivityTest : AppTest() {

    /**
     * Builds the product JSON for one subscription whose single offer token is "token-" plus the
     * id, so subscription("yearly_sub", "€19.99") yields offer token "token-yearly_sub" and price
     * "€19.99".
     */
    private fun subscription(id: String, price: String) = """{"productId":"$id","type":"subs","title":"$id",
        "subscriptionOfferDetails":[{"offerIdToken":"token-$id","pricingPhases":[{"formattedPrice":"$price"}]}]}"""

    private fun start() = Robolectric.buildActivity(CheckoutActivity::class.java).setup().get()

    @Test
    fun unpaidUserSeesOptionsAndBuysTheChosenOne() {
        BillingStandIn.addProduct(subscription("weekly_sub", "€1.99"))
        BillingStandIn.addProduct(subscription("yearly_sub", "€19.99"))
        val activity = start()
        // Each option joins plan name and price with a newline, and before any click the buy
        // button already names Weekly.
        idleUntil { composeTexts(activity).containsAll(listOf("Weekly\n€1.99", "Yearly\n€19.99", "Buy Weekly €1.99")) }
        click(activity, "Yearly\n€19.99")
        idleUntil { composeTexts(activity).contains("Buy Yearly €19.99") }
        click(activity, "Buy Yearly €19.99")
        // Both single() calls fail unless exactly one flow with exactly one product was launched,
        // so a second launch also fails the test.
        val flow = BillingStandIn.launchedFlows.single().productDetailsParamsList.single()
        assertEquals("yearly_sub", flow.productDetails.productId)
        assertEquals("token-yearly_sub", flow.offerToken)
    }

    @Test
    fun paidUserIsSentBack() {
        BillingStandIn.addPurchase(BillingClient.ProductType.INAPP, Purchase(listOf("lifetime"), "t"))
        val activity = start()
        idleUntil { activity.isFinishing }
    }

    @Test
    fun withoutProductsTheErrorShowsAndMaybeLaterCloses() {
        val activity = start()
        idleUntil { composeTexts(activity).contains("Error: Could not load subscription details.") }
        // With no products loaded, no purchase flow may be started.
        assertTrue(BillingStandIn.launchedFlows.isEmpty())
        click(activity, "Maybe later")
        assertTrue(activity.isFinishing)
    }
}
