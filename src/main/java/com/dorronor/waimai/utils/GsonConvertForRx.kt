/*
 * Maps reply text to T after checking the code.
 */
package com.dorronor.waimai.utils

import com.google.gson.Gson
import com.google.gson.JsonParser

import io.reactivex.functions.Function

import java.lang.reflect.ParameterizedType

/**
 * Maps a reply of the server to T, read from the anonymous subclass. An error reply (a code other
 * than 0) becomes a ServerErrorException with the server's message.
 */
abstract class GsonConvertForRx<T : Any> : Function<String, T> {
    override fun apply(json: String): T {
        val reply = JsonParser.parseString(json).asJsonObject
        // A missing code reads as null, which is not 0, so it counts as an error too.
        if (reply.get("code")?.asInt != 0) throw ServerErrorException(reply.get("msg")?.asString)
        // The whole reply, code and msg included, is parsed as the subclass's own type argument.
        return Gson().fromJson(reply, (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0])
    }

    class ServerErrorException(message: String?) : RuntimeException(message)
}
