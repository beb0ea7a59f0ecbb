/*
 * Pairs a short code with its list of HistoryDetail entries.
 */
package com.selnevia.storysaver.entities

import java.util.ArrayList

data class HistoryFeed(val shortCode: String, val items: ArrayList<HistoryDetail>)
