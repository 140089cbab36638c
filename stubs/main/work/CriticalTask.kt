// Stand-in for the transport runtime's uploader task (only built and handed to the store).
package work

import uploading.Uploader

class CriticalTask(val uploader: Uploader, val kind: Int)
