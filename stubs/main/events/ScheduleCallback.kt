// Stand-in for the transport runtime's schedule callback (accepted, not used).
package events

interface ScheduleCallback
