package app.data

class CacheEntry(val name: String
) {
    val tag = "--DiskManager"
}
