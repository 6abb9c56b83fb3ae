/*
 * Converts the cartography answer container to and from JSON text carried in a single string
 * field. On input it accepts either an embedded JSON object or a string whose content is JSON.
 * Decoding returns null instead of throwing when the decoder is not JSON-based, when the element
 * is another kind, or when parsing fails.
 */
package org.solderex.nautica.components.quiz.cartography

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Serializer customizzato per il campo risposta della cartografia,
 * che può contenere un oggetto JSON diretto oppure JSON stringificato.
 */
object CartographyAnswerSerializer : KSerializer<CartographyAnswerContainerDto?> {

    private val json = Json { 
        ignoreUnknownKeys = true 
        isLenient = true
    }

    /**
     * Declared as a string primitive because serialize writes the whole container as one JSON
     * string.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("CartographyAnswer", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: CartographyAnswerContainerDto?) {
        // A null value is written as an empty container, so the output is never a JSON null.
        val stringValue = json.encodeToString(CartographyAnswerContainerDto.serializer(), value ?: CartographyAnswerContainerDto())
        encoder.encodeString(stringValue)
    }

    override fun deserialize(decoder: Decoder): CartographyAnswerContainerDto? {
        // Only a JSON decoder exposes the raw element, so any other format yields null.
        val jsonDecoder = decoder as? JsonDecoder ?: return null
        val element = jsonDecoder.decodeJsonElement()

        return try {
            when {
                element is JsonObject -> json.decodeFromJsonElement(CartographyAnswerContainerDto.serializer(), element)
                // Handles stringified input such as "{\"quesiti\":[]}" by parsing the string's
                // content a second time.
                element is JsonPrimitive && element.isString -> {
                    val contentString = element.content
                    json.decodeFromString(CartographyAnswerContainerDto.serializer(), contentString)
                }
                else -> null
            }
        } catch (e: Exception) {
            null // Errore di parsing
        }
    }
}
