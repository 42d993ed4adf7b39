/*
 * Holds one road event type and resolves its numeric icon code to a drawable resource once, at
 * construction.
 */
package ru.zenrenix.www.Storage.RoadEvent

import java.io.Serializable

import ru.zenrenix.www.R

class RoadEventType constructor(var id: Int, val text: String, private val duration: Int, icon: Int) : Serializable {
  val resIconId: Int = getResIconBy(icon)

  override fun toString(): String {
    return "[$id:$text:$duration:$resIconId]"
  }

  private fun getResIconBy(id: Int): Int {
    // Codes 0 to 3 pick their own drawables; any other code, such as 7, gets road_event_error.
    return when (id) {
      0 -> R.drawable.road_event_other
      1 -> R.drawable.road_event_accident
      2 -> R.drawable.road_event_travel_ban
      3 -> R.drawable.road_event_work
      else -> R.drawable.road_event_error
    }
  }
}
