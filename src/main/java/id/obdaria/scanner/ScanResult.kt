/*
 * Decoded text and format, serialized with an optional bounding_box that defaults to null.
 */
package id.obdaria.scanner

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScanResult(
    val data: String,
    val format: String,
    @SerialName("bounding_box") val boundingBox: BoundingBox? = null,
)
