/*
 * Sorts JSON objects newest first: compareValues takes o2's "recorded_at_local" before o1's, which
 * reverses the natural order.
 */
package com.draritro.yecircle

import org.json.JSONObject

class RecordedAtLocalDescending : Comparator<JSONObject> {
    override fun compare(o1: JSONObject, o2: JSONObject): Int = compareValues(o2.string("recorded_at_local"), o1.string("recorded_at_local"))
}
