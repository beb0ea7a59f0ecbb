package com.selnevia.storysaver.entities

import java.io.Serializable

data class StoryItem(val id: String,
                     val shortCode: String,
                     val takenAt: Long,
                     val timeExpiring: Long,
                     val urlImage: String,
                     val urlVideo: String): Serializable
