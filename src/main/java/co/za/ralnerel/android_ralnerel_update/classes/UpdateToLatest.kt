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
import android.view.View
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
    var downloadFile: File? = null
    var apkUrl: URL? = null

    fun checkLatestVersion(activity: Activity,  appId: String, appVersionCheckerListenerInterface: AppVersionCheckerListenerInterface? = null){
        this.appVersionListenerInterface = appVersionCheckerListenerInterface
        this.mActivity = activity
        LatestVersion(activity).getLatestVersion(appId, appVersionCheckerListenerInterface){
            if (it!!.success){
                this.apkUrl = URL(it.apkURL)
                this.apkName = it.apkName
                this.apkVersion = "${it.latestVersion}"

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

    fun onError(appVersionCheckerListenerInterface: AppVersionCheckerListenerInterface? = null) {
        this.appVersionListenerInterface = appVersionCheckerListenerInterface
        this.appVersionListenerInterface?.onNoUpdate()
    }

    private fun createDownloadPrompt(activity: Activity) {
        val inflater = activity.layoutInflater
        val download_latest_version = R.layout.download_latest_version
        val dialogView = inflater.inflate(download_latest_version, null)
        val builder = AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(false)
        this.downloadUpdate = dialogView.findViewById<View>(R.id.downloadLatest) as AppCompatButton
        this.downloadCancel = dialogView.findViewById<View>(R.id.downloadCancel) as AppCompatButton

        val update_aver_dialog = builder.create()

        if(!activity.isFinishing){
            update_aver_dialog.show()
        }else{
            this.appVersionListenerInterface?.onNoUpdate()
        }

        this.downloadUpdate!!.setOnClickListener{
            val mPermissions = arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )

            if (!Utils.hasPermissions(this.mActivity!!, *mPermissions)){
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this.mActivity!!, this.mActivity!!.getString(R.string.permission_label), Toast.LENGTH_SHORT).show()
                }else{
                    ActivityCompat.requestPermissions(mActivity!!, mPermissions, PERMISSIONS_REQUEST_STORAGE)
                }
            }else{
                update_aver_dialog.dismiss()
                this.showDownloadProgressBar()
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
            update_aver_dialog.dismiss()
            this.appVersionListenerInterface?.onNoUpdate()
        }
    }
    private fun showDownloadProgressBar(){
        val inflater =  this.mActivity?.layoutInflater
        val downloading = R.layout.downloading
        val dialogView = inflater?.inflate(downloading, null)

        val builder = AlertDialog.Builder(this.mActivity!!)
        builder.setTitle(this.mActivity?.getString(R.string.downloading))
        builder.setView(dialogView)

        this.downloadPercent = dialogView?.findViewById<View>(R.id.downloadPercent) as AppCompatTextView
        this.downloadRatio = dialogView!!.findViewById<View>(R.id.progressRatio) as AppCompatTextView

        this.downloadProgress = dialogView.findViewById<View>(R.id.downloadProgress) as ProgressBar

        if(Build.VERSION.SDK_INT >= 29){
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

    fun hideDownloadDialog(){
        if (downloadDialog.isShowing){
            downloadDialog.dismiss()
        }
    }

    internal fun updateProgress(percent: Int){
        downloadProgress?.setProgress(percent)
        downloadRatio?.text = this.mActivity?.getString(R.string.download_ratio, percent)
        downloadPercent?.text = this.mActivity?.getString(R.string.download_percent, percent)
    }

    interface AppVersionCheckerListenerInterface{
        fun onNoUpdate()
    }

    private fun downloadLatestVersionAsync(): Deferred<Unit> = GlobalScope.async(Dispatchers.IO) {
        val conn: HttpURLConnection = apkUrl?.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connect()
        val url = "/Ralnerel_$apkVersion/"
        val basePath = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            mActivity?.filesDir.toString()
        } else {
            Environment.getExternalStorageDirectory().toString()
        }
        storagePath = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            mActivity?.filesDir.toString() + url

        } else {
            Environment.getExternalStorageDirectory().toString() + url
        }
        downloadFile = File(storagePath)
        if (!isInsideDirectory(File(basePath), downloadFile!!)) {
            conn.disconnect()
            throw SecurityException("Download directory is outside of the storage directory")
        }
        if (!downloadFile!!.isDirectory) {
            downloadFile!!.mkdirs();
        }
        outputFile = File(downloadFile, apkName!!)
        if (outputFile!!.canonicalFile.parentFile != downloadFile!!.canonicalFile) {
            conn.disconnect()
            throw SecurityException("APK file is outside of the download directory")
        }
        if (outputFile!!.exists()) {
            outputFile!!.delete()
        }

        val fos = FileOutputStream(outputFile as File)
        try {
            //Get Input Stream
            val intBuffer: InputStream = conn.inputStream
            val intCurrentLength: Int = conn.contentLength

            val bufferSize = 1024
            val buffer = ByteArray(bufferSize)
            var newBufferProgress: Long = 0
            var count: Int
            while (intBuffer.read(buffer).also {count = it} != -1){
                newBufferProgress += count
                if (intCurrentLength > 0) launch (Dispatchers.Main){
                    updateProgress(((newBufferProgress * 100) / intCurrentLength).toInt())
                }
                fos.write(buffer, 0, count)
            }
            intBuffer.close()
        } finally {
            fos.close()
            conn.disconnect()
        }
        promptUserInstall("$storagePath$apkName")
    }

    private fun isInsideDirectory(base: File, target: File): Boolean {
        val baseCanonical = base.canonicalPath
        val targetCanonical = target.canonicalPath
        return targetCanonical.startsWith(baseCanonical + File.separator)
    }
    internal fun promptUserInstall(file: String){
        try {
            hideDownloadDialog()

            val installApkIntent = Intent(Intent.ACTION_VIEW)
            val data = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

                FileProvider.getUriForFile(
                    this.mActivity!!,
                    this.mActivity!!.packageName + ".provider",
                    File(file)
                )

            } else {
                Uri.fromFile(File(file))
            }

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
        private lateinit var downloadDialog: AlertDialog
    }

}
