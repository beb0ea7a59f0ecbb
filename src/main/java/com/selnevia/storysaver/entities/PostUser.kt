/*
 * Groups PostUserItem entries with a hasNextPage flag and an endCursor string.
 */
package com.selnevia.storysaver.entities

import java.util.ArrayList

data class PostUser(val hasNextPage: Boolean, val endCursor: String, val items : ArrayList<PostUserItem>)
