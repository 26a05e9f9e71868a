/*
 * Shows the license text from an asset file in a full-screen dialog with agree and disagree
 * buttons, and reports the choice to the host, which must implement OnEulaCheckedListener.
 * onAttach takes the host as listener, onCreateDialog builds the views and wires the buttons, and
 * onCreateView then fills in the text. Cancelling the dialog counts as a decline.
 */
package eu.dranovo.apktools

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import java.io.BufferedReader
import java.io.InputStreamReader

class EulaChecker : DialogFragment() {

    interface OnEulaCheckedListener {
        fun onAccept();
        fun onDecline();
    }

    companion object {
        val TAG = "EulaChecker";
        private val EULA_ACCEPTED_KEY = "EulaAccepted"
        private val EULA_LAST_APP_VERSION = "EulaLastAppVersion"
        private val DEFAULT_TITLE = "License Agreement"
        private val AGREE_TEXT = "Agree"
        private val DISAGREE_TEXT = "Disagree"
        val LICENSE_FILE_NAME = "eula_1.0.txt"

        fun create(): EulaChecker {
            return EulaChecker()
        }
    }

    private var dismissed = true;
    private var listener: OnEulaCheckedListener? = null;
    private var tvEula: TextView? = null;
    private var agreeBut: Button? = null;
    private var disagreeBut: Button? = null;

    /**
     * Reads the asset line by line and adds a newline after each; on any error it returns whatever
     * was read up to that point.
     */
    internal fun getMessageText(): String {
        val scanner = StringBuilder()
        try {
            val inputStream = requireContext().getAssets().open(LICENSE_FILE_NAME)
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            var line: String? = ""
            while(line != null) {
                line = bufferedReader.readLine()
                if (line != null)
                    scanner.appendLine(line)
            }
            bufferedReader.close()
            inputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return scanner.toString()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached to an activity.
        val dialog = Dialog(activity!!)
        val inflater = activity!!.getLayoutInflater();
        val rootView = inflater.inflate(R.layout.eula,  null);

        tvEula = rootView.findViewById(R.id.tv_eula)
        agreeBut = rootView.findViewById(R.id.but_agree);
        disagreeBut = rootView.findViewById(R.id.but_disagree)

        agreeBut!!.setOnClickListener {
            listener?.onAccept()
            dismiss();
        }

        disagreeBut!!.setOnClickListener {
            listener?.onDecline()
            dismiss()
        }

        dialog.setContentView(rootView);
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return dialog;
    }

    /**
     * DialogFragment builds the dialog through onCreateDialog before this runs, so tvEula is
     * already bound; super returns no view, which leaves the dialog's own content view in place.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        tvEula?.setText(getMessageText())
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Shows at most once per instance: the first call clears dismissed and later calls return at
     * once. Any fragment already tagged with this class name is removed in the same transaction,
     * so only one copy stays.
     */
    fun show(fragmentManager: FragmentManager) {
        if(!dismissed)
            return

        dismissed = false
        val ft = fragmentManager.beginTransaction()
        val prev = fragmentManager.findFragmentByTag(this::class.java.getName())
        if (prev != null) {
            ft.remove(prev)
        }

        ft.add(this, this::class.java.getName())
        ft.commit()
    }

    override fun onCancel(dialog: DialogInterface) {
        listener?.onDecline()
        super.onCancel(dialog)
    }

    /**
     * If the host does not implement the listener, listener stays null and the buttons only
     * dismiss the dialog.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
           listener = context as OnEulaCheckedListener
        }
        catch (e: ClassCastException) {
            Log.e(TAG, "Activity did not implement CancelListener");
        }
    }
}
