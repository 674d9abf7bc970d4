/*
 * Function object that maps any item, including null, to a null key.
 */
package app.pelmetia.mobile.ui

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
