package eu.dranovo.apktools.components

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import eu.dranovo.apktools.billing.BillingManager
import kotlinx.coroutines.launch

class LaunchExportedComponentsActivity : ComponentActivity() {

    private val TAG = "LaunchExportedComponent"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a target package there is nothing to list, so the activity closes before any UI
        // or billing connection is set up.
        val packageNameToLaunch = intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME)
        if (packageNameToLaunch == null) {
            Log.e(TAG, "No package name provided in intent.")
            finish()
            return
        }

        setContent {
            val coroutineScope = rememberCoroutineScope()
            // Saveable, so the last known premium state survives recreation until the billing
            // connection reports again.
            var isPremiumUser by rememberSaveable { mutableStateOf(false) }

            // remember keeps one BillingManager per composition; LaunchedEffect below is keyed on
            // this instance, so startConnection runs once for it.
            val billingManager = remember {
                Log.d(TAG, "Remember block: Constructing BillingManager.")
                // The callbacks need the manager they are passed to. They capture this holder,
                // which is filled only after the constructor returns.
                var managerInstanceForCallbacks: BillingManager? = null

                val manager = BillingManager(
                    context = this@LaunchExportedComponentsActivity,
                    scope = coroutineScope,
                    onError = { errorMessage ->
                        Log.e(TAG, "BillingManager onError: $errorMessage")
                    },
                    onConnected = {
                        Log.d(TAG, "onConnected callback invoked.")
                        if (managerInstanceForCallbacks != null) {
                            // Runs in the composition's scope, so the status update is cancelled
                            // if setContent leaves composition.
                            coroutineScope.launch {
                                val status = managerInstanceForCallbacks!!.userPaid()
                                Log.d(TAG, "updateSubscriptionStatus result from onConnected: $status")
                                isPremiumUser = status
                            }
                        } else {
                            Log.e(TAG, "CRITICAL: onConnected called but managerInstanceForCallbacks was not initialized!")
                        }
                    },
                    onPurchaseUpdated = { purchase ->
                        Log.d(TAG, "onPurchaseUpdated callback invoked for: $purchase")
                        if (managerInstanceForCallbacks != null) {
                            coroutineScope.launch {
                                val status = managerInstanceForCallbacks!!.userPaid()
                                Log.d(TAG, "updateSubscriptionStatus result from onPurchaseUpdated: $status")
                                isPremiumUser = status
                            }
                        } else {
                            Log.e(TAG, "CRITICAL: onPurchaseUpdated called but managerInstanceForCallbacks was not initialized!")
                        }
                    }
                )
                // Must stay right after construction. A callback firing before this line sees null
                // and only logs.
                managerInstanceForCallbacks = manager
                manager
            }

            LaunchedEffect(billingManager) {
                Log.d(TAG, "Initializing and starting BillingManager connection.")
                billingManager.start()
            }

            val context = LocalContext.current
            var isLoadingComponents by remember { mutableStateOf(true) }
            val exportedActivities = remember { mutableStateListOf<AppComponentInfo>() }
            val exportedServices = remember { mutableStateListOf<AppComponentInfo>() }
            val exportedReceivers = remember { mutableStateListOf<AppComponentInfo>() }
            val exportedProviders = remember { mutableStateListOf<SimpleProviderInfo>() }

            var showLaunchAlertDialog by remember { mutableStateOf(false) }
            var selectedComponentForAlert by remember { mutableStateOf<AppComponentInfo?>(null) }
            var currentEditingDraftParams by remember { mutableStateOf<IntentLaunchParams?>(null) }
            var currentLaunchableDraftParams by remember { mutableStateOf<IntentLaunchParams?>(null) }
            var showProviderInteractionHostForDialog by remember { mutableStateOf(true) }
            var providerResultMessage by remember { mutableStateOf<String?>(null) }
            var showProviderResult by remember { mutableStateOf(false) }
            var selectedProviderForDialog by remember { mutableStateOf<SimpleProviderInfo?>(null) }

            MaterialTheme {
                val sharedProps = ExportedComponentsSharedProps(
                    currentPackageName = packageNameToLaunch,
                    isLoading = isLoadingComponents,
                    exportedActivities = exportedActivities,
                    exportedServices = exportedServices,
                    exportedReceivers = exportedReceivers,
                    exportedProviders = exportedProviders,
                    showLaunchDialogIfNeeded = { component ->
                        coroutineScope.launch {
                            // The dialog starts from the parameters saved for this component.
                            val saved = loadLaunchParams(context, component.componentKey)
                            selectedComponentForAlert = component
                            currentEditingDraftParams = saved ?: IntentLaunchParams(component.componentKey)
                            currentLaunchableDraftParams = currentEditingDraftParams
                            showLaunchAlertDialog = true
                        }
                    },
                    onSelectProviderForDialog = {
                        selectedProviderForDialog = it
                        showProviderInteractionHostForDialog = true
                    }
                )

                ExportedComponentsScreenContent(
                    props = sharedProps,
                    isPremiumUser = isPremiumUser
                )
            }

            // Dialogs

            if (showLaunchAlertDialog && selectedComponentForAlert != null) {
                // Captured here so Launch uses the component whose dialog is shown, even if the
                // selection changes later.
                val component = selectedComponentForAlert!!
                AlertDialog(
                    onDismissRequest = { showLaunchAlertDialog = false },
                    confirmButton = {
                        Button(onClick = {
                            showLaunchAlertDialog = false
                            val params = currentLaunchableDraftParams
                            if (params != null) {
                                coroutineScope.launch { saveLaunchParams(context, component.componentKey, params) }
                            }
                            launchTargetComponent(component, params)
                        }) { Text("Launch") }
                    },
                    dismissButton = {
                        TextButton(onClick = { showLaunchAlertDialog = false }) { Text("Cancel") }
                    },
                    title = { Text("Launch ${component.simpleName}") },
                    text = {
                        LaunchParameterEditor(
                            componentKeyForParameters = component.componentKey,
                            params = currentEditingDraftParams,
                            componentPackageName = component.packageName,
                            componentClassName = component.name,
                            onParametersChanged = { newParams ->
                                currentEditingDraftParams = newParams
                                currentLaunchableDraftParams = newParams
                            }
                        )
                    }
                )
            }

            // Dismissing clears only the visibility flag. The provider stays selected until the
            // next pick replaces it.
            if (showProviderInteractionHostForDialog && selectedProviderForDialog != null) {
                selectedProviderForDialog?.let { provider ->
                    StandaloneProviderInteractionDialogHost(
                        providerInfo = provider,
                        show = showProviderInteractionHostForDialog,
                        onDismiss = { showProviderInteractionHostForDialog = false },
                        onShowResult = { result ->
                            providerResultMessage = result
                            showProviderResult = true
                        }
                    )
                }
            }

            if (showProviderResult && providerResultMessage != null) {
                // Both dismiss paths clear the message as well as the flag, so a stale result is
                // not shown again.
                AlertDialog(
                    onDismissRequest = { showProviderResult = false; providerResultMessage = null },
                    confirmButton = { Button(onClick = { showProviderResult = false; providerResultMessage = null }) { Text("OK") } },
                    title = { Text("Provider Interaction Result") },
                    text = { Text(providerResultMessage!!) }
                )
            }

            // Effect to load components
            LaunchedEffect(packageNameToLaunch) {
                // Loads only while all four lists are empty, so re-running this effect cannot
                // append duplicates. The lists are remembered, not saved, so recreation reloads
                // them.
                if (exportedActivities.isEmpty() && exportedServices.isEmpty() && exportedReceivers.isEmpty() && exportedProviders.isEmpty()) {
                    isLoadingComponents = true
                    val componentHelper = ComponentHelper(context)
                    loadExportedComponents(this@LaunchExportedComponentsActivity, packageNameToLaunch, exportedActivities, exportedServices, exportedReceivers, exportedProviders, componentHelper)
                    isLoadingComponents = false
                }
            }
        }
    }

    fun launchTargetComponent(componentInfo: AppComponentInfo, params: IntentLaunchParams?) {
        val intent = Intent().apply {
            // Explicit component, so only this package's class can receive the intent.
            component = ComponentName(componentInfo.packageName, componentInfo.name)

            // A blank action is ignored and the intent keeps no action.
            params?.action?.takeIf { it.isNotBlank() }?.let { setAction(it) }

            val dataUriString = params?.dataUri
            val mimeTypeString = params?.mimeType
            val hasDataUri = !dataUriString.isNullOrBlank()
            val hasMimeType = !mimeTypeString.isNullOrBlank()

            try {
                // setDataAndType is needed when both are given, because setting data alone clears
                // the type and setting the type alone clears the data.
                if (hasDataUri && hasMimeType) {
                    val parsedUri = Uri.parse(dataUriString)
                    setDataAndType(parsedUri, mimeTypeString)
                } else if (hasDataUri) {
                    data = Uri.parse(dataUriString)
                } else if (hasMimeType) {
                    type = mimeTypeString
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing data URI or MIME type: ${e.message}")
                Toast.makeText(this@LaunchExportedComponentsActivity, "Error with Data URI/MIME: ${e.message}", Toast.LENGTH_LONG).show()
                // return inside apply is a non-local return from launchTargetComponent, so a bad
                // URI or MIME type cancels the whole launch.
                return
            }

            params?.extras?.forEach { extra ->
                try {
                    when (extra.type) {
                        ExtraType.STRING -> putExtra(extra.key, extra.value)
                        // An unparseable number becomes 0, for example "abc" gives 0, rather than
                        // aborting.
                        ExtraType.INTEGER -> putExtra(extra.key, extra.value.toIntOrNull() ?: 0)
                        ExtraType.LONG -> putExtra(extra.key, extra.value.toLongOrNull() ?: 0L)
                        ExtraType.FLOAT -> putExtra(extra.key, extra.value.toFloatOrNull() ?: 0f)
                        ExtraType.DOUBLE -> putExtra(extra.key, extra.value.toDoubleOrNull() ?: 0.0)
                        // Anything other than "true" in any case, including blank, is false.
                        ExtraType.BOOLEAN -> putExtra(extra.key, extra.value.equals("true", ignoreCase = true))
                        // Split on commas and trimmed, for example "a, b" gives ["a", "b"]. An
                        // empty value gives [""].
                        ExtraType.STRING_ARRAY -> putExtra(extra.key, extra.value.split(',').map { it.trim() }.toTypedArray())
                        // Elements that fail to parse are dropped, for example "1, x, 3" gives [1,
                        // 3]. The array type therefore stays fixed even when entries are bad.
                        ExtraType.INTEGER_ARRAY -> putExtra(extra.key, extra.value.split(',').mapNotNull { it.trim().toIntOrNull() }.toIntArray())
                        ExtraType.LONG_ARRAY -> putExtra(extra.key, extra.value.split(',').mapNotNull { it.trim().toLongOrNull() }.toLongArray())
                        ExtraType.FLOAT_ARRAY -> putExtra(extra.key, extra.value.split(',').mapNotNull { it.trim().toFloatOrNull() }.toFloatArray())
                        ExtraType.DOUBLE_ARRAY -> putExtra(extra.key, extra.value.split(',').mapNotNull { it.trim().toDoubleOrNull() }.toDoubleArray())
                        // Each element is true only if it is "true". For example "true,no" gives
                        // [true, false], so nothing is dropped here.
                        ExtraType.BOOLEAN_ARRAY -> putExtra(extra.key, extra.value.split(',').map { it.trim().equals("true", ignoreCase = true) }.toBooleanArray())
                    }
                } catch (e: NumberFormatException) {
                    Log.e(TAG, "Error parsing extra '${extra.key}' value '${extra.value}' for type ${extra.type}: ${e.message}")
                    Toast.makeText(this@LaunchExportedComponentsActivity, "Error in extra '${extra.key}': Invalid number format", Toast.LENGTH_LONG).show()
                    // Like the URI case, this return leaves launchTargetComponent, so one bad
                    // extra means nothing is sent.
                    return
                } catch (e: Exception) {
                    Log.e(TAG, "Error adding extra '${extra.key}': ${e.message}")
                    Toast.makeText(this@LaunchExportedComponentsActivity, "Error in extra '${extra.key}'", Toast.LENGTH_LONG).show()
                    return
                }
            }

            // Selected flags are ORed together, for example [0x1, 0x4] gives 0x5. An empty or
            // missing list leaves the intent's flags untouched.
            val intentFlagsValue = params?.flags?.fold(0) { acc, flagInt -> acc or flagInt } ?: 0
            if (intentFlagsValue != 0) {
                flags = intentFlagsValue
            }

            if (componentInfo.type == ComponentType.ACTIVITY && action == null) {
            }
            // Activities started from here need a new task unless the caller chose flags
            if (componentInfo.type == ComponentType.ACTIVITY && flags == 0) {
                // Any caller-chosen flag suppresses this, so a custom flag set must include
                // NEW_TASK itself if it needs one.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }

        // Extras are logged as well because toString of the intent does not show their values.
        Log.d(TAG, "Attempting to launch: $intent, extras: ${intent.extras}")
        try {
            // The intent's type decides the call. Starting an activity, starting a service or
            // sending a broadcast to the wrong kind of component would fail.
            when (componentInfo.type) {
                ComponentType.ACTIVITY -> {
                    startActivity(intent)
                    Toast.makeText(this, "Launched Activity: ${componentInfo.simpleName}", Toast.LENGTH_SHORT).show()
                }
                ComponentType.SERVICE -> {
                    startService(intent)
                    Toast.makeText(this, "Started Service: ${componentInfo.simpleName}", Toast.LENGTH_SHORT).show()
                }
                ComponentType.RECEIVER -> {
                    sendBroadcast(intent)
                    Toast.makeText(this, "Sent Broadcast to: ${componentInfo.simpleName}", Toast.LENGTH_SHORT).show()
                }
                ComponentType.PROVIDER -> {
                    // Providers are queried through the provider dialog. The intent built above is
                    // simply discarded.
                    Toast.makeText(this, "Cannot directly launch a Content Provider.", Toast.LENGTH_LONG).show()
                }
            }
        } catch (se: SecurityException) {
            // Caught before the generic handler so a missing permission gets its own message.
            Log.e(TAG, "SecurityException launching ${componentInfo.name}: ${se.message}")
            Toast.makeText(this, "Permission denied to launch ${componentInfo.simpleName}.", Toast.LENGTH_LONG).show()
        } catch (anfe: ActivityNotFoundException) {
            Log.e(TAG, "ActivityNotFoundException launching ${componentInfo.name}: ${anfe.message}")
            Toast.makeText(this, "Component ${componentInfo.simpleName} not found.", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // The generic handler also logs the stack trace, unlike the specific handlers above.
            Log.e(TAG, "Exception launching ${componentInfo.name}: ${e.message}", e)
            Toast.makeText(this, "Error launching ${componentInfo.simpleName}: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
