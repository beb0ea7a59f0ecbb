/*
 * Describes one post, with its author, location, likes, caption, time, thumbnail and
 * DetailPostUser list.
 */
package com.selnevia.storysaver.entities

import java.util.ArrayList

data class PostUserItem(val id: String, val shortCode: String, val name : String,
                        val fullName: String, val location : String,
                        val likes: Long, val caption: String, val time: Long,
                        val urlThumb : String, val items : ArrayList<DetailPostUser>){

    // Items are identified by their id only
    override fun equals(other: Any?): Boolean {
        if (other == null) return false


        if (other !is PostUserItem)
            return false

        // Two items with id "a" are equal even if their likes differ, so a hash set holds one per
        // id.
        if (id == other.id)
            return true

        return false
    }

    /**
     * Uses only id, which matches equals.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }
}
