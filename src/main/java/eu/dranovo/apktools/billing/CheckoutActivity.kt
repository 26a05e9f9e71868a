/*
 * Runs a Compose checkout that connects to billing, closes if the user has already paid, and
 * otherwise loads products and starts a purchase for a lifetime product. A BillingManager is built
 * once inside remember and started from a LaunchedEffect. Its onConnected and onPurchaseUpdated
 * callbacks write into Compose state holders, and those holders decide whether the spinner, the
 * CheckoutScreen or an error text is drawn. Paid checks run on the IO dispatcher, and state writes
 * and finish() run in coroutines launched from the composition scope.
 */
package eu.dranovo.apktools.billing

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.android.billingclient.api.ProductDetails
import eu.dranovo.apktools.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CheckoutActivity : ComponentActivity() {

    companion object {
        val TAG = "CheckoutActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // isLoading is set to true only in onConnected and is never reset. While it is false
            // the spinner is shown, so true means connected and ready to show products.
            val isLoading = remember { mutableStateOf(false) }
            val coroutineScope = rememberCoroutineScope()

            // isPaid alone uses rememberSaveable, so only it survives activity recreation. The
            // other holders start again from their defaults.
            val isPaid = rememberSaveable { mutableStateOf(false) }
            val productDetails = remember { mutableStateOf<Map<String, ProductDetails>>(emptyMap()) }
            val errorOccurred = remember { mutableStateOf(false) }
            val errorMessage = remember { mutableStateOf("") }

            val billingManager = remember {
                Log.d(TAG, "Remember block: Constructing BillingManager.")
                // Use a local variable to hold the instance for lambda capture.
                var managerInstanceForCallbacks: BillingManager? = null
                // managerInstanceForCallbacks stays null until the constructor returns and .also
                // assigns it. A callback that fires before that finds null, takes the ?: branch,
                // and only logs.
                BillingManager(
                    context = this,
                    scope = coroutineScope,
                    onError = { errorMessageText ->
                        Log.e(TAG, "BillingManager onError: $errorMessageText")
                        errorMessage.value = errorMessageText
                        Toast.makeText(this@CheckoutActivity, "Could not load billing information: ${errorMessage.value}", Toast.LENGTH_LONG).show()
                    },
                    onConnected = {
                        Log.d(TAG, "onConnected callback invoked.")
                        isLoading.value = true

                        managerInstanceForCallbacks?.let {
                            // This runs on Main so the state writes and finish() happen on the UI
                            // thread, while userPaid() is moved to IO by withContext.
                            coroutineScope.launch(Dispatchers.Main) {
                                val hasPaid = withContext(Dispatchers.IO) {
                                    managerInstanceForCallbacks?.userPaid() == true
                                }
                                // If the user has already paid, the errors are cleared and the
                                // activity finishes without fetching products. return@launch keeps
                                // finish() from being followed by a purchase attempt.
                                if (hasPaid) {
                                    isPaid.value = true
                                    errorOccurred.value = false
                                    errorMessage.value = ""
                                    finish()
                                    return@launch
                                }

                                isPaid.value = false

                                // This reads the captured var again into a non-null local so the
                                // calls below need no null checks.
                                val bm = managerInstanceForCallbacks ?: return@launch

                                // If productsError reports a problem, the coroutine stops before
                                // retrieveProducts. errorOccurred makes the screen show its close
                                // option and the red message.
                                val hasError = productsError(bm)
                                if (hasError) {
                                    errorOccurred.value = true
                                    errorMessage.value = "Error: Could not load subscription details."
                                    return@launch
                                }
                                errorOccurred.value = false

                                val retrievedProducts = retrieveProducts(bm)
                                productDetails.value = retrievedProducts

                                // An empty map means no products were found. Otherwise the regular
                                // lifetime product wins over the discount one. For example, a map
                                // holding both keys launches the regular lifetime flow, a map
                                // holding only the discount key launches the discount flow, and a
                                // map holding neither sets an error.
                                if (retrievedProducts.isNotEmpty()) {
                                    if (retrievedProducts.containsKey(BILLING_PRODUCT_ID_LIFETIME)) {
                                        bm.startPurchaseFlow(this@CheckoutActivity, retrievedProducts[BILLING_PRODUCT_ID_LIFETIME]!!)
                                    } else if (retrievedProducts.containsKey(BILLING_PRODUCT_ID_LIFETIME_DISCOUNT)) {
                                        bm.startPurchaseFlow(this@CheckoutActivity, retrievedProducts[BILLING_PRODUCT_ID_LIFETIME_DISCOUNT]!!)
                                    } else {
                                        Log.w(TAG, "LIFETIME product ID not found in fetched product details")
                                        errorMessage.value = "Error: Lifetime option not available."
                                        errorOccurred.value = true
                                    }
                                } else {
                                    Log.w(TAG, "Failed to fetch product details (empty map) after BillingManager.")
                                    errorOccurred.value = true
                                    errorMessage.value = "Error: Could not load subscription details."
                                }
                            }
                        } ?: Log.e(TAG, "CRITICAL: onConnected called but managerInstanceForCallbacks was not initialized!")
                    },
                    onPurchaseUpdated = { purchase ->
                        managerInstanceForCallbacks?.let {
                            // After any purchase update, paid status is checked again through
                            // userPaid() rather than read from the purchase argument, and isPaid
                            // is set to that result.
                            coroutineScope.launch {
                                val hasPaid = withContext(Dispatchers.IO) {
                                    managerInstanceForCallbacks?.userPaid() == true
                                }
                                isPaid.value = hasPaid
                                if (hasPaid) {
                                    finish()
                                }
                            }
                        } ?: Log.e(TAG, "CRITICAL: onPurchaseUpdated called but managerInstanceForCallbacks was not initialized!")
                    }
                ).also { managerInstanceForCallbacks = it }
            }

            // With the key Unit, start() runs once when this composition is first entered, not on
            // each recomposition.
            LaunchedEffect(Unit) {
                Log.d(TAG, "LaunchedEffect: Calling billingManager.start() on instance: $billingManager")
                billingManager.start()
            }

            Log.d(TAG, "Is loading: ${isLoading.value}")

            // The spinner covers the whole screen until onConnected has run.
            if (!isLoading.value) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else {
                val context = LocalContext.current

                // A null productDetails makes !! throw inside the try. That failure and any
                // exception from startPurchaseFlow end in the same toast instead of a crash.
                val handleSelectProduct = { productDetails: ProductDetails? ->
                    Log.d(TAG, "Starting purchase flow: $productDetails")

                    try {
                        billingManager.startPurchaseFlow(this, productDetails!!)
                    } catch (e: Exception) {
                        Toast.makeText(context, context.getString(R.string.subscription_cannot_start_flow_error), Toast.LENGTH_LONG).show()
                    }
                }

                val handleCancel = {
                    Log.d(TAG, "User canceled checkout")
                    finish()
                }

                // errorOccurred is passed as initialShowClose, so an error state lets the user
                // close the screen.
                CheckoutScreen(
                    productMap = productDetails.value,
                    initialShowClose = errorOccurred.value,
                    onCancel = handleCancel,
                    onSelect = handleSelectProduct,
                    )

                // The red text appears only when the flag is set and the message is not blank.
                // onError sets only the message, so those errors show as a toast and not here.
                if (errorOccurred.value && errorMessage.value.isNotBlank()) {
                    Box(
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = errorMessage.value, color = Color.Red)
                    }
                }
            }
        }
    }

}
