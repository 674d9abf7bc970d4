/*
 * Looks up items[index] and passes it to key, giving an index-based key function; out-of-range
 * indices throw.
 */
package app.pelmetia.mobile.ui

import app.pelmetia.mobile.account.SourceInventoryItem

private class SourcesItemKey(
    private val key: (Any?) -> Any,
    private val items: List<SourceInventoryItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
