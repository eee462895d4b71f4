package com.brabefen.luna.utils.encrypt

import com.google.gson.annotations.SerializedName

/** The kind of public key a device hands out for encrypting what is sent to it (a key of another kind reads as null). */
enum class EncryptionAlgorithm {
    @SerializedName(value = "rsa", alternate = ["RSA"])
    RSA,

    @SerializedName(value = "ec", alternate = ["EC"])
    EC
}
