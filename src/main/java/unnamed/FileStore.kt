/*
 * Keeps the app's plain-text files and lists saved media in the storage root by a name filter.
 * nextFileNumber uses that listing to pick the number for a new file. The write methods go through
 * ensureFile, which prepares the cache directory and target file, while the loaders read paths
 * from StoragePaths and return an empty list when the file is absent. User info is stored as one
 * "name:id" line per entry and users as blocks of nine lines, and each loader parses the layout
 * its matching writer produces. Errors are printed and swallowed, so callers get partial or empty
 * results rather than exceptions.
 */
package unnamed

import android.text.TextUtils
import com.selnevia.storysaver.entities.User
import com.selnevia.storysaver.entities.UserInfo
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader

@Suppress("DEPRECATION", "UNUSED_VARIABLE")
object FileStore {
    /**
     * Creates missing directories, then a .nomedia marker that keeps Android's media scanner out
     * of the folder, then the target file; an existing file is returned untouched.
     */
    private fun ensureFile(dir: String, filename: String): File {
        val folder = File(dir)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        val noMediaFile = File(dir + File.separator + ".nomedia")
        if (!noMediaFile.exists()) {
            noMediaFile.createNewFile()
        }
        val file = File(dir + File.separator + filename)
        if (!file.exists()) {
            file.createNewFile()
        }
        return file
    }

    fun listFilesMatching(containsFilter: String): Array<File>? {
        val folder = File(StoragePaths.rootDir)
        if (!folder.exists()) {
            return null
        }
        // listFiles gives null when the folder can't be read, and that null is passed on the same
        // way as a missing folder.
        return folder.listFiles(NameContainsFilter(containsFilter)) ?: return null
    }

    /**
     * Takes field 2 of every file name containing shortCode as an integer and returns the largest
     * plus one. Example: matches numbered 1 and 3 give 4. A missing folder gives 1, and names that
     * don't parse are logged and skipped, so a folder without parsable matches also gives 1.
     */
    fun nextFileNumber(prefix: String, shortCode: String): Int {
        val files = listFilesMatching(shortCode) ?: return 1

        var maxNum = 0
        for (f in files) {
            try {
                val currentNum = FileNameParser.extractNamePart(f.name, prefix, 2).toInt()
                if (currentNum > maxNum) {
                    maxNum = currentNum
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return maxNum + 1
    }

    /**
     * Appends one "userName:userId" line unless savedUsers already holds the same userName. The
     * duplicate check uses the given list, not the file contents.
     */
    fun saveUserInfo(userInfo: UserInfo, savedUsers: ArrayList<UserInfo>) {
        try {
            val file = ensureFile(StoragePaths.cacheDir, "userId.txt")

            // Inside the inline forEach, return leaves saveUserInfo itself, so nothing is written
            // for a name that is already known.
            savedUsers.indices.forEach {
                if (savedUsers[it].userName == userInfo.userName) {
                    return
                }
            }
            // append=true adds the new line at the end of the file instead of replacing its
            // contents.
            val fos = FileOutputStream(file, true)
            val stringBuilder = StringBuilder()
            stringBuilder.append(userInfo.userName).append(":").append(userInfo.userId).append("\n")

            fos.write(stringBuilder.toString().toByteArray())//MODE_APPEND
            fos.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun loadUserInfos(): ArrayList<UserInfo> {
        val list = ArrayList<UserInfo>()
        try {
            val file = File(StoragePaths.userIdFile)
            if (!file.exists()) {
                return list
            }
            val fis = FileInputStream(file)
            BufferedReader(InputStreamReader(fis)).use { br ->
                var data = br.readLine()
                while (data != null || !TextUtils.isEmpty(data)) {
                    // Lines without a colon are skipped; with several colons only the first two
                    // parts count, e.g. "a:1:x" gives name "a" and id "1".
                    if (data.contains(":")) {
                        val parts = data.split(":")
                        list.add(UserInfo(parts[0], parts[1]))
                    }
                    data = br.readLine()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    fun saveUsers(users: ArrayList<User>) {
        try {
            val file = ensureFile(StoragePaths.cacheDir, "users.txt")
            // append=false truncates the file, so each call replaces the whole stored list.
            val fos = FileOutputStream(file, false)
            val data = StringBuilder()
            // Each user becomes nine lines in a fixed order that loadUsers reads back the same
            // way, so adding or moving a field means changing both methods.
            for (i in users.indices) {
                data.append(users[i].userId).append("\n")
                data.append(users[i].timeLatestReelMedia).append("\n")
                data.append(users[i].timeExpiring).append("\n")
                data.append(users[i].timeSeen).append("\n")
                data.append(users[i].userName).append("\n")
                data.append(users[i].fullName).append("\n")
                data.append(users[i].userThumb).append("\n")
                data.append(users[i].following).append("\n")
                data.append(users[i].isStoryFavorite).append("\n")
            }
            fos.write(data.toString().toByteArray())
            fos.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun loadUsers(): ArrayList<User> {
        val list = ArrayList<User>()
        try {
            val file = File(StoragePaths.usersFile)
            if (!file.exists()) {
                return list
            }
            val fis = FileInputStream(file)
            BufferedReader(InputStreamReader(fis)).use { br ->
                var data = br.readLine()
                while (data != null || !TextUtils.isEmpty(data)) {
                    // The loop already read the first line; the next eight complete the record in
                    // saveUsers' order, with the first four values parsed as Long and the last two
                    // as Boolean. A short or malformed record throws, and the catch then keeps the
                    // users parsed before it.
                    val user = User(
                            data.toLong(),
                            br.readLine().toLong(),
                            br.readLine().toLong(),
                            br.readLine().toLong(),
                            br.readLine(),
                            br.readLine(),
                            br.readLine(),
                            br.readLine()!!.toBoolean(),
                            br.readLine()!!.toBoolean()
                    )
                    data = br.readLine()
                    list.add(user)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }
}
