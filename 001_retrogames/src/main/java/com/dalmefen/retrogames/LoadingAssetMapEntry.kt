/*
 * Lazy map entry whose value is fetched from the owning map on each read.
 */
package com.dalmefen.retrogames

internal class LoadingAssetMapEntry<V>(
    override val key: String,
    private val owner: LoadingAssetMap<V>,
) : Map.Entry<String, V> {
    override val value: V get() = owner[key]!!
}
