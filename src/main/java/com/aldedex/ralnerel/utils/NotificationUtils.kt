/*
 * Shows an in-app popup for a received push notification and forwards link taps to the main
 * activity. inAppPushNotificationDialog posts its work to the main thread and inflates the popup
 * layout with the activity held in GetContext.context. It then fills the title, body, optional
 * image and link button, starts a bell animation and shows the dialog. Link and image taps dismiss
 * the dialog and call loadLink, which hands the expanded URL to MainActivity.activity through
 * OnButtonClickListenerInterface. GetContext must have been constructed with a live activity
 * before a dialog is requested.
 */
package com.aldedex.ralnerel.utils

import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.aldedex.ralnerel.MainActivity
import com.aldedex.ralnerel.R
import com.aldedex.ralnerel.classes.GetContext
import com.squareup.picasso.Picasso

class NotificationUtils {
    /**
     * Reassigned on every loadLink call from MainActivity.activity.
     */
    private var buttonClickListenerInterface: OnButtonClickListenerInterface? = null

    interface OnButtonClickListenerInterface {
        fun onButtonClick(url: String)
    }

    /**
     * The latest dialog built by this instance, which the click handlers dismiss through this
     * field.
     */
    var alertDialog: AlertDialog? =
        null

    fun inAppPushNotificationDialog(
        title: String?,
        body: String?,
        imageUrl: String? = null,
        linkUrl: String? = null
    ) {
        try {
            val uiHandler = Handler(Looper.getMainLooper())
            // The block runs later on the main looper, so the surrounding try guards only the post
            // call; exceptions inside the block surface on the main thread.
            uiHandler.post {
                /**
                 * Create custom alert dialog view
                 */
                val inflater = GetContext.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val alertDialogView = inflater.inflate(R.layout.notification_popup, null)

                /**
                 * Create an alert builder
                 */
                val context = GetContext.context!!
                // GetContext.context must be set here, because the !! throws otherwise.
                val builder = AlertDialog.Builder(context)
                builder.setView(alertDialogView)

                /**
                 * Allow the popup to be dismissed by tapping outside of it
                 */
                builder.setCancelable(true)

                /**
                 * Create components
                 */
                val notification_title: AppCompatTextView = alertDialogView.findViewById(R.id.notification_title)
                val notification_body: AppCompatTextView = alertDialogView.findViewById(R.id.notification_body)
                val notification_close: AppCompatButton = alertDialogView.findViewById(R.id.notification_close)
                val notification_link: AppCompatButton = alertDialogView.findViewById(R.id.notification_open_link)
                val notification_image: AppCompatImageView = alertDialogView.findViewById(R.id.notification_image)
                val notification_bell: AppCompatImageView = alertDialogView.findViewById(R.id.notification_bell)

                /**
                 * Checking link, image and title from firebase push
                 */
                if (imageUrl.isNullOrEmpty()) {
                    notification_image.visibility = View.GONE
                } else {
                    notification_image.visibility = View.VISIBLE
                    Picasso.get().load(imageUrl).into(notification_image)
                }

                // With no link, the button is hidden and the image gets no click handler, so only
                // the close button reacts.
                if (linkUrl.isNullOrEmpty()) {
                    notification_link.visibility = View.GONE
                } else {
                    // The dialog is dismissed before the link is handed on.
                    notification_link.setOnClickListener {
                        alertDialog?.dismiss()
                        loadLink(linkUrl)
                    }
                    notification_image.setOnClickListener {
                        alertDialog?.dismiss()
                        loadLink(linkUrl)
                    }
                }

                // An empty title falls back to the app name; if MainActivity.activity is null the
                // title ends up null.
                notification_title.text = if (title.isNullOrEmpty()) {
                    MainActivity.activity?.getString(R.string.app_name)
                } else {
                    title
                }

                notification_body.text = body

                notification_close.setOnClickListener {
                    alertDialog?.dismiss()
                }

                // Each run rocks the bell 0 to 8 to 0 to 8 to 0 degrees in 600 ms; repeatCount 15
                // gives 16 runs, about 9.6 seconds.
                val bell =
                    ObjectAnimator.ofFloat(notification_bell, "rotation", 0f, 8f, 0f, 8f, 0f)
                bell.repeatCount = 15
                bell.duration = 600
                bell.start()

                alertDialog = builder.create()
                // The dialog is built regardless, but it is shown only while the activity is not
                // finishing.
                if (!GetContext.context!!.isFinishing) {
                    alertDialog?.show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * MainActivity.activity must be non-null and implement the interface, because the cast throws
     * otherwise. The link is passed through Utils.getFullUrl before dispatch.
     */
    fun loadLink(linkUrl: String) {
        buttonClickListenerInterface = MainActivity.activity as OnButtonClickListenerInterface
        buttonClickListenerInterface?.onButtonClick(Utils.getFullUrl(MainActivity.activity!!, linkUrl))
    }

    companion object {
        /**
         * Function check if app is in background
         */
        fun isAppIsInBackground(context: Context): Boolean {
            // Starts as background and flips to foreground only when a matching process or top
            // activity is found.
            var isInBackground = true
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // From API 21 on, any foreground process whose package list contains this app's
            // package counts as foreground.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                for (proc in am.getRunningAppProcesses()) {
                    if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    ) {
                        for (activeProc in proc.pkgList) {
                            if (activeProc == context.getPackageName()) {
                                isInBackground = false
                            }
                        }
                    }
                }
            } else {
                val topActivity: ComponentName? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val taskList = am.appTasks
                        val task: ActivityManager.RecentTaskInfo = taskList[0].taskInfo

                        task.topActivity
                    } else {
                        // Below API 21, the top activity of the first running task is compared
                        // with this package.
                        am.getRunningTasks(1)[0].topActivity
                    }

                // A null top activity makes the !! throw.
                val componentInfo: ComponentName = topActivity!!
                if (componentInfo.packageName == context.getPackageName()) {
                    isInBackground = false
                }
            }
            return isInBackground
        }
    }
}
