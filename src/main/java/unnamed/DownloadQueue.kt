package unnamed

import android.os.AsyncTask
import com.selnevia.storysaver.entities.Download
import com.selnevia.storysaver.entities.DownloadComplete
import com.orhanobut.hawk.Hawk
import java.io.File

class DownloadQueue(private val callback: DownloadCallback) {

    private val listDownload = ArrayList<Download>()
    private val listComplete = ArrayList<DownloadComplete>()

    // lastShortCode / sameCodeIndex: position of the current item among consecutive items
    // sharing the same short code; used when building the file name.
    private var lastShortCode: String = ""
    private var sameCodeIndex: Int = -1

    // lastUserName: user name of the last completed download, so the user's thumbnail is fetched once per user.
    private var lastUserName: String = ""

    // isRunning prevents double-start when startQueue() is called mid-run.
    private var isRunning = false

    interface DownloadCallback {
        fun onItemStart(itemId: String, shortCode: String)
        fun onProgress(itemId: String, progress: Int, fileName: String)
        // pathFolder: directory the file was written to.
        fun onComplete(itemId: String, download: Download, fileName: String, pathFolder: String)
        fun onError(itemId: String, download: Download, fileName: String)
        fun onQueueFinished(listComplete: ArrayList<DownloadComplete>)
    }

    fun addDownloads(list: ArrayList<Download>) {
        listDownload.addAll(list)
    }

    fun startQueue() {
        val rootDir = StoragePaths.rootDir
        // If the directory cannot be created, nothing starts, isRunning stays false and no
        // callback fires.
        if (!AppUtils.createDirectory(rootDir)) return
        if (isRunning) return
        isRunning = true
        downloadHead(rootDir)
    }

    // Called for each item.
    // If shortCode is different from the previous item's, reset the counter to 0.
    // Else increment the counter.
    private fun nextSameCodeIndex(shortCode: String): Int {
        // Only adjacent items are compared: codes A, A, B give 0, 1, 0, but A, B, A give 0, 0, 0.
        if (lastShortCode != shortCode) {
            lastShortCode = shortCode
            sameCodeIndex = 0
        } else {
            sameCodeIndex++
        }
        return sameCodeIndex
    }

    private fun downloadHead(path: String) {
        // The same listComplete instance is reported on every finish and is not cleared here, so
        // each report also holds results from earlier runs.
        if (listDownload.isEmpty()) {
            callback.onQueueFinished(listComplete)
            isRunning = false
            return
        }

        // The head stays in the list until it completes or fails, so items added mid-run queue
        // behind it.
        val item = listDownload[0]
        val urlDownload = item.urlDownload
        // nextSameCodeIndex changes state, so it must run exactly once per item, before the task
        // starts.
        val fileName = AppUtils.buildFileName(
            item.prefix,
            item.userName,
            item.fileNumber,
            item.shortCode,
            nextSameCodeIndex(item.shortCode),
            extractExtension(urlDownload)
        )

        callback.onItemStart(item.itemId, item.shortCode)

        DownloadTaskFactory.create(urlDownload, path, fileName)
            .prepare()
            .setProgressListener(object : ProgressListener {
                override fun onProgress(info: ProgressInfo?) {
                    // A null info or an unknown total reports 0 percent.
                    if (info != null && info.total > 0) {
                        // Float division avoids integer truncation; 512 of 2048 bytes gives 25.
                        val percent = (info.downloaded.toFloat() / info.total * 100).toInt()
                        callback.onProgress(item.itemId, percent, fileName)
                    } else {
                        callback.onProgress(item.itemId, 0, fileName)
                    }
                }
            })
            .setCompleteListener(object : CompleteListener {
                override fun onComplete() {
                    Hawk.put("is_need_read_metadata", true)
                    callback.onComplete(item.itemId, item, fileName, path)
                    // Failed items never update lastUserName.
                    if (lastUserName != item.userName) {
                        lastUserName = item.userName
                        ImageDownloadTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, item.userThumb, item.userName
                        )
                    }
                    // Here path is the folder parameter, so this is the full file path.
                    listComplete.add(DownloadComplete(true, path + File.separator + fileName, item))
                    // The next item starts from inside this callback, so items run strictly one
                    // after another.
                    removeFirstAndContinue(path)
                }

                override fun onError(error: DownloadError?) {
                    callback.onError(item.itemId, item, fileName)
                    listComplete.add(DownloadComplete(false, path + File.separator + fileName, item))
                    removeFirstAndContinue(path)
                }
            })
    }

    // Returns the extension, dot included, of the URL with its query string left out.
    private fun extractExtension(url: String): String {
        // For "a/b.mp4?x=1" this returns ".mp4". With no dot, lastIndexOf gives -1 and substring
        // throws.
        return if (url.contains("?")) {
            val endIndex = url.indexOf("?")
            val partition = url.substring(0, endIndex)
            partition.substring(partition.lastIndexOf("."))
        } else {
            url.substring(url.lastIndexOf("."))
        }
    }

    private fun removeFirstAndContinue(path: String) {
        listDownload.removeAt(0)
        downloadHead(path)
    }
}
