/*
 * Serializable record of one highlight item: its id, shortCode, takenAt, and image and video URLs.
 */
package com.selnevia.storysaver.entities

import java.io.Serializable

data class HighlightItem(val id: String,
                         val shortCode: String,
                         val takenAt: Long,
                         val urlImage: String,
                         val urlVideo: String): Serializable
