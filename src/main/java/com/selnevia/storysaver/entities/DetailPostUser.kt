/*
 * Describes one media item: video flag, thumbnail size and download URL.
 */
package com.selnevia.storysaver.entities

data class DetailPostUser (
    val itemId : String,
    val isVideo: Boolean,
    val urlThumb: String,
    val widthThumb: Int,
    val heightThumb: Int,
    val urlDownload: String
    )
