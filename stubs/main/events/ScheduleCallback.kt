// Stand-in for the transport runtime's schedule callback: told each schedule's outcome.
package events

interface ScheduleCallback {
    fun onSchedule(error: Exception?)
}
