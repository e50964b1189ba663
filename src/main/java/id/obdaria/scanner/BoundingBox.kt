/*
 * Serializable integer rectangle, given by position and size, nested in ScanResult.
 */
package id.obdaria.scanner

import kotlinx.serialization.Serializable

@Serializable
data class BoundingBox(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
