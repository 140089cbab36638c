// Stand-in for a CameraX capture session's state: the completer of its close.
package session

import futures.Completer

class SessionState(var closeCompleter: Completer? = null)
