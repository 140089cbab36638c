// Stand-in for a CameraX holder of a surface manager.
package core

class ManagerHolder(val manager: Any?)
