/*
 * Runs dex jobs one intent at a time on the IntentService worker thread: listing the .dex entries
 * of an APK, dumping one entry's header as text, or dumping its bytecode to a text file. Every
 * intent first broadcasts ACTION_START_PROGRESS. The dump handlers then extract the chosen zip
 * entry into a tmpDex folder under the cache directory and hand file paths to DexDump. Replies go
 * out as *_RESULT broadcasts limited to this app's package, carrying KEY_RESULT or KEY_ERROR.
 */
package eu.dranovo.apktools.dexdump

import android.app.IntentService
import android.content.Intent
import android.util.Log
import eu.dranovo.apktools.Constants.Companion.KEY_APK_PATH
import eu.dranovo.apktools.Constants.Companion.KEY_ARGUMENT
import eu.dranovo.apktools.Constants.Companion.KEY_DEX_NAME
import eu.dranovo.apktools.Constants.Companion.KEY_ERROR
import eu.dranovo.apktools.Constants.Companion.KEY_RESULT
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.zip.ZipFile

class DexDumpService : IntentService(TAG) {

    companion object {
        const val TAG = "DexDumpService"
        const val TMP_DEX_DIR_NAME = "tmpdx"

        /**
         * Broadcast with no extras before any handler runs, even for an action that matches none
         * of the handlers.
         */
        const val ACTION_START_PROGRESS =
            "eu.dranovo.apktools.dexdump.ACTION_START_PROGRESS"

        const val ACTION_LIST_DEX_FILES =
            "eu.dranovo.apktools.dexdump.ACTION_LIST_DEX_FILES"
        const val ACTION_LIST_DEX_FILES_RESULT =
            "eu.dranovo.apktools.dexdump.ACTION_LIST_DEX_FILES_RESULT"

        const val ACTION_GET_DEX_HEADER_SUMMARY =
            "eu.dranovo.apktools.dexdump.ACTION_GET_DEX_HEADER_SUMMARY"
        const val ACTION_GET_DEX_HEADER_SUMMARY_RESULT =
            "eu.dranovo.apktools.dexdump.ACTION_GET_DEX_HEADER_SUMMARY_RESULT"

        const val ACTION_GET_BYTECODE =
            "eu.dranovo.apktools.dexdump.ACTION_GET_BYTECODE"
        const val ACTION_GET_BYTECODE_RESULT =
            "eu.dranovo.apktools.dexdump.ACTION_GET_BYTECODE_RESULT"
    }

    override fun onHandleIntent(intent: Intent?) {

        sendBroadcast(Intent(ACTION_START_PROGRESS).apply { setPackage(packageName) })

        // Any other action gets only the progress broadcast; each handler runs to completion on
        // the worker thread.
        when (intent?.action) {
            ACTION_GET_DEX_HEADER_SUMMARY -> {
                intent?.let {
                    sendDexHeaderSummary(it)
                }
            }

            ACTION_LIST_DEX_FILES -> {
                intent?.let {
                    sendDexFileList(it)
                }
            }

            ACTION_GET_BYTECODE -> {
                intent?.let {
                    sendBytecode(it)
                }
            }
        }
    }

