// Stand-ins for the preferences store library's storage chain: the file storage, its file
// producer, the migrations run as initializers, and the store built on them.
package storage

import corruption.CorruptionHandler
import coroutines.TaskScope
import files.FileSupplier

class StorageFileSupplier(val mode: Int, val produceFile: FileSupplier) : FileSupplier {
    override fun get() = produceFile.get()
}

class FileStorage(val produceFile: FileSupplier)

class MigrationRunner(val migrations: List<Any?>, val continuation: Any?)

class StorageBackedStore(
    val storage: FileStorage,
    val initializers: List<MigrationRunner>,
    val corruptionHandler: CorruptionHandler,
    val scope: TaskScope
)
