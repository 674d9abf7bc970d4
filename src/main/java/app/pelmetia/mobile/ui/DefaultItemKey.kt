/*
 * Supplies a key function that ignores its item and always returns null.
 */
package app.pelmetia.mobile.ui

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
