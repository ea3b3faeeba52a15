// Stand-in for the preferences store library's file producer.
package files

import java.io.File

fun interface FileSupplier {
    fun get(): File
}
