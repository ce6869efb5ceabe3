/*
 * Shows a full-width dialog with a title, a description and two buttons, whose texts come from the
 * Bundle that newInstance builds. The click listeners and the isNetwork flag live in companion
 * fields, so every instance shares them. newInstance overwrites the listeners, onAttach copies
 * isNetwork from the arguments, setupView reads all three, and onDestroy clears the listeners. A
 * button without a listener gets a default action chosen in setupView.
 */
package com.aldedex.ralnerel

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import kotlin.system.exitProcess

class NetworkDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.general_popup_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView(view)
    }

    companion object {

        const val TAG = "NetworkDialog"
        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_DESCRIPTION = "KEY_SUBTITLE"
        private const val KEY_POSITIVE = "KEY_POSITIVE"
        private const val KEY_NEGATIVE = "KEY_NEGATIVE"
        private const val KEY_IS_NETWORK = "KEY_IS_NETWORK"

        private var isNetwork: Boolean = false
        /**
         * Read only in setupView, so a listener must be set before the view is created; a button
         * keeps the object it was given even after these fields are cleared.
         */
        private var onNoListener: View.OnClickListener? = null
        private var onYesListener: View.OnClickListener? = null

        /**
         * Only the texts and isNetwork go into the Bundle; inside apply the listener assignments
         * write the companion fields, not the Bundle.
         */
        fun newInstance(
                title: String,
                description: String,
                positiveBtn: String,
                negativeBtn: String,
                isNetwork: Boolean,
                yesClickListener: View.OnClickListener? = null,
                noClickListener: View.OnClickListener? = null
        ): NetworkDialogFragment {
            val args = Bundle().apply {
                putString(KEY_TITLE, title)
                putString(KEY_DESCRIPTION, description)
                putString(KEY_POSITIVE, positiveBtn)
                putString(KEY_NEGATIVE, negativeBtn)
                putBoolean(KEY_IS_NETWORK, isNetwork)
                onYesListener = yesClickListener
                onNoListener = noClickListener
            }
            return NetworkDialogFragment().apply {
                this.arguments = args
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The window exists once the dialog has started, so here its width is stretched to the
        // parent and its height follows the content.
        dialog?.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // The shared listeners hold the activity that set them, so they go with the dialog.
        onYesListener = null
        onNoListener = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let {
            // Copied on attach, before the view is created, so setupView sees this dialog's flag;
            // with no arguments the previous dialog's value stays.
            isNetwork = it.getBoolean(KEY_IS_NETWORK)
        }
    }

    private fun setupView(view: View) {
        view.findViewById<AppCompatTextView>(R.id.updateAvailable).text = arguments?.getString(KEY_TITLE)
        view.findViewById<AppCompatTextView>(R.id.updateDescription).text = arguments?.getString(KEY_DESCRIPTION)
        requireView().findViewById<AppCompatButton>(R.id.downloadLatest).text = arguments?.getString(KEY_POSITIVE)
        requireView().findViewById<AppCompatButton>(R.id.downloadCancel).text = arguments?.getString(KEY_NEGATIVE)

        // Without a yes listener, the positive button finishes every activity of this task's
        // affinity and then dismisses the dialog.
        if (onYesListener != null) {
            view.findViewById<AppCompatButton>(R.id.downloadLatest).setOnClickListener(onYesListener)
        } else {
            view.findViewById<AppCompatButton>(R.id.downloadLatest).setOnClickListener {
                this.activity?.finishAffinity()
                dismissAllowingStateLoss()
            }
        }
        if (onNoListener != null) {
            view.findViewById<AppCompatButton>(R.id.downloadCancel).setOnClickListener(onNoListener)
        } else {
            // With no cancel listener, a network dialog ends the whole process with status -1,
            // while any other dialog is only dismissed.
            if (isNetwork) {
                view.findViewById<AppCompatButton>(R.id.downloadCancel).setOnClickListener {
                    exitProcess(-1)
                }
            } else {
                view.findViewById<AppCompatButton>(R.id.downloadCancel).setOnClickListener {
                    dismissAllowingStateLoss()
                }
            }
        }
    }
}
