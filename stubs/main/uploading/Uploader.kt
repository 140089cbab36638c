// Stand-in for the transport runtime's uploader: the store's guard.
package uploading

class Uploader(val guard: Any)
