// Stand-in for androidx.fragment's special-effects operation.
package fragment

interface SpecialEffectsOperation {
    fun completeEffect(effect: AnimationEffect)
}
