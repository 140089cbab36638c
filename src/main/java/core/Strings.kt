package core

object Strings {
    /** The failure for an element that should not be there, naming it. */
    fun failOnElement(iterator: Iterator<*>): IllegalStateException =
        IllegalStateException("Unexpected element: " + iterator.next())
}
