/*
 * Accepts files whose name contains the given text anywhere, compared case-sensitively.
 */
package unnamed

import java.io.File
import java.io.FileFilter

internal class NameContainsFilter(private val name: String) : FileFilter {

    override fun accept(pathname: File): Boolean {
        return pathname.name.contains(name)
    }
}
