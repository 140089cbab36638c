// Stand-in for a CameraX frame request (only passed on).
package core

interface FrameRequest
