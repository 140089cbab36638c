// Stand-in for a CameraX owner of processing outputs.
package runtime

class OutputOwner(val outputs: Any?)
