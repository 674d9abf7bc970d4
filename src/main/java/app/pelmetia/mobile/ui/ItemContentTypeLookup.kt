/*
 * Maps a list index to the content type of that item.
 */
package app.pelmetia.mobile.ui

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside the list throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
