/*
 * Pulls one '@'-separated field out of a saved file name, or returns the name minus its extension
 * when the name has no '@' or lacks the expected prefix.
 */
package unnamed

object FileNameParser {

    // Returns the '@'-separated part of the name, or the name without its extension
    fun extractNamePart(fileName: String, prefix: String, indexSplit: Int): String {
        if (!fileName.contains("@")) {
            return fileName.stripExtension()
        }
        return extractSegment(fileName, prefix, indexSplit)
    }

    /**
     * Cuts at the last dot, so "a.b.jpg" becomes "a.b"; a name without a dot is returned as is.
     */
    private fun String.stripExtension(): String {
        var result = this
        if (result.contains(".")) {
            result = result.substring(0, result.lastIndexOf("."))
        }
        return result
    }

    /**
     * For "tv@" and "p@" the field index is indexSplit itself, and any other prefix uses the field
     * before it. Example: "p@abc@7" with indexSplit 2 gives "7", while "s@abc@7" with prefix "s@"
     * gives "abc".
     */
    private fun extractSegment(fileName: String, prefix: String, indexSplit: Int): String {
        return when {
            !fileName.contains(prefix) -> fileName.stripExtension()
            prefix == "tv@" -> fileName.split("@")[indexSplit]
            prefix == "p@" -> fileName.split("@")[indexSplit]
            else -> fileName.split("@")[indexSplit - 1]
        }
    }
}
