package com.brabefen.luna.model;

import com.google.gson.annotations.SerializedName;

/** An invitation to a device sent to someone without an account yet, as the cloud lists it. */
public class Invitation {

    @SerializedName("phoneNumber")
    public String phoneNumber;

    @SerializedName("Name")
    public String Name;

    /** The access offered, by the level name the cloud uses. */
    @SerializedName("Type")
    public String type;
}
