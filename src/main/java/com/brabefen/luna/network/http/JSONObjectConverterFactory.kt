/*
 * Lets Retrofit read and send org.json JSONObject bodies. Retrofit asks each factory for a
 * converter by type; returning null for any other type passes the request on to the next factory
 * that was added.
 */
package com.brabefen.luna.network.http

import java.lang.reflect.Type
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit

/** Lets a Retrofit API take and answer org.json's [JSONObject]; other types are left to the next converter. */
class JSONObjectConverterFactory : Converter.Factory() {

    /**
     * Matches the exact class only. It reads the whole body as one string, so a body that is not a
     * JSON object throws JSONException.
     */
    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? =
        if (type == JSONObject::class.java) Converter<ResponseBody, JSONObject> { JSONObject(it.string()) } else null

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody>? =
        if (type == JSONObject::class.java) {
            // Sends the object's compact toString form, marked as application/json.
            Converter<JSONObject, RequestBody> { it.toString().toRequestBody("application/json".toMediaType()) }
        } else null
}
