// Stand-in: kotlinx-serialization-runtime 0.14.0, the version served, lacks this internal helper that
// kotlinx.serialization.protobuf.extractParameters (src/main/java) calls.
package kotlinx.serialization.internal

/**
 * The only element of the list, null when it is empty; more than one element is an error.
 */
fun <T> List<T>.onlySingleOrNull(): T? = when (size) {
    0 -> null
    1 -> this[0]
    else -> throw IllegalStateException("Expected at most one element, found $size")
}
