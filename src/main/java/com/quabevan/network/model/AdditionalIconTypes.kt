/*
 * Two extra icon kinds, FACE and PALM, which carry no data of their own.
 */
package com.quabevan.network.model

enum class AdditionalIconTypes { FACE, PALM }