    /**
     * Replies with the names of all zip entries ending in .dex, at any folder depth and in zip
     * order, e.g. [classes.dex, classes2.dex]; any exception while reading the APK yields the same
     * action with an empty list.
     */
    private fun sendDexFileList(intent: Intent) {

        val apkPath = intent.getStringExtra(KEY_APK_PATH)

        Log.d(TAG, "Listing dexfiles in ")

        val files = ArrayList<String>()
        try {
            ZipFile(apkPath).use { zip ->
                zip.entries().asSequence().forEach { entry ->
                    if (entry.name.endsWith(".dex")) {
                        Log.d(TAG, "found dex: ${entry.name}")
                        files.add(entry.name)
                    }
                }
            }
            sendBroadcast(Intent(ACTION_LIST_DEX_FILES_RESULT).apply {
                putStringArrayListExtra(KEY_RESULT, files)
                setPackage(packageName)
            })
            return
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // else return empty result
        sendBroadcast(Intent(ACTION_LIST_DEX_FILES_RESULT).apply {
            putStringArrayListExtra(KEY_RESULT, ArrayList())
            setPackage(packageName)
        })

    }

    /**
     * Extracts the KEY_DEX_NAME entry, has DexDump.dumpHeader write a .txt beside it, and sends
     * that text in KEY_RESULT. KEY_DEX_NAME must be present, since the !! throws otherwise; only
     * FileNotFoundException is caught around the zip work.
     */
    private fun sendDexHeaderSummary(intent: Intent) {
        val apkPath = intent.getStringExtra(KEY_APK_PATH)
        val dexFileName = intent.getStringExtra(KEY_DEX_NAME)!!

        // create dexPath directory for tmp dex files
        val dexPath = File(cacheDir.absolutePath, "tmpDex")
        // Clearing tmpDex first leaves only this request's files there; sendBytecode clears the
        // same folder.
        if (dexPath.exists()) {
            dexPath.deleteRecursively()
        }
        dexPath.mkdirs()

        // The reply echoes the APK path and dex name so the receiver can match it to its request.
        val sendResultIntent = Intent(ACTION_GET_DEX_HEADER_SUMMARY_RESULT)
        sendResultIntent.putExtra(KEY_APK_PATH, apkPath)
        sendResultIntent.putExtra(KEY_DEX_NAME, dexFileName)
        sendResultIntent.setPackage(packageName)

        try {
            ZipFile(apkPath).use { zip ->
                zip.entries().asSequence().firstOrNull { entry ->
                    entry.name == dexFileName && isInsideDir(dexPath, entry.name)
                }?.let { entry ->
                    Log.d(TAG, "extracting dex: ${entry.name}")
                    zip.getInputStream(entry).use { input ->
                        val destFileName = "${dexPath.absolutePath}/${entry.name}"
                        val dest = File(destFileName)
                        // Entry names may include folders, e.g. sub/a.dex, so parent folders are
                        // created first.
                        dest.parentFile.mkdirs()
                        dest.createNewFile()
                        FileOutputStream(dest).use { output -> input.copyTo(output) }

                        val destTxtFileName = destFileName + ".txt"
                        DexDump.dumpHeader(destFileName, destTxtFileName)

                        // If DexDump wrote no .txt file, readText throws FileNotFoundException and
                        // KEY_ERROR is sent instead of KEY_RESULT.
                        try {
                            val result = File(destTxtFileName).readText()
                            sendResultIntent.putExtra(KEY_RESULT, result)
                        } catch (e: FileNotFoundException) {
                            sendResultIntent.putExtra(
                                KEY_ERROR,
                                "Could not dump $dexFileName in apk file ${File(apkPath).name}"
                            )
                        }

                        sendBroadcast(sendResultIntent)

                        // Leaves the method after one reply, whether or not the dump worked, so
                        // the not-found error below is skipped.
                        return
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        // else return error
        sendBroadcast(
            sendResultIntent.putExtra(
                KEY_ERROR,
                "Could not find $dexFileName in apk file ${File(apkPath)}"
            )
        )
    }

    /**
     * Same extraction as sendDexHeaderSummary, but runs DexDump.dump and replies with the path of
     * the .txt file rather than its contents.
     */
    private fun sendBytecode(intent: Intent) {
        val apkPath = intent.getStringExtra(KEY_APK_PATH)
        val dexFileName = intent.getStringExtra(KEY_DEX_NAME)!!

        // create dexPath directory for tmp dex files
        val dexPath = File(cacheDir.absolutePath, "tmpDex")
        if (dexPath.exists()) {
            dexPath.deleteRecursively()
        }
        dexPath.mkdirs()

        val sendResultIntent = Intent(ACTION_GET_BYTECODE_RESULT)
        sendResultIntent.putExtra(KEY_APK_PATH, apkPath)
        sendResultIntent.putExtra(KEY_DEX_NAME, dexFileName)
        // Whatever Serializable the caller passed under KEY_ARGUMENT is returned unchanged with
        // the reply.
        sendResultIntent.putExtra(KEY_ARGUMENT, intent.getSerializableExtra(KEY_ARGUMENT))
        sendResultIntent.setPackage(packageName)

        ZipFile(apkPath).use { zip ->
            zip.entries().asSequence().firstOrNull { entry ->
                entry.name == dexFileName && isInsideDir(dexPath, entry.name)
            }?.let { entry ->

                Log.d(TAG, "extracting dex: ${entry.name}")
                zip.getInputStream(entry).use { input ->
                    val dexFilePath = "${dexPath.absolutePath}/${entry.name}"
                    val dest = File(dexFilePath)
                    dest.parentFile.mkdirs()
                    dest.createNewFile()
                    FileOutputStream(dest).use { output ->
                        input.copyTo(output)
                        output.flush()
                    }

                    val txtFilePath = "$dexFilePath.txt"

                    // A zero-length extracted file is reported before DexDump runs, and the return
                    // skips the not-found reply.
                    if(dest.length() == 0L) {
                        sendBroadcast(
                            sendResultIntent.putExtra(
                                KEY_ERROR,
                                "extract dex code from apk file $apkPath"
                            )
                        )
                        return
                    }

                    DexDump.dump(dexFilePath, txtFilePath)

                    sendResultIntent.putExtra(KEY_RESULT, txtFilePath)
                    sendBroadcast(sendResultIntent)

                    return
                }
            }
        }

        sendBroadcast(
            sendResultIntent.putExtra(
                KEY_ERROR,
                "Could not find $dexFileName in apk file $apkPath"
            )
        )
    }

    /**
     * Canonical paths resolve .. and symbolic links. Requiring base plus separator as a prefix
     * keeps a sibling such as tmpDex2 from counting as inside, and a name resolving to dir itself
     * fails too.
     */
    private fun isInsideDir(dir: File, name: String): Boolean {
        val basePath = dir.canonicalPath
        val targetPath = File(dir, name).canonicalPath
        return targetPath.startsWith(basePath + File.separator)
    }
}
