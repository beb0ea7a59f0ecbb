/*
 * Bundles IgUserItem entries with a moreAvailable flag and a maxId string.
 */
package com.selnevia.storysaver.entities

import java.util.ArrayList

data class IgUser(val moreAvailable: Boolean, val maxId: String, val items: ArrayList<IgUserItem>) {

}
