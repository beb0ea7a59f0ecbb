package com.selnevia.storysaver.entities

data class PreviewDownload(val isVideo: Boolean, val urlThumb: String, val widthThumb: Int, val heightThumb: Int, val urlDownload: String)
