/*
 * Pairs one connector capability with the sources connected under it.
 */
package app.pelmetia.mobile.account

data class SourceInventoryItem(
    val capability: ConnectorCapability,
    val connected: List<ConnectedSource>,
)
