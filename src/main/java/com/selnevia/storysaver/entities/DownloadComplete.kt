/*
 * Reports whether a download finished, with its file path and item.
 */
package com.selnevia.storysaver.entities

data class DownloadComplete (
    val isComplete: Boolean,
    val path: String,
    val download: Download
)
