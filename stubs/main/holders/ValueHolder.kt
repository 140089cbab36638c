// Stand-in for a library's value holder.
package holders

class ValueHolder(var value: Any? = null)
