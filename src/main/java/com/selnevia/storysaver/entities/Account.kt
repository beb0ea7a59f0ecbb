/*
 * Holds one account's ids, names and thumbnail, serializable as Java objects.
 */
package com.selnevia.storysaver.entities

import java.io.Serializable

data class Account (val accountId: String, val id : Long,val userName: String, val fullName: String,val thumb: String):
    Serializable
