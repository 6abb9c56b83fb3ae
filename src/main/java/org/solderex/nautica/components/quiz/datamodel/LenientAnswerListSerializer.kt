/*
 * Wraps the plain list serializer. Encoding and the descriptor are the list's own, and only
 * decoding changes: it inspects the raw JSON element before decoding it.
 */
package org.solderex.nautica.components.quiz.datamodel

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads the answers either as a JSON array or as a string holding that array, as
 * CartographyAnswerSerializer does for the cartography answer. Anything else gives no answers.
 */
object LenientAnswerListSerializer : KSerializer<List<AnswerDto>> {
    private val listSerializer = ListSerializer(AnswerDto.serializer())
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    override val descriptor: SerialDescriptor = listSerializer.descriptor

    override fun serialize(encoder: Encoder, value: List<AnswerDto>) =
        listSerializer.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): List<AnswerDto> {
        // Decoders that are not JSON decoders have no raw element to inspect, so they fall back to
        // plain list decoding.
        val element = (decoder as? JsonDecoder)?.decodeJsonElement() ?: return listSerializer.deserialize(decoder)
        return try {
            when {
                element is JsonArray -> json.decodeFromJsonElement(listSerializer, element)
                // A string whose content is a JSON array is parsed a second time as that array.
                element is JsonPrimitive && element.isString -> json.decodeFromString(listSerializer, element.content)
                else -> emptyList()
            }
        } catch (e: Exception) {
            // Malformed content, even inside an array, yields no answers instead of an exception.
            emptyList()
        }
    }
}
