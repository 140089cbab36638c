// Stand-in for Flutter's engine loader (the engine is not served): its native side.
package engine

class EngineLoader(val jni: Jni) {
    interface Jni {
        fun prefetchDefaultFontManager()
    }
}
