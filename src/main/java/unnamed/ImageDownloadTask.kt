/*
 * Downloads an image on an AsyncTask worker thread and stores it as a JPEG thumbnail. execute
 * takes the URL first and the file name without extension second. The bitmap is decoded straight
 * from the HTTP stream and then written to StoragePaths.thumbUserDir as the name plus .jpg.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class ImageDownloadTask : AsyncTask<String, Void, Void>() {
    override fun doInBackground(vararg params: String?): Void? {
        return downloadImage(*params)
    }

    protected fun downloadImage(vararg params: String?): Void? {
        // Both arguments are required. Passing fewer than two, or a null one, throws.
        val imageUrl = params[0]!!
        val imageName = params[1]!!
        fetchBitmap(imageUrl, imageName)
        return null
    }

    private fun fetchBitmap(imageUrl: String, imageName: String) {
        try {
            val url = URL(imageUrl)
            val con = url.openConnection() as HttpURLConnection
            con.setDoInput(true)
            con.connect()
            // decodeStream returns null for data it cannot decode, and saveBitmap then writes
            // nothing. use closes the stream before the connection is dropped.
            val bmp = con.getInputStream().use { input -> BitmapFactory.decodeStream(input) }
            con.disconnect()
            saveBitmap(bmp, imageName)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun saveBitmap(bitmap: Bitmap?, imageName: String) {
        if (bitmap == null) {
            return
        }
        val imageDir = File(StoragePaths.thumbUserDir)
        if (!imageDir.exists()) {
            imageDir.mkdirs()
        }
        // Keeps media scanners from indexing the saved images
        val noMediaFile = File(StoragePaths.thumbUserDir + File.separator + ".nomedia")
        if (!noMediaFile.exists()) {
            noMediaFile.createNewFile()
        }
        val imageFile = File(StoragePaths.thumbUserDir, imageName + ".jpg")
        try {
            // Opening without append overwrites any existing file with that name. JPEG quality 80
            // is on a 0 to 100 scale.
            val out =  FileOutputStream(imageFile, false)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.close()
        } catch ( e: Exception) {
            e.printStackTrace()
        }
    }
}
