/*
 * Declares two serializable navigation routes, a list screen with no arguments and a description
 * screen that carries a whole LinkedAccountModel, and lets the description route be rebuilt from
 * saved state through a JSON-backed NavType.
 */
package com.brabefen.luna.ui.settings.user.linkedAccount.navigation

import android.os.Bundle
import androidx.navigation.NavType
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.toRoute
import com.brabefen.luna.ui.settings.user.linkedAccount.model.LinkedAccountModel
import kotlin.reflect.typeOf
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
sealed class LinkedAccountNavigation {
    @Serializable
    data object ListScreen : LinkedAccountNavigation()
    @Serializable
    data class DescriptionScreen(val linkedAccountModel: LinkedAccountModel) : LinkedAccountNavigation() {
        companion object {
            /**
             * toRoute cannot decode a LinkedAccountModel argument without a NavType for it, so the
             * map keys one by typeOf to match the constructor parameter's type.
             */
            fun from(savedStateHandle: SavedStateHandle): DescriptionScreen {
                val json = Json
                // The model travels through navigation arguments as a JSON string.
                val typeMap = mapOf(
                    typeOf<LinkedAccountModel>() to object : NavType<LinkedAccountModel>(isNullableAllowed = false) {
                        // Returns null when the bundle holds no string under the key, while a
                        // malformed string makes decodeFromString throw.
                        override fun get(bundle: Bundle, key: String): LinkedAccountModel? =
                            bundle.getString(key)?.let { json.decodeFromString(LinkedAccountModel.serializer(), it) }

                        override fun parseValue(value: String): LinkedAccountModel =
                            json.decodeFromString(LinkedAccountModel.serializer(), value)

                        // put and get share one serializer, so a model written here decodes back
                        // to an equal model.
                        override fun put(bundle: Bundle, key: String, value: LinkedAccountModel) {
                            bundle.putString(key, json.encodeToString(LinkedAccountModel.serializer(), value))
                        }

                        override fun serializeAsValue(value: LinkedAccountModel): String =
                            json.encodeToString(LinkedAccountModel.serializer(), value)
                    }
                )
                return savedStateHandle.toRoute<DescriptionScreen>(typeMap)
            }
        }
    }
}
