/*
 * Runs on the IntentService worker thread to turn an APK's manifest into colored text and
 * broadcast it back to this app. onHandleIntent handles only ACTION_DUMP_MANIFEST. It reads the
 * APK path from the intent and calls prepareManifest, which takes the tab-indented lines from
 * Aapt.getManifest and splits each into colored spans. The result travels as a CharSequence extra
 * on an ACTION_PARSED_MANIFEST broadcast.
 */
package eu.dranovo.apktools.aapt

import android.app.IntentService
import android.content.Intent
import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan

import eu.dranovo.apktools.Constants

class BinaryApkItemsService: IntentService(BinaryApkItemsService::class.simpleName) {

    val aapt = Aapt()

    override fun onHandleIntent(received: Intent?) {

        if (received == null)
            return

        val action = received.action
        val intent: Intent

        // Any action other than ACTION_DUMP_MANIFEST returns without broadcasting anything.
        when (action) {
            ACTION_DUMP_MANIFEST -> {
                intent = Intent(ACTION_PARSED_MANIFEST)
                // setPackage limits delivery of the reply to receivers inside this app.
                intent.setPackage(getPackageName())
                val apkPath = received.getStringExtra(Constants.KEY_APK_PATH)
                // With no path extra the broadcast still goes out, but it carries no KEY_RESULT.
                if (apkPath != null)
                    intent.putExtra(Constants.KEY_RESULT, prepareManifest(apkPath))
            }
                else -> return
        }

        try {
            sendBroadcast(intent)
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Colors attribute names, values and closing brackets of each manifest line
    fun prepareManifest(apkPath: String): CharSequence {
        val spannableStringBuilder = SpannableStringBuilder()
        val manifestRaw:String = aapt.getManifest(apkPath)

        val manifestLines = manifestRaw.split("\n")

        if (manifestLines.size <= 0)
            return spannableStringBuilder

        for (line in manifestLines) {
            // The tab count is the nesting depth written by getManifest. replace removes every
            // tab, and the same depth is then written back uncolored.
            val level = line.count{it == '\t'}
            val elementWithoutTabs = line.replace("\t","")

            spannableStringBuilder.append("\t".repeat(level))

            // A line holding both a quote and an equals sign is treated as an attribute line. Tag
            // lines such as <manifest or </application> fall to the else branch.
            if (elementWithoutTabs.contains("\"")
                && elementWithoutTabs.contains("=")
            ) {
                val length = elementWithoutTabs.length
                var equalsEndIndex = -1
                for (i in 0 until length) {
                    if (elementWithoutTabs[i] == '=') {
                        equalsEndIndex = i
                        break
                    }
                }

                // Stepping one past the first '=' keeps the '=' in the red name part. Example: for
                // android:name="x"> the first '=' is at index 12, so namePart is android:name=, 13
                // characters long.
                equalsEndIndex++
                val namePart = elementWithoutTabs.substring(0, equalsEndIndex)
                val namePartSpannable = SpannableString(namePart)
                namePartSpannable.setSpan(
                    ForegroundColorSpan(Color.RED),
                    0,
                    namePartSpannable.length,
                    0
                )

                // The value stops before a "/>" or ">" that ends the line, otherwise at the end of
                // the line. In the example above the value is "x" with its quotes.
                var valueEndIndex = elementWithoutTabs.length
                if (elementWithoutTabs.endsWith("/>"))
                    valueEndIndex -= 2
                else if (elementWithoutTabs.endsWith(">"))
                    valueEndIndex -= 1

                // This second scan finds the same first '='. The value starts just after it, at
                // index 13 in the example.
                var equalsIndex = -1
                for (i in 0 until length) {
                    if (elementWithoutTabs[i] == '=') {
                        equalsIndex = i
                        break
                    }
                }

                val valuePart = elementWithoutTabs.substring(equalsIndex + 1, valueEndIndex)
                val valuePartSpannable = SpannableString(valuePart)
                valuePartSpannable.setSpan(
                    ForegroundColorSpan(Color.BLUE),
                    0,
                    valuePartSpannable.length,
                    0
                )

                // These are the same suffix tests used for valueEndIndex, so the green closer is
                // exactly the text trimmed off the end of the value.
                var closers = ""
                if (elementWithoutTabs.endsWith("/>"))
                    closers = "/>"
                else
                    if (elementWithoutTabs.endsWith(">"))
                        closers = ">"

                spannableStringBuilder.append(namePartSpannable).append(valuePartSpannable)
                if (closers.isNotEmpty()) {
                    val closersSpannable = SpannableString(closers)
                    closersSpannable.setSpan(
                        ForegroundColorSpan(Color.GREEN),
                        0,
                        closersSpannable.length,
                        0
                    )

                    spannableStringBuilder.append(closersSpannable)
                }
            }else {
                // Tag lines, whether opening, closing or self-closing, are colored green as a
                // whole. Any other line, such as an empty one, is appended plain.
                if (elementWithoutTabs.startsWith("<")) {
                    val spn = SpannableString(elementWithoutTabs)
                    spn.setSpan(ForegroundColorSpan(Color.GREEN), 0, spn.length, 0)
                    spannableStringBuilder.append(spn)
                }else {
                    spannableStringBuilder.append(elementWithoutTabs)
                }
            }

            // Every line, including the last one, ends with a newline here, unlike the output of
            // getManifest.
            spannableStringBuilder.append("\n")
        }



        return spannableStringBuilder
    }


    companion object {
        val TAG = "BinaryApkItemsService"
        /**
         * Callers build their intents and receiver filters from these action constants, so the
         * strings must match on both sides.
         */
        val ACTION_DUMP_MANIFEST =
            "eu.dranovo.apktools.aapt.BinaryApkItemsService.DUMP_MANIFEST"
        val ACTION_PARSED_MANIFEST =
            "eu.dranovo.apktools.aapt.BinaryApkItemsService.PARSED_MANIFEST"
    }

}
