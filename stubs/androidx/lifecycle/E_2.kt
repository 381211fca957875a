// Stand-in for an empty holder class of the lifecycle library.
package androidx.lifecycle

class E_2
