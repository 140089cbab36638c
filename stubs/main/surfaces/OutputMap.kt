// Stand-in for CameraX's map of processing outputs.
package surfaces

class OutputMap : HashMap<Any?, Any?>()
