// Stand-in for the core library's consumer interface (an AAR with no plain jar).
package androidx.core.util

fun interface Consumer<T> {
    fun accept(value: T)
}
