package com.selnevia.storysaver.entities

data class UserInfo(val userName: String, val userId: String)
