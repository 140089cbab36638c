// Stand-in for a library's scheduled action.
package runtime

import core.PendingAction

class ScheduledAction(val action: PendingAction)
