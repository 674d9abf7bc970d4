/*
 * Turns an item-based content-type function into an index-based one; an out-of-range index throws.
 */
package app.pelmetia.mobile.ui

import app.pelmetia.mobile.account.SourceInventoryItem

private class SourcesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<SourceInventoryItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
