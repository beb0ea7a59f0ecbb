package unnamed

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.AsyncTask
import com.selnevia.storysaver.entities.HistoryDetail
import com.orhanobut.hawk.Hawk

/**
 * Con AsyncTask đọc lịch sử tải và map ra danh sách có cả metadata
 * (width/height/duration), rồi chia theo tiền tố tên file
 */
class HistoryLoader(private val callback: HistoryCallback) :
    AsyncTask<Void, Void, ArrayList<HistoryDetail>>() {

    /**
     * Holds only entries whose name has neither the "p@" nor the "tv@" prefix.
     */
    private val storyItems = ArrayList<HistoryDetail>()
    private val feedItems = ArrayList<HistoryDetail>()
    private val igItems = ArrayList<HistoryDetail>()
    /**
     * One retriever is reused for every video in the scan, so each setDataSource replaces the
     * previous file.
     */
    private val retriever = MediaMetadataRetriever()

    /**
     * Runs on the main thread before the scan starts.
     */
    override fun onPreExecute() {
        callback.onLoading()
    }

    override fun doInBackground(vararg params: Void?): ArrayList<HistoryDetail> {
        return scanFiles()
    }

    override fun onPostExecute(result: ArrayList<HistoryDetail>) {
        // No files at all reports onEmpty, and none of the three lists is delivered.
        if (result.isEmpty()) {
            callback.onEmpty()
            return
        }
        for (i in result.indices) {
            val historyDetail = result[i]
            // Prefix checks run in order, so each entry lands in exactly one list.
            when {
                historyDetail.name.startsWith("p@") -> feedItems.add(historyDetail)
                historyDetail.name.startsWith("tv@") -> igItems.add(historyDetail)
                else -> storyItems.add(historyDetail)
            }
        }
        // sort() uses HistoryDetail's own ordering, so each list follows that order.
        storyItems.sort()
        feedItems.sort()
        igItems.sort()
        callback.onLoaded(storyItems, feedItems, igItems)
    }

    private fun scanFiles(): ArrayList<HistoryDetail> {
        val items = ArrayList<HistoryDetail>()
        FileStore.listFilesMatching("")?.forEach { file ->
            if (file.isDirectory) return@forEach

            val fileName = file.name
            // The cache is keyed by file name only. A hit is returned as stored, without
            // re-reading metadata or the modification time.
            val cached = Hawk.get<HistoryDetail>(fileName)
            if (cached != null) {
                items.add(cached)
                return@forEach
            }

            val path = file.absolutePath
            val lastModified = file.lastModified()
            val isVideo = fileName.endsWith(".mp4", true)

            // Metadata: video → MediaMetadataRetriever; ảnh → BitmapFactory chỉ đọc bounds
            var durationMs = "0"
            var width = 0
            var height = 0
            var metadataRead = true
            // The ".mp4" check ignores case, so "clip.MP4" also counts as video.
            if (isVideo) {
                try {
                    retriever.setDataSource(path)
                    // Any missing value throws through !! and is caught below. Fields read before
                    // the failure keep their values; the rest stay at "0" or 0.
                    durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!
                    width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!.toInt()
                    height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!.toInt()
                } catch (e: Exception) {
                    e.printStackTrace()
                    metadataRead = false
                }
            } else {
                val options = BitmapFactory.Options()
                // Bounds-only decoding fills outWidth and outHeight without allocating the bitmap.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, options)
                width = options.outWidth
                height = options.outHeight
            }

            // durationMs must parse as a number; it is "0" for images and for failed video reads.
            val item = HistoryDetail(fileName, path, durationMs.toLong(), lastModified, width, height, isVideo)
            items.add(item)
            // A computed entry is cached so later scans skip the metadata read for this name. A
            // failed video read is not, so a later scan reads it again.
            if (metadataRead) Hawk.put(fileName, item)
        }
        // The scan is the loader's only use of the retriever.
        retriever.release()
        items.sort()
        return items
    }

    interface HistoryCallback {
        fun onLoading()
        fun onLoaded(stories: ArrayList<HistoryDetail>, feeds: ArrayList<HistoryDetail>, igItems: ArrayList<HistoryDetail>)
        fun onEmpty()
    }
}
