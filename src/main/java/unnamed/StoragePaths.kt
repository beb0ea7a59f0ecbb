/*
 * Builds fixed paths under a Story Saver folder in external storage, computed when the object is
 * first accessed.
 */
package unnamed

import android.os.Environment
import java.io.File

object StoragePaths {

    val rootDir: String =

        Environment.getExternalStorageDirectory().toString() + File.separator+ "Story Saver"

    val thumbUserDir: String = rootDir + File.separator + ".ThumbUser"

    val cacheDir: String = rootDir + File.separator + ".Cache"

    /**
     * Both text files sit in the dot-prefixed .Cache folder under rootDir.
     */
    val usersFile: String = cacheDir + File.separator + "users.txt"
    val userIdFile: String = cacheDir + File.separator + "userId.txt"
}
