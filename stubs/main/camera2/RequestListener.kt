// Stand-in for a Camera2 capture request listener (only passed on and logged).
package camera2

interface RequestListener
