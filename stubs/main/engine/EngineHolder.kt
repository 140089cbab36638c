// Stand-in for Flutter's engine loader (the engine is not served): holds the loader.
package engine

class EngineHolder(val loader: Any?)
