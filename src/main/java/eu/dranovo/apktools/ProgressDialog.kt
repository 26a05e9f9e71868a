/*
 * Shows a progress dialog with an optional title and a cancel button, and reports the cancel to
 * the host activity. The companion's create sets the title and cancel code, and show adds the
 * fragment under its class-name tag, replacing any earlier one under that tag. Hide, isAdded and
 * isVisible look the fragment up by that same tag. Tapping cancel passes the cancel code to the
 * activity's CancelListener, which is bound in onAttach, and then dismisses the dialog. The title,
 * cancel code and dismissed flag are saved and restored so a recreated dialog keeps them.
 */
package eu.dranovo.apktools

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class ProgressDialog : DialogFragment() {

    /**
     * Stays null when created without create, and then the layout's own title text is kept.
     */
    private var title: String? = null
    /**
     * Passed back to the host so it can tell which operation the user cancelled; it defaults to 0.
     */
    private var cancelCode: Int = 0

    /**
     * Guards show: it starts true, show only proceeds while it is true and clears it first, and it
     * survives recreation through the saved state.
     */
    private var dismissed = true

    /**
     * Stays null when the host does not implement CancelListener; the cancel button then only
     * dismisses.
     */
    private var cancelListener: CancelListener? = null


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("title", title)
        outState.putBoolean("dismissed", dismissed)
        outState.putInt(KEY_CANCEL_CODE, cancelCode)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())

        // The saved title is restored before init shows it.
        if (savedInstanceState != null) {
            dismissed = savedInstanceState.getBoolean("dismissed")
            title = savedInstanceState.getString("title")
            cancelCode = savedInstanceState.getInt(KEY_CANCEL_CODE)
        }

        val layoutInflater = requireActivity().layoutInflater
        val view = layoutInflater.inflate(R.layout.dialog_progress, null)
        // Runs before setContentView, so the title and click listener are in place on the inflated
        // view when it is attached.
        init(view, dialog)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)

        val window = dialog.window!!
        // Without this the dialog window would not size itself to the layout's content.
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // The back key and outside touches can no longer dismiss it, so the cancel button or hide
        // are the ways to close it.
        isCancelable = false

        return dialog
    }


    private fun init(view: View, dialog: Dialog) {
        if (title != null)
            view.findViewById<TextView>(R.id.tvTitle).text = title

        // The listener is told before dismiss, so it still gets the code even though the fragment
        // closes right after.
        view.findViewById<Button>(R.id.butCancel).setOnClickListener {
            cancelListener?.onCancel(cancelCode)
            dismiss()
        }
    }


    /**
     * A null manager throws NullPointerException here, which the IllegalStateException catch does
     * not handle.
     */
    fun show(manager: FragmentManager?) {
        if (!dismissed) return
        dismissed = false

        try {
            val ft = manager!!.beginTransaction()
            // Any fragment already under this tag is removed in the same transaction, so lookups
            // by tag find this one.
            val prevFragment = manager.findFragmentByTag(javaClass.name)
            if (prevFragment != null) {
                ft.remove(prevFragment)
            }

            ft.add(this, javaClass.name)

            ft.commit()
        } catch (e: IllegalStateException) {
            e.printStackTrace() // can't do anything more about this
        }

    }


    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The attaching activity is the listener; a failed cast leaves cancelListener null.
            cancelListener = context as CancelListener
        } catch (e: ClassCastException) {
            Log.e(TAG, "Activity did not implement CancelListener")
        }

    }

    interface CancelListener {
        fun onCancel(cancelCode: Int)
    }

    companion object {
        private val TAG = "ProgressDialog"
        val KEY_CANCEL_CODE = "key.cancel.code"


        /**
         * Builds a fresh instance on every call and shows it under the shared class-name tag.
         */
        fun show(activity: AppCompatActivity, title: String, cancelCode: Int) {
            val dlg = ProgressDialog.create(title, cancelCode)
            if (!dlg.isAdded && !dlg.isVisible) {
                dlg.show(activity.supportFragmentManager)
            }
        }


        fun hide(activity: AppCompatActivity) {
            try {
                // A dialog whose add is still pending is added first, so it can be found and
                // dismissed. With nothing under the tag, this cast throws and is caught, so hiding
                // then has no effect.
                activity.supportFragmentManager.executePendingTransactions()
                val dlg = activity.supportFragmentManager.findFragmentByTag(ProgressDialog::class.java.getName()) as ProgressDialog
                if (dlg.isAdded || dlg.isVisible) {
                    dlg.dismiss()
                }
                Log.d(TAG, "hiding dialog no except")
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Returns false when no fragment is under the tag or the lookup throws.
         */
        fun isAdded(activity: AppCompatActivity) : Boolean {
            try {
                val dlg = activity.supportFragmentManager.findFragmentByTag(ProgressDialog::class.java.getName())
                if (dlg != null) {
                    return dlg.isAdded
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        /**
         * Like isAdded, but it reports visibility and defaults to false.
         */
        fun isVisible(activity: AppCompatActivity) : Boolean {
            try {
                val dlg = activity.supportFragmentManager.findFragmentByTag(ProgressDialog::class.java.getName())
                if (dlg != null) {
                    return dlg.isVisible
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        fun create(title: String, cancelCode: Int): ProgressDialog {
            val dialog = ProgressDialog()
            dialog.title = title
            dialog.cancelCode = cancelCode
            return dialog
        }

    }


}
