/*
 * Draws a bottom app bar with two equally weighted buttons side by side: one that dismisses and
 * one that buys the currently selected product. The caller owns all state: `showClose` picks the
 * dismiss label, and `selectedOption` is an index into the key order of `productMap`. Because both
 * `MutableState` values are read during composition, changing either one redraws the bar with the
 * new label or product. When `productMap` is empty, a weighted `Spacer` takes the buy button's
 * place, so the dismiss button keeps half the width.
 */
package eu.dranovo.apktools.billing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.android.billingclient.api.ProductDetails
import eu.dranovo.apktools.R

/**
 * When `productMap` is not empty, `selectedOption.value` must be between 0 and `productMap.size -
 * 1`; otherwise the key lookup below throws.
 */
@Composable
internal fun BottomBarContent(
    onCancel: () -> Unit,
    productMap: Map<String, ProductDetails>,
    selectedOption: MutableState<Int>,
    onPurchase: (ProductDetails?) -> Unit,
    showClose: MutableState<Boolean>,
) {
    // The `Row` uses `IntrinsicSize.Min` height so that `fillMaxHeight` on both buttons gives them
    // the same height, even when one label wraps.
    BottomAppBar(
        content = {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(4.dp)
                    .height(IntrinsicSize.Min),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // "Maybe later" / "Close" button
                OutlinedButton(
                    onClick = { onCancel() },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(4.dp),
                ) {
                    // A `showClose` value of false shows the "maybe later" string and true shows
                    // the "close" string; `onCancel` runs in both cases.
                    Text(
                        text = stringResource(
                            if (!showClose.value)
                                R.string.but_maybe_later
                            else
                                R.string.but_close
                        ),
                        modifier = Modifier.align(Alignment.CenterVertically)
                    )
                }

                // Buy button for the selected option
                if (productMap.isNotEmpty()) {
                    // `elementAt` walks the keys in the map's own iteration order; for keys [a, b,
                    // c] and a selected value of 1 it returns "b".
                    val productId = productMap.keys.elementAt(selectedOption.value)
                    // The key comes from this same map, so the lookup finds its entry; the result
                    // is still typed as nullable, which matches what `onPurchase` accepts.
                    val product = productMap[productId]
                    Button(
                        onClick = { onPurchase(product) },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(4.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                        )
                    ) {
                        // The label joins the localized "buy" string, the product id and the price
                        // text with single spaces.
                        Text(
                            text = stringResource(R.string.buy) + " " + productId + " " + BillingManager.getLocalizedPrice(
                                product
                            ),
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(IntrinsicSize.Max),
                            textAlign = TextAlign.Center
                        )
                    }
                } else
                    Spacer(
                        modifier = Modifier
                            .weight(1f)
                    )
            }
        }
    )
}
