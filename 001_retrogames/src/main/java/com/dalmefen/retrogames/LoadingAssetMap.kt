/*
 * Presents a fixed set of asset names as a read-only map whose values come from the load function
 * on first request. Recently read values are cached in an access-ordered LinkedHashMap, and the
 * sum of their costs is kept within byteLimit. Entries and iteration go through get, so walking
 * the values loads each one and reshuffles the cache. clearCache drops only the cached values, not
 * the names.
 */
package com.dalmefen.retrogames

/** Exposes every named asset, loading values on demand and keeping only recently used ones within the byte limit. */
internal class LoadingAssetMap<V>(
    names: Collection<String>,
    private val byteLimit: Long,
    private val cost: (V) -> Long,
    private val load: (String) -> V,
) : AbstractMap<String, V>() {
    private val names = names.toSet()
    override val keys: Set<String> get() = names
    private val resident = LinkedHashMap<String, Pair<V, Long>>()
    var residentBytes = 0L
        private set
    val residentCount get() = resident.size

    /**
     * A zero or negative limit throws IllegalArgumentException, since no value could ever be
     * cached.
     */
    init { require(byteLimit > 0) }
    override val size get() = names.size
    override fun containsKey(key: String) = names.contains(key)
    override fun get(key: String): V? {
        if (key !in names) return null
        // On a cache hit, removing the pair and putting it back moves it to the end of the
        // insertion order, which keeps the first key the least recently used.
        resident.remove(key)?.let { resident[key] = it; return it.first }
        val value = load(key)
        // Costs below one count as one, so every cached value uses up part of the budget and the
        // eviction loop always frees something.
        val bytes = cost(value).coerceAtLeast(1L)
        // A value costing more than the whole limit is returned without being cached, and nothing
        // is evicted; for example, with limit 10, A(4) and B(5) cached and C costing 3, A is
        // evicted and the total becomes 8.
        if (bytes <= byteLimit) {
            // Evict the least recently used values until the new one fits.
            while (residentBytes + bytes > byteLimit) residentBytes -= resident.remove(resident.keys.first())!!.second
            resident[key] = value to bytes
            residentBytes += bytes
        }
        return value
    }
    override val entries: Set<Map.Entry<String, V>>
        get() = object : AbstractSet<Map.Entry<String, V>>() {
            override val size get() = names.size
            override fun iterator(): Iterator<Map.Entry<String, V>> {
                val nameIterator = names.iterator()
                return object : Iterator<Map.Entry<String, V>> {
                    override fun hasNext() = nameIterator.hasNext()
                    override fun next(): Map.Entry<String, V> =
                        LoadingAssetMapEntry(nameIterator.next(), this@LoadingAssetMap)
                }
            }
            override fun contains(element: Map.Entry<String, V>) = super.contains(element)
        }
    fun clearCache() { resident.clear(); residentBytes = 0L }
}
