/*
 * Shows the given split APK files as a Compose list inside an AlertDialog, and picking one makes
 * the activity reload that file.
 */
package eu.dranovo.apktools.ziplist

import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.Composable
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch

class SplitApkDialogContent(val apks: List<File>, val activity : ZipFileListActivity, val dialog : AlertDialog) {
    @Composable
     operator fun invoke() {
         SplitApkListView(apks) {
             activity.lifecycleScope.launch {
                 activity.reloadSplitApk(it)
             }
             // This runs without waiting for the launched coroutine, so the dialog may close
             // before reloadSplitApk completes.
             dialog.dismiss()
         }
    }
}
