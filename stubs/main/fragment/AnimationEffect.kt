// Stand-in for androidx.fragment's special-effects animation effect and its info.
package fragment

class AnimationEffect(val animationInfo: AnimationInfo)

class AnimationInfo(val operation: Any)
