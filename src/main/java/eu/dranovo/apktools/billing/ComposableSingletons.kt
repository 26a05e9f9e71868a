/*
 * Holds the checkout screen's title and top app bar as composable lambdas stored in nested
 * objects, so each lambda is created once and then reused. The title shows the premium-features
 * string in bold, centered, primary-colored text. The top bar puts that same title lambda into a
 * centered Material 3 app bar.
 */
package eu.dranovo.apktools.billing

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import eu.dranovo.apktools.R

object ComposableSingletons {
    /**
     * The opt-in is needed because CenterAlignedTopAppBar is an experimental Material 3 API.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    object CheckoutScreenKt {
        /**
         * The explicit 28.sp size takes precedence over the size in the titleLarge style.
         */
        internal val checkoutTitle: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.enable_premium_features),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
            )
        }

        /**
         * Reuses checkoutTitle as the title, so changing that text changes this bar too.
         */
        internal val checkoutTopBar: @Composable () -> Unit = {
            CenterAlignedTopAppBar(title = ComposableSingletons.CheckoutScreenKt.checkoutTitle)
        }
    }
}
