/*
 * Lists the exported components of one package in a single scrolling list, grouped under titles
 * for activities, services, receivers and providers. ExportedComponentsSharedProps carries the
 * lists, the loading flag and the two click callbacks. Rows for the first three kinds call
 * showLaunchDialogIfNeeded, and provider rows call onSelectProviderForDialog.
 * loadExportedComponents fills the four lists from ComponentHelper, sorting each component by its
 * type.
 */
package eu.dranovo.apktools.components

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

data class ExportedComponentsSharedProps(
    val currentPackageName: String,
    val isLoading: Boolean,
    val exportedActivities: List<AppComponentInfo>,
    val exportedServices: List<AppComponentInfo>,
    val exportedReceivers: List<AppComponentInfo>,
    val exportedProviders: List<SimpleProviderInfo>,
    val showLaunchDialogIfNeeded: (AppComponentInfo) -> Unit,
    val onSelectProviderForDialog: (SimpleProviderInfo) -> Unit,
)

/**
 * The package name, a progress indicator while loading, then the exported components by kind.
 */
@Composable
fun ExportedComponentsScreenContent(props: ExportedComponentsSharedProps, isPremiumUser: Boolean) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.padding(8.dp)) {
            Text(props.currentPackageName, style = MaterialTheme.typography.titleLarge)
            // The spinner sits above the list rather than replacing it, so rows already present
            // stay visible while loading.
            if (props.isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }
            // Sections appear in a fixed order, and a kind with no components gets neither rows
            // nor a title.
            LazyColumn {
                componentSection("Activities", props.exportedActivities, props.showLaunchDialogIfNeeded)
                componentSection("Services", props.exportedServices, props.showLaunchDialogIfNeeded)
                componentSection("Receivers", props.exportedReceivers, props.showLaunchDialogIfNeeded)
                // Providers are built here rather than through componentSection, because they are
                // SimpleProviderInfo values and all use the same Dns icon.
                if (props.exportedProviders.isNotEmpty()) {
                    item { SectionTitle("Providers") }
                    items(props.exportedProviders) { provider ->
                        ComponentRow(Icons.Filled.Dns, provider.simpleName) { props.onSelectProviderForDialog(provider) }
                    }
                }
            }
        }
    }
}

private fun LazyListScope.componentSection(title: String, components: List<AppComponentInfo>, onClick: (AppComponentInfo) -> Unit) {
    // Returning before item() is what keeps an empty section's title out of the list.
    if (components.isEmpty()) return
    item { SectionTitle(title) }
    items(components) { component ->
        ComponentRow(component.icon, component.simpleName) { onClick(component) }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
}

@Composable
private fun ComponentRow(icon: ImageVector, name: String, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description; the name beside it labels the row.
        Icon(icon, contentDescription = null)
        Spacer(Modifier.width(12.dp))
        Text(name)
    }
}

/**
 * Reads the exported components of a package.
 */
class ComponentHelper(private val context: Context) {
    /**
     * Suspends while getExportedPackageComponents reads the package, so it must be called from a
     * coroutine.
     */
    suspend fun exportedComponents(packageName: String) = getExportedPackageComponents(context, packageName)
}

/**
 * Fills the four lists from the package's exported components; providers become
 * SimpleProviderInfo with their componentKey, authority and simpleName.
 */
suspend fun loadExportedComponents(
    context: Context,
    packageName: String,
    activities: MutableList<AppComponentInfo>,
    services: MutableList<AppComponentInfo>,
    receivers: MutableList<AppComponentInfo>,
    providers: MutableList<SimpleProviderInfo>,
    componentHelper: ComponentHelper
) {
    // Components are appended to the caller's lists without clearing them, so calling again with
    // the same lists adds every component a second time.
    componentHelper.exportedComponents(packageName).forEach { component ->
        when (component.type) {
            ComponentType.ACTIVITY -> activities.add(component)
            ComponentType.SERVICE -> services.add(component)
            ComponentType.RECEIVER -> receivers.add(component)
            // A PROVIDER component is cast to ProviderInfo; one of another class would make the
            // cast throw and end the loop.
            ComponentType.PROVIDER -> (component as ProviderInfo).let {
                providers.add(SimpleProviderInfo(it.componentKey, it.authority, it.simpleName))
            }
        }
    }
}
