/*
 * Describes one downloadable media item with its owner, text and thumbnail, and can be
 * Java-serialized. Two secondary constructors fill defaults, so callers may leave out the
 * thumbnail size or the description.
 */
package com.selnevia.storysaver.entities

import java.io.Serializable

/**
 * This is not a data class, so equality compares object identity.
 */
class Download (
    val itemId : String,
    val fileNumber: Int,
    val shortCode : String,
    val prefix : String,
    val userName : String,
    val description : String,
    val userThumb: String,
    val urlThumb: String,
    val widthThumb: Int,
    val heightThumb: Int,
    val urlDownload: String,
    val isVideo: Boolean
    ) : Serializable {
        /**
         * Sets widthThumb and heightThumb to 0 and passes every other value straight through.
         */
        constructor(itemId: String, fileNumber: Int, shortCode: String, prefix: String, userName: String, description: String, userThumb: String, urlThumb: String, urlDownload: String,isVideo: Boolean ) : this(
            itemId,
            fileNumber,
            shortCode,
            prefix,
            userName,
            description,
            userThumb,
            urlThumb,
            0,
            0,
            urlDownload,
            isVideo
        )

        /**
         * Also stores an empty string as description and sets both thumbnail sizes to 0.
         */
        constructor(itemId: String, fileNumber: Int, shortCode: String, prefix: String, userName: String, userThumb: String, urlThumb: String, urlDownload: String,isVideo: Boolean ) : this(
            itemId,
            fileNumber,
            shortCode,
            prefix,
            userName,
            "",
            userThumb,
            urlThumb,
            0,
            0,
            urlDownload,
            isVideo
        )
    }
