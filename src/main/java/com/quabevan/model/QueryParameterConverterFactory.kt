/*
 * Lets Retrofit turn Credential.Type values into strings for annotated parameters such as queries,
 * and leaves every other type to other converters.
 */
package com.quabevan.model

import com.quabevan.model.credentials.Credential
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import retrofit2.Converter
import retrofit2.Retrofit

class QueryParameterConverterFactory private constructor() : Converter.Factory() {
    private val mCredentialTypeStringConverter =
        Credential.Type.CredentialTypeStringConverter()

    override fun stringConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<*, String>? {
        // Matching on the raw class means subtypes of Credential.Type match too. Returning null
        // lets Retrofit try other factories or fall back to toString.
        return if (Credential.Type::class.java.isAssignableFrom(
                TypeToken.get(type).rawType
            )
        ) mCredentialTypeStringConverter else null
    }

    companion object {
        fun create(): QueryParameterConverterFactory {
            return QueryParameterConverterFactory()
        }
    }
}
