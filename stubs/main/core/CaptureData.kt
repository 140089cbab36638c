// Stand-in for CameraX's capture result data (only passed on).
package core

interface CaptureData
