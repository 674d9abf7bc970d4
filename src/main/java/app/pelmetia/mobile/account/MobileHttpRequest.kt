package app.pelmetia.mobile.account

/** Plain request material; the token travels only in the Authorization header. */
internal data class MobileHttpRequest(
    val url: String,
    val method: String,
    val headers: Map<String, String>,
    val body: String?,
)
