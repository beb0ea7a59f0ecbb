/*
 * Plain Serializable record of one highlight's id, title, media count, thumbnail URL and
 * latestReelMedia value.
 */
package com.selnevia.storysaver.entities

import java.io.Serializable

data class Highlight(val id: String ,
                     val latestReelMedia: Long,
                     val title : String,
                     val mediaCount : Int,
                     val urlThumb : String) : Serializable
