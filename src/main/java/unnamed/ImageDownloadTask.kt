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
    override fun doInBackground(vararg voids: String?): Void? {
        return downloadImage(*voids)
    }

    protected fun downloadImage(vararg voids: String?): Void? {
        // Expects the image URL first and the file name second. Fewer than two arguments throws,
        // and a null fails the !! check.
        val imageUrl = voids[0]!!
        val imageName = voids[1]!!
        fetchBitmap(imageUrl, imageName)
        return null
    }

    private fun fetchBitmap(imageUrl: String, imageName: String) {
        try {
            val uri = URL(imageUrl)
            val con = uri.openConnection() as HttpURLConnection
            con.setDoInput(true)
            con.connect()
            // decodeStream returns null when the body is not a decodable image, and saveBitmap
            // then writes nothing.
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
        val dFileName = File(StoragePaths.thumbUserDir, imageName + ".jpg")
        try {
            // false means overwrite, so an existing file with the same name is replaced.
            val out =  FileOutputStream(dFileName, false)
            // JPEG at quality 80 out of 100, matching the ".jpg" suffix given above.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.close()
        } catch ( e: Exception) {
            e.printStackTrace()
        }
    }
}
