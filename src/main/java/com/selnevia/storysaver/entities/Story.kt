package com.selnevia.storysaver.entities

import java.util.ArrayList

data class Story(val userId: Long, val timeLatestReelMedia: Long, val timeExpiring: Long, val timeSeen: Long, val items: ArrayList<StoryItem>)
