package kotlinx.serialization.protobuf

import kotlinx.serialization.SerialDescriptor
import kotlinx.serialization.SerialId
import kotlinx.serialization.internal.onlySingleOrNull

/**
 * The tag is the element's SerialId when one is present, otherwise its 1-based position. An
 * unannotated element 2 gives (3, DEFAULT).
 */
fun extractParameters(desc: SerialDescriptor, index: Int): Pair<Int, ProtoNumberType> {
    val id = desc.getElementAnnotations(index).filterIsInstance<SerialId>().onlySingleOrNull()?.id
    val tag = id ?: index + 1
    val type = desc.getElementAnnotations(index).filterIsInstance<ProtoType>().onlySingleOrNull()?.type
    val format = type ?: ProtoNumberType.DEFAULT
    return tag to format
}
