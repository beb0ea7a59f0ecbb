/*
 * Pairs an account id with its cookie; thumbnail and names stay mutable.
 */
package com.selnevia.storysaver.entities

data class AccountLogin (val accountId: String, val cookie: String,var urlThumb: String, var userName: String, var fullName: String)
