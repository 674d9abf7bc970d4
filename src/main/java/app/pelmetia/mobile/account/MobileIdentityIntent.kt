/*
 * Lists three identity intents, each paired with the string sent over the wire.
 */
package app.pelmetia.mobile.account

enum class MobileIdentityIntent(val wireValue: String) {
    SIGN_IN("sign_in"),
    CREATE("create"),
    LINK("link"),
}
