/*
 * Describes one media entry of a post, and is Serializable so FeedAccountItem's list can be
 * written into a Parcel.
 */
package com.selnevia.storysaver.entities

import java.io.Serializable

data class FeedUrlItem (val id: String ,
                        val isVideo :Boolean,
                        val urlThumb : String,
                        val widthThumb : Int,
                        val heightThumb :Int,
                        val urlDownload : String) : Serializable
