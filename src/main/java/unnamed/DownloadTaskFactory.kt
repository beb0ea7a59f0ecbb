package unnamed

import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * The download engine: each task writes one URL into dir/fileName on a background thread and
 * reports progress and the result on the main thread.
 */
object DownloadTaskFactory {
    private var config = DownloadConfig.builder().build()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun init(context: Context) {
        init(context, DownloadConfig.builder().build())
    }

    fun init(context: Context, downloadConfig: DownloadConfig) {
        config = downloadConfig
    }

    fun create(url: String, dir: String, fileName: String): DownloadTask {
        return DownloadTask(url, dir, fileName)
    }

    class DownloadTask(private val url: String, private val dir: String, private val fileName: String) {
        private var progressListener: ProgressListener? = null

        fun prepare(): DownloadTask {
            return this
        }

        fun setProgressListener(listener: ProgressListener): DownloadTask {
            progressListener = listener
            return this
        }

        /**
         * Ends the chain: the download starts here.
         */
        fun setCompleteListener(listener: CompleteListener): DownloadTask {
            val settings = config
            AsyncTask.THREAD_POOL_EXECUTOR.execute {
                val file = File(dir, fileName)
                try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = settings.connectTimeout
                    conn.readTimeout = settings.readTimeout
                    if (conn.responseCode >= 400) {
                        throw java.io.IOException("HTTP " + conn.responseCode)
                    }
                    val total = conn.contentLengthLong
                    var downloaded = 0L
                    var lastPercent = -1L
                    conn.inputStream.use { input ->
                        FileOutputStream(file).use { output ->
                            val buffer = ByteArray(8192)
                            var read = input.read(buffer)
                            while (read >= 0) {
                                output.write(buffer, 0, read)
                                downloaded += read
                                val percent = if (total > 0) downloaded * 100 / total else 0
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    val info = ProgressInfo(downloaded, total)
                                    mainHandler.post { progressListener?.onProgress(info) }
                                }
                                read = input.read(buffer)
                            }
                        }
                    }
                    mainHandler.post { listener.onComplete() }
                } catch (e: Exception) {
                    file.delete()
                    mainHandler.post { listener.onError(DownloadError(e.toString())) }
                }
            }
            return this
        }
    }
}

class DownloadConfig private constructor(val enabled: Boolean, val connectTimeout: Int, val readTimeout: Int) {

    class Builder {
        private var enabled = false
        private var connectTimeout = 20000
        private var readTimeout = 20000

        fun setEnabled(enabled: Boolean): Builder {
            this.enabled = enabled
            return this
        }

        fun setConnectTimeout(millis: Int): Builder {
            connectTimeout = millis
            return this
        }

        fun setReadTimeout(millis: Int): Builder {
            readTimeout = millis
            return this
        }

        fun build(): DownloadConfig {
            return DownloadConfig(enabled, connectTimeout, readTimeout)
        }
    }

    companion object {
        fun builder(): Builder {
            return Builder()
        }
    }
}

class ProgressInfo(val downloaded: Long, val total: Long)

class DownloadError(val message: String)

interface ProgressListener {
    fun onProgress(info: ProgressInfo?)
}

interface CompleteListener {
    fun onComplete()
    fun onError(error: DownloadError?)
}
