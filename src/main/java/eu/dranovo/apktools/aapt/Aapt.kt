/*
 * Reads an APK's binary manifest through the apk-parser library and rewrites the decoded XML as
 * indented plain text; every other query of the class is a JNI declaration. getManifest streams
 * the XML through a pull parser. While it does, it tracks the nesting depth and whether the last
 * event opened an element, so that empty elements can be folded into a self-closing form.
 */
package eu.dranovo.apktools.aapt

import android.util.Xml
import java.io.File
import java.io.StringReader
import net.dongliu.apk.parser.ApkFile
import org.xmlpull.v1.XmlPullParser

class Aapt {

    /**
     * Every query takes a filesystem path to an APK. Only getManifest has a body; the others are
     * native declarations that nothing calls.
     */
    external fun  getPackageName(apkPath: String): String

    /**
     * The APK's AndroidManifest.xml as text: one element or attribute per line, each indented
     * with one tab per depth.
     */
    fun getManifest(apkPath: String): String {
        // use closes the ApkFile once the decoded manifest XML has been read, so the parsing below
        // works on the string alone.
        val xml = ApkFile(File(apkPath)).use { it.manifestXml }
        val parser = Xml.newPullParser()
        // With namespace processing off, parser.name and getAttributeName return prefixed names
        // such as android:name, exactly as they appear in the text.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(StringReader(xml))
        val lines = ArrayList<String>()
        var depth = 0
        var lastWasStart = false
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    lines.add("\t".repeat(depth) + "<" + parser.name)
                    for (i in 0 until parser.attributeCount) {
                        lines.add("\t".repeat(depth + 1) + "${parser.getAttributeName(i)}=\"${parser.getAttributeValue(i)}\"")
                    }
                    // The ">" goes on the last line added: the last attribute line, or the tag
                    // line itself when there are no attributes.
                    lines[lines.size - 1] += ">"
                    depth++
                    lastWasStart = true
                }
                XmlPullParser.END_TAG -> {
                    depth--
                    if (lastWasStart) {
                        // An end tag that directly follows its start tag means the element is
                        // empty, so the trailing ">" is swapped for "/>". For example,
                        // android:name="x"> becomes android:name="x"/>.
                        lines[lines.size - 1] = lines.last().dropLast(1) + "/>"
                    } else {
                        lines.add("\t".repeat(depth) + "</" + parser.name + ">")
                    }
                    lastWasStart = false
                }
            }
        }
        return lines.joinToString("\n")
    }

    external fun  getVersionName(apkPath: String): String

    external fun  getVersionCode(apkPath: String): Int

    external fun  getSupportedAbis(apkPath: String): String

    external fun  getAppIcon(apkPath: String): ByteArray

    external fun  getProviders(apkPath: String): String

    external fun  getReceivers(apkPath: String): String

    external fun  getServices(apkPath: String): String

    external fun  getActivities(apkPath: String): String

    external fun  getRequestedPermissions(apkPath: String): String

    external fun  getNativeLibs(apkPath: String): String

    external fun  getUsedTechnologies(apkPath: String): String

    external fun  getMinSdkVersion(apkPath: String): Int

    external fun  getAppLabel(apkPath: String): String

    external fun getAndroidVersionFromApi(apiLevel: Int): String
}
