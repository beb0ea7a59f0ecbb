/*
 * One page of feed items, with a cursor and a flag for paging.
 */
package com.selnevia.storysaver.entities

class FeedAccount (
    val hasNextPage: Boolean,
    val endCursor: String,
    val items: ArrayList<FeedAccountItem>
)
