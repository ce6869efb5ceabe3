/*
 * Checks whether a newer APK than the installed version code is available and, if so, takes the
 * user through a prompt, a storage permission check, a download with a progress dialog and a
 * hand-off to the system package installer. checkLatestVersion must run first, because it stores
 * the activity, listener, URL, name and version that every later step reads. The download runs on
 * the IO dispatcher, posts progress to the main thread and ends in promptUserInstall. Declining, a
 * failed download, a failed install launch or no newer version are reported through onNoUpdate.
 * The progress dialog sits in a companion field, so all instances share it.
 */
package co.za.ralnerel.android_ralnerel_update.classes

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat

import co.za.ralnerel.android_ralnerel_update.R
import co.za.ralnerel.android_ralnerel_update.apiClasses.LatestVersion

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class UpdateToLatest {
    private var currentAppVersion: Long? = null
    private lateinit var packageInfo: PackageInfo

    /**
     * Request code passed with the storage permission request in createDownloadPrompt.
     */
    private val PERMISSIONS_REQUEST_STORAGE = 666

    var apkName: String? = null
    var apkVersion: String ? = null
    private var downloadProgress : ProgressBar? = null
    private var downloadRatio: AppCompatTextView?= null
    private var downloadPercent: AppCompatTextView?= null
    private var downloadUpdate: AppCompatButton? = null
    private var downloadCancel: AppCompatButton? = null
    private var appVersionListenerInterface: AppVersionCheckerListenerInterface? = null
    var mActivity: Activity? = null
    private var storagePath:String = ""
    private var outputFile: File? = null
    var downloadDirectory: File? = null
    var apkUrl: URL? = null

    /**
     * Fetches the latest version through LatestVersion and compares it with the installed long
     * version code. For example, installed 12 and latest 13 opens the download prompt, while 13
     * and 13 calls onNoUpdate.
     */
    fun checkLatestVersion(activity: Activity,  appId: String, appVersionCheckerListenerInterface: AppVersionCheckerListenerInterface? = null){
        this.appVersionListenerInterface = appVersionCheckerListenerInterface
        this.mActivity = activity
        LatestVersion(activity).getLatestVersion(appId, appVersionCheckerListenerInterface){
            if (it.success){
                this.apkUrl = URL(it.apkURL)
                this.apkName = it.apkName
                this.apkVersion = "${it.latestVersion}"

                // The !! throws inside the callback if packageManager is null.
                packageInfo = activity.packageManager?.getPackageInfo(activity.packageName, 0)!!

                this.currentAppVersion = PackageInfoCompat.getLongVersionCode(this.packageInfo)

                if (this.currentAppVersion!! < it.latestVersion){
                    this.createDownloadPrompt(activity)
                }else{
                    this.appVersionListenerInterface?.onNoUpdate()
                }
            }else{
                this.appVersionListenerInterface?.onNoUpdate()
            }
        }
    }

    /**
     * Stores the given listener, replacing any earlier one, and reports no update right away.
     */
    fun onError(appVersionCheckerListenerInterface: AppVersionCheckerListenerInterface? = null) {
        this.appVersionListenerInterface = appVersionCheckerListenerInterface
        this.appVersionListenerInterface?.onNoUpdate()
    }

    /**
     * Builds the non-cancelable prompt whose two buttons either start the download or dismiss it.
     */
    private fun createDownloadPrompt(activity: Activity) {
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.download_latest_version, null)
        val builder = AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(false)
        this.downloadUpdate = dialogView.findViewById(R.id.downloadLatest)
        this.downloadCancel = dialogView.findViewById(R.id.downloadCancel)

        val updateDialog = builder.create()

        // Only the show call depends on isFinishing; the click listeners below are attached either
        // way.
        if(!activity.isFinishing){
            updateDialog.show()
        }else{
            this.appVersionListenerInterface?.onNoUpdate()
        }

        this.downloadUpdate!!.setOnClickListener{
            val mPermissions = arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )

            // When either permission is missing, the prompt stays open and nothing is downloaded.
            // The user sees a rationale toast or the system request, then must tap the button
            // again.
            if (!Utils.hasPermissions(this.mActivity!!, *mPermissions)){
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this.mActivity!!, this.mActivity!!.getString(R.string.permission_label), Toast.LENGTH_SHORT).show()
                }else{
                    ActivityCompat.requestPermissions(mActivity!!, mPermissions, PERMISSIONS_REQUEST_STORAGE)
                }
            }else{
                updateDialog.dismiss()
                this.showDownloadProgressBar()
                // await rethrows any download failure, including the SecurityException path
                // checks, so it closes the progress dialog and reports no update.
                GlobalScope.launch(Dispatchers.Main) {
                    try {
                        downloadLatestVersionAsync().await()
                    } catch (e: Exception) {
                        hideDownloadDialog()
                        appVersionListenerInterface?.onNoUpdate()
                    }
                }
            }
        }

        this.downloadCancel!!.setOnClickListener {
            updateDialog.dismiss()
            this.appVersionListenerInterface?.onNoUpdate()
        }
    }
    /**
     * Creates a new progress dialog each call, overwriting the shared companion dialog, and keeps
     * the percent, ratio and bar views for updateProgress.
     */
    private fun showDownloadProgressBar(){
        val inflater =  this.mActivity?.layoutInflater
        val dialogView = inflater?.inflate(R.layout.downloading, null)

        val builder = AlertDialog.Builder(this.mActivity!!)
        builder.setTitle(this.mActivity?.getString(R.string.downloading))
        builder.setView(dialogView)

        this.downloadPercent = dialogView!!.findViewById(R.id.downloadPercent)
        this.downloadRatio = dialogView.findViewById(R.id.progressRatio)

        this.downloadProgress = dialogView.findViewById(R.id.downloadProgress)

        // Android Q and above use BlendModeColorFilter; older versions fall back to the PorterDuff
        // setColorFilter overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            downloadProgress?.progressDrawable?.colorFilter =
                BlendModeColorFilter(android.graphics.Color.parseColor("#00a826"), BlendMode.SRC_IN)
        }else{
            downloadProgress?.progressDrawable?.setColorFilter(
                android.graphics.Color.parseColor("#00a826"), android.graphics.PorterDuff.Mode.SRC_IN)
        }

        downloadDialog = builder.create()
        downloadDialog.setCancelable(false)
        downloadDialog.show()
    }

    /**
     * downloadDialog is lateinit, so showDownloadProgressBar must have run at least once before
     * this is called.
     */
    fun hideDownloadDialog(){
        if (downloadDialog.isShowing){
            downloadDialog.dismiss()
        }
    }

    /**
     * Expects a 0 to 100 value from the download loop and writes it to the bar and both text
     * views.
     */
    internal fun updateProgress(percent: Int){
        downloadProgress?.setProgress(percent)
        downloadRatio?.text = this.mActivity?.getString(R.string.download_ratio, percent)
        downloadPercent?.text = this.mActivity?.getString(R.string.download_percent, percent)
    }

    interface AppVersionCheckerListenerInterface{
        fun onNoUpdate()
    }

    /**
     * Downloads apkUrl into a version folder, checks both paths stay inside the base storage
     * directory, then opens the installer. Failures surface as exceptions through the Deferred.
     */
    private fun downloadLatestVersionAsync(): Deferred<Unit> = GlobalScope.async(Dispatchers.IO) {
        val conn: HttpURLConnection = apkUrl?.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connect()
        val versionFolder = "/Ralnerel_$apkVersion/"
        // Above KitKat the app-private filesDir is used, otherwise external storage.
        val basePath = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            mActivity?.filesDir.toString()
        } else {
            Environment.getExternalStorageDirectory().toString()
        }
        storagePath = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            mActivity?.filesDir.toString() + versionFolder

        } else {
            Environment.getExternalStorageDirectory().toString() + versionFolder
        }
        downloadDirectory = File(storagePath)
        // A version containing path segments such as .. could resolve outside basePath; comparing
        // canonical paths rejects that before anything is written.
        if (!isInsideDirectory(File(basePath), downloadDirectory!!)) {
            conn.disconnect()
            throw SecurityException("Download directory is outside of the storage directory")
        }
        if (!downloadDirectory!!.isDirectory) {
            downloadDirectory!!.mkdirs()
        }
        outputFile = File(downloadDirectory, apkName!!)
        // An apkName containing separators would place the file in another folder, so its
        // canonical parent must equal the download directory.
        if (outputFile!!.canonicalFile.parentFile != downloadDirectory!!.canonicalFile) {
            conn.disconnect()
            throw SecurityException("APK file is outside of the download directory")
        }
        // Any file left from an earlier download of the same version is removed before writing.
        if (outputFile!!.exists()) {
            outputFile!!.delete()
        }

        val fos = FileOutputStream(outputFile as File)
        try {
            //Get Input Stream
            val inputStream: InputStream = conn.inputStream
            val contentLength: Int = conn.contentLength

            val bufferSize = 1024
            val buffer = ByteArray(bufferSize)
            var downloadedBytes: Long = 0
            var count: Int
            // also stores each read result in count so the same value is both checked against -1
            // and written.
            while (inputStream.read(buffer).also {count = it} != -1){
                downloadedBytes += count
                // Progress is posted only when the server sends a length. Multiplying a Long
                // avoids Int overflow. For example, 256000 of 512000 bytes gives 25600000 / 512000
                // = 50.
                if (contentLength > 0) launch (Dispatchers.Main){
                    updateProgress(((downloadedBytes * 100) / contentLength).toInt())
                }
                fos.write(buffer, 0, count)
            }
            inputStream.close()
        } finally {
            fos.close()
            conn.disconnect()
        }
        // storagePath ends with a slash, so this string names the same file as outputFile.
        promptUserInstall("$storagePath$apkName")
    }

    /**
     * Appending the separator keeps a sibling such as files2 from matching files. The base
     * directory itself also returns false.
     */
    private fun isInsideDirectory(base: File, target: File): Boolean {
        val baseCanonical = base.canonicalPath
        val targetCanonical = target.canonicalPath
        return targetCanonical.startsWith(baseCanonical + File.separator)
    }
    internal fun promptUserInstall(file: String){
        try {
            hideDownloadDialog()

            val installApkIntent = Intent(Intent.ACTION_VIEW)
            // Above KitKat the file is shared through a FileProvider whose authority is the
            // package name plus .provider; older versions use a plain file Uri.
            val data = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

                FileProvider.getUriForFile(
                    this.mActivity!!,
                    this.mActivity!!.packageName + ".provider",
                    File(file)
                )

            } else {
                Uri.fromFile(File(file))
            }

            // NEW_TASK plus the read grant lets the installer activity open the content Uri.
            installApkIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            installApkIntent.setDataAndType(data, "application/vnd.android.package-archive")
            installApkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            this.mActivity!!.startActivity(installApkIntent)

        }catch (e:Exception){
            e.printStackTrace()
            Log.d("Installing_Error", "Installing")
            this.appVersionListenerInterface?.onNoUpdate()
        }
    }
    companion object{
        /**
         * Shared by all instances, so a second download overwrites the dialog the first one would
         * hide.
         */
        private lateinit var downloadDialog: AlertDialog
    }

}
