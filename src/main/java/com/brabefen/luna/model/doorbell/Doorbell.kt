/*
 * Models one camera device (doorbell, indoor or outdoor) and exposes it both as an AAEDevice and
 * as a DataStreamChannel. An instance is built from a network DoorbellDto, from a stored
 * DoorbellData record, or from a serial number alone. The digit at index 1 of the serial number
 * selects the CameraType, and that type drives telemetry parsing, model number, icon and feature
 * support. Owners are kept in a map keyed by user ID and invitations in a set of UserInfo;
 * membership checks consult both, and getAllUsers merges them with database records. Equality and
 * hashing depend only on id.
 */
package com.brabefen.luna.model.doorbell

import android.text.TextUtils
import com.brabefen.luna.cameras.settings.dto.EagleSettingsDto
import com.brabefen.luna.cameras.settings.dto.EagleTelemetryDto
import com.brabefen.luna.cameras.settings.dto.toEagleSettings
import com.brabefen.luna.cameras.settings.dto.toEagleTelemetry
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.GsonSingleton
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.Invitation
import com.brabefen.luna.model.User
import com.brabefen.luna.model.doorbell.dto.DoorbellDto
import com.brabefen.luna.model.doorbell.settings.EagleSettings
import com.brabefen.luna.model.intermediary.DoorbellData
import com.brabefen.luna.network.dataStream.DataStreamChannel
import com.brabefen.luna.system.videostream.DoorbellStreamServices
import com.brabefen.luna.utils.BrabeFenUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.pelnetro.design.theme.Icons
import java.util.HashSet
import java.util.UUID
import org.slf4j.LoggerFactory
import org.unbescape.html.HtmlEscape

@Suppress("DEPRECATION")
class Doorbell : AAEDevice, DataStreamChannel {

    /**
     * Gson fills url and timestamp from the JSON keys secure_url and created_at. Height and width
     * default to 0 and stay mutable.
     */
    data class RecentImage (
            @SerializedName("secure_url") val url: String? = null,
            @SerializedName("created_at") val timestamp: String? = null,
            var height: Int = 0,
            var width: Int = 0
    )

    /**
     * Features are granted per camera type through featureSet and queried with supportsFeature.
     */
    enum class CameraFeature {
        SIREN
    }


    enum class CameraType {
        /**
         * Our app does not know about this camera.
         */
        Unknown,

        /**
         * The Eagle Doorbell
         */
        EagleDoorbell,

        /**
         * The Eagle Indoor Camera
         */
        EagleIndoor,

        /**
         * The Eagle Outdoor Camera
         */
        EagleOutdoor;

        companion object {
            /**
             * Reads the numeric value of the character at index 1, so "x5…" gives 5 and maps to
             * EagleOutdoor. Any other value falls to Unknown after an error log, including -1 for
             * non-digits and 10 for 'a'. A serial shorter than two characters throws
             * StringIndexOutOfBoundsException.
             */
            fun fromSerialNumber(serialNumber: String): CameraType {
                return when(Character.getNumericValue(serialNumber[1])) {
                    4 -> EagleIndoor
                    5 -> EagleOutdoor
                    6 -> EagleDoorbell
                    else -> {
                        LOG.error("Doorbell type must be handled, but $serialNumber (${Character.getNumericValue(serialNumber[1])}) is not")
                        Unknown
                    }
                }
            }
        }

    }

    companion object {
        private val LOG = LoggerFactory.getLogger(Doorbell::class.java)

        const val DOORBELL_EXTRA = "com.brabefen.luna.extras.doorbell"

        /**
         * Null or empty input gives an empty set. Each invitation becomes a UserInfo carrying its
         * phone number. A name that splits into two or more parts puts the first part in FirstName
         * and the second in LastName, and any further parts are dropped. A single-part name goes
         * whole into FirstName, and an empty name leaves both names unset. Entries that are equal
         * under UserInfo.equals collapse into one.
         */
        private fun createInvitedUserSet(invitations: List<Invitation>?): Set<User.UserInfo> {
            if (!invitations.isNullOrEmpty()) {
                val invitedUsers = HashSet<User.UserInfo>(invitations.size)
                for (invitation in invitations) {
                    val info = User.UserInfo()
                    info.PhoneNo = invitation.phoneNumber
                    if (!TextUtils.isEmpty(invitation.Name)) {
                        // Split the invitation name into first and last name
                        val nameParts = BrabeFenUtils.PATTERN_SPACE.split(invitation.Name)
                        if (nameParts.size > 1) {
                            info.FirstName = nameParts[0]
                            info.LastName = nameParts[1]
                        } else {
                            info.FirstName = invitation.Name
                        }
                    }
                    invitedUsers.add(info)
                }
                return invitedUsers
            }
            return emptySet()
        }

        fun createMockDoorbell(
            type: CameraType = CameraType.EagleIndoor,
            name: String = "My Camera",
            houseName: String = "House of the smurf",
            eagleSettingsDto: EagleSettingsDto? = null,
            status: String = "doorbell_call_status_online"
        ): Doorbell {

            // Each prefix puts at index 1 the digit that fromSerialNumber maps back to the
            // requested type, for example "x6" maps to EagleDoorbell.
            val serialPrefix = when (type) {
                CameraType.Unknown -> ""
                CameraType.EagleIndoor -> "x4"
                CameraType.EagleOutdoor -> "x5"
                CameraType.EagleDoorbell -> "x6"

            }
            val uuid = UUID.randomUUID().toString()

            // A supplied settings DTO is serialized to a Gson tree. Without one, the fixed default
            // JSON below is parsed instead, and in both cases the result reaches the constructor
            // as a JsonObject.
            val settings = eagleSettingsDto?.let { GsonSingleton.get().toJsonTree(eagleSettingsDto).asJsonObject
            } ?: JsonParser.parseString("""{
                "device": {
                    "enabled": true,
                    "speakerVolume": 5,
                    "brightness": "medium",
                    "statusLEDEnabled": "normal"
                },
                "motionDetection": {
                    "enabled": true,
                    "human": false,
                    "pet": false,
                    "package": false,
                    "vehicle": false,
                    "sensitivity": "medium",
                    "endRecordingOnNoMotion": false
                },
                "video": {
                    "rotate180": false,
                    "motionRetriggerTime": 0,
                    "videoStreamingQuality": "high",
                    "clipLength": 10,
                    "recordSound": true,
                    "watermark": "time_logo",
                    "nightVisionEnabled": true,
                    "nightVisionColored": false,
                    "nightVisionInfraredLED": true,
                    "whiteLEDEnabled": false
                },
                "buttonpush_notifications": true,
                "motion_notifications": true,
                "notify_when_offline": false,
                "buttonpush_notifications_partners": false,
                "detectionZones": {
                    "resolution": [
                        9,
                        13
                    ],
                    "zones": []
                },
                "privacyZones": {
                    "resolution": [
                        9,
                        13
                    ],
                    "zones": []
                },
                "motion_notifications": true,
                "notify_when_offline": false,
                "notification_mode": "normal"
    }""".trimIndent()).asJsonObject

            // Telemetry is always non-null here, so the DTO constructor runs parseTelemetry with
            // this serial.
            val telemetry = JsonParser.parseString(EagleTelemetryDto.validDummyData).asJsonObject

            val recentImage = RecentImage(
                    timestamp = "2023-01-27T16:34:13.142Z"
            )

            // The anonymous TypeToken keeps the List element type at runtime, so Gson builds
            // UnsupportedSetting objects rather than maps.
            val unsupportedSettings: List<DoorbellDto.UnsupportedSetting> = GsonSingleton.get().fromJson("""
                        [ 
                        {"key":"motionDetection.pet", "reason":"subscription_feature"}, 
                        {"key":"motionDetection.package", "reason":"subscription_feature"},
                        {"key":"motionDetection.vehicle", "reason":"subscription_feature"} 
                        ]
                        """, object : TypeToken<List<DoorbellDto.UnsupportedSetting>>() {})
            val doorbellDto = DoorbellDto(
                serialPrefix,
                uuid,
                "0.2.0-D4+20220921092448",
                settings = settings,
                houseName = houseName,
                name = name,
                telemetry = telemetry,
                recentImage = recentImage,
                status = status,
                unsupportedSettings = unsupportedSettings
            )

            return Doorbell(doorbellDto)
        }
    }

    /**
     * Defaults to an empty RecentImage, so this property is never null even when the source has no
     * image.
     */
    var recentImage: RecentImage = RecentImage()
    var houseID: String? = null
        private set
    var houseName: String? = null
        private set
    var locationName: String? = null
        private set
    // The serialNumber will determine the type
    private val serialNumber: String
    var firmwareVersion: String? = null
        private set
    var bridgeId: String? = null
        private set
    private var name: String? = null
    var lockId: String? = null
        private set
    private var pubsubChannel: String? = null
    private var mProtocolURL: String? = null
    /**
     * PUBNUB holds only for the serial-only constructor; the other constructors overwrite it from
     * their source.
     */
    private var mProtocol: DataStreamChannel.Protocol = DataStreamChannel.Protocol.PUBNUB

    private var id: String? = null
    var kinesisChannelARN: String? = null
        private set
    var contentToken: String? = null

    private var doorbellUserSettings: DoorbellUserSettings? = null
    var doorbellSettings: EagleSettings? = null
        private set
    var telemetry: EagleTelemetry? = null
        private set
    private var invitations: Set<User.UserInfo> = emptySet()
    var unsupportedSettings: List<DoorbellDto.UnsupportedSetting>? = null
        private set
    @DoorbellStreamServices.DoorbellStatus
    var status: String? = null
        private set

    @Deprecated("Onboarding should really use another object than an empty doorbell for setup")
    constructor(serialNumber: String): super()  {
        this.serialNumber = serialNumber
    }

    /**
     * Null users become an empty mutable map and a null recentImage becomes an empty one. The name
     * is HTML-unescaped on the way in.
     */
    constructor(response: DoorbellDto) : super() {
        this.users = response.users ?: emptyMap<String, User.UserInfo>().toMutableMap()
        this.houseID = response.houseID
        this.houseName = response.houseName
        this.locationName = response.locationName
        this.serialNumber = response.serialNumber
        this.firmwareVersion = response.firmwareVersion
        this.bridgeId = response.bridgeID
        this.name = HtmlEscape.unescapeHtml(response.name)
        this.lockId = response.lockID
        this.recentImage = response.recentImage ?: RecentImage()
        this.pubsubChannel = response.pubsubChannel
        this.mProtocol = DataStreamChannel.Protocol.fromString(response.messagingProtocol)
        this.mProtocolURL = response.messagingURL
        this.id = response.doorbellID
        this.kinesisChannelARN = response.kinesisChannelArn
        this.contentToken = response.contentToken
        // If fromJson yields null, doorbellSettings stays null.
        this.doorbellSettings = EagleSettingsDto.fromJson(response.settings)?.toEagleSettings()
        this.unsupportedSettings = response.unsupportedSettings
        // Telemetry is parsed only when the DTO carries it, and the serial decides whether it is
        // parsed at all.
        response.telemetry?.let { this.telemetry = parseTelemetry(this.serialNumber, it) }
        this.status = response.status
        // createInvitedUserSet already returns an empty set for null, so both branches end the
        // same way for null input.
        this.invitations = if (response.invitations != null) {
            createInvitedUserSet(response.invitations)
        } else {
            emptySet()
        }
    }

    /**
     * Property initializers run before any secondary constructor body, so the constructors'
     * assignments replace this default even though it is declared below them.
     */
    private var users: Map<String, User.UserInfo> = emptyMap<String, User.UserInfo>().toMutableMap()

    /**
     * All three Eagle types deserialize the JSON into EagleTelemetryDto and convert it. Unknown
     * returns null, after fromSerialNumber has logged an error.
     */
    private fun parseTelemetry(serialNumber: String, telemetry: JsonObject) : EagleTelemetry? = when(CameraType.fromSerialNumber(serialNumber)) {
        CameraType.EagleIndoor, CameraType.EagleOutdoor, CameraType.EagleDoorbell -> {
            GsonSingleton.get().fromJson(telemetry, EagleTelemetryDto::class.java).toEagleTelemetry()
        }
        else -> null
    }

    /**
     * Recomputed on every read, so an Unknown serial logs an error each time.
     */
    val cameraType: CameraType
        get() {
            return CameraType.fromSerialNumber(serialNumber)
        }

    /**
     * Evaluated once on first access and then cached, which stays consistent because serialNumber
     * is immutable. Unknown yields an empty string with a warning.
     */
    val modelNumber : String by lazy {
        when (this.cameraType) {
            CameraType.EagleDoorbell-> "SV-VDB-1A-V1"
            CameraType.EagleIndoor-> "SV-IC-1A-V1"
            CameraType.EagleOutdoor -> "SV-OC-1A-V1"
            else -> {
                LOG.warn("Getting modelNumber for a non Eagle device")
                ""
            }
        }
    }

    /**
     * Unknown types fall back to the question-mark icon.
     */
    val icon: Icons
        get() = when (this.cameraType) {
            CameraType.EagleDoorbell-> Icons.DEVICE_CAMERA_DOORBELL

            CameraType.EagleIndoor-> Icons.DEVICE_CAMERA_INDOOR

            CameraType.EagleOutdoor-> Icons.DEVICE_CAMERA_OUTDOOR

            else -> {
                Icons.QUESTION_MARK_CIRCLE
            }
        }

    /**
     * Unlike the DTO constructor, this one stores the name without unescaping; getName unescapes
     * on read. It resolves user and invite IDs against the local database.
     */
    constructor(data: DoorbellData) : super() {
        this.id = data.getDoorbellID()
        this.houseID = data.getHouseID()
        this.houseName = data.getHouseName()
        this.locationName = data.getLocationName()
        this.serialNumber = data.getSerialNumber()
        this.firmwareVersion = data.getFirmwareVersion()
        this.bridgeId = data.getBridgeID()

        this.name = data.getName()
        this.lockId = data.getLockID()
        this.pubsubChannel = data.getPubsubChannel()
        this.mProtocol = DataStreamChannel.Protocol.fromString(data.getPubsubProtocol())
        this.mProtocolURL = data.getPubsubURL()
        // An ID missing from the database still gets an entry, built from a User holding only that
        // ID. Duplicate IDs keep the last pair.
        this.users = data.getUserIDs().associate { userID ->
            val user = User.getFromDB(userID)
            if (user != null) {
                userID to user.toUserInfo()
            } else {
                userID to User(userID).toUserInfo()
            }
        }.toMutableMap()

        this.doorbellSettings = EagleSettingsDto.fromJson(data.getSettings())?.toEagleSettings()

        this.unsupportedSettings = GsonSingleton.get().fromJson(data.getUnsupportedSettings(),
                object : TypeToken<List<DoorbellDto.UnsupportedSetting>>() {})

        data.telemetry?.let { this.telemetry = parseTelemetry(this.serialNumber, it) }

        // Only the URL and timestamp are stored, so height and width stay 0.
        this.recentImage = RecentImage(data.getRecentImageURL(), data.getRecentImageTimestamp())

        // Unlike owners, invite IDs that are not found in the database are skipped. The HashSet
        // cast below holds because of this assignment.
        this.invitations = HashSet<User.UserInfo>(data.getInviteIDs().size)
        for (userID in data.getInviteIDs()) {
            val user = User.getFromDB(userID)
            user?.let { (this.invitations as HashSet<User.UserInfo>).add(it.toUserInfo()) }
        }
        this.kinesisChannelARN = data.getKinesisChannelARN()
        this.status = data.getStatus()
        this.contentToken = data.getContentToken()
    }

    override fun getProtocol(): DataStreamChannel.Protocol {
        return mProtocol
    }

    override fun getProtocolURL(): String? = mProtocolURL

    override fun getChannel(): String {
        // Throws NullPointerException when no channel was set, as with the serial-only
        // constructor.
        return pubsubChannel!!
    }

    override fun getDeviceType(): AAEDeviceType {
        return AAEDeviceType.DOORBELL
    }

    override fun setName(name: String?) {
        this.name = name
    }

    /**
     * On an unescaping exception the error is logged and the raw name is returned.
     */
    override fun getName(): String {
        return try {
            HtmlEscape.unescapeHtml(name)
        } catch (e: Exception) {
            LOG.error("Error unescaping Doorbell Name for {}", this, e)
            name!!
        }
    }

    @Deprecated("Set serial on a doorbell should not be used - it's set in constructor")
    override fun setSerial(serial: String) {
        // Always throws, because serialNumber is fixed at construction.
        throw IllegalStateException("Set serial on a doorbell should not be used - it's set in constructor")
    }

    override fun getSerial(): String {
        return serialNumber
    }

    /**
     * Wraps the stored invitation data directly, with no database lookup, unlike getAllUsers.
     */
    fun getAllInvites(): Set<User>{
        val resultSet: MutableSet<User> = HashSet<User>(invitations.size)
        for(info in invitations){
            resultSet.add(User(info))
        }
        return resultSet
    }

    fun getAllOwners(): Set<User>{
        val resultSet: MutableSet<User> = HashSet<User>(users.size)
        for(info in users.values){
            resultSet.add(User(info))
        }
        return resultSet
    }

    /**
     * Only owners are searched; an invited-only user yields null.
     */
    fun getUser(userID: String): User? {
        val userInfo = users[userID]
        return userInfo?.let { User(it) }
    }

    /**
     * Owners are added first, then invitations. When a database record exists, that record is used
     * with its email and phone replaced by the doorbell's non-empty values; these changes only
     * touch the loaded object. Whether a person present in both groups appears once depends on
     * User.equals.
     */
    fun getAllUsers(): Set<User> {

        val userCount = users.size
        val inviteCount = invitations.size
        val resultSet: MutableSet<User> = HashSet<User>(userCount + inviteCount)

        if (userCount > 0) {
            for (userInfo in users.values) {
                val databaseUserObject = User.getFromDB(userInfo.UserID)
                if (databaseUserObject != null) {
                    //need to overwrite db email and phone with the email and phone known to this doorbell
                    if (!TextUtils.isEmpty(userInfo.email)) {
                        databaseUserObject.email = userInfo.email
                    }
                    if (!TextUtils.isEmpty(userInfo.phoneNo)) {
                        databaseUserObject.phoneNumber = userInfo.phoneNo
                    }
                    resultSet.add(databaseUserObject)
                } else {
                    resultSet.add(User(userInfo))
                }
            }
        }
        if (inviteCount > 0) {
            for (invite in invitations) {
                // Invitations are matched to the database by databaseIdentifer, while owners above
                // use UserID.
                val databaseUserObject = User.getFromDB(invite.databaseIdentifer)
                if (databaseUserObject != null) {
                    //need to overwrite db email and phone with invite email and phone
                    if (!TextUtils.isEmpty(invite.email)) {
                        databaseUserObject.email = invite.email
                    }
                    if (!TextUtils.isEmpty(invite.phoneNo)) {
                        databaseUserObject.phoneNumber = invite.phoneNo
                    }
                    resultSet.add(databaseUserObject)
                } else {
                    resultSet.add(User(invite))
                }
            }
        }
        return resultSet
    }

    /**
     * Checks the owner map keys first, then scans the invitation UserIDs linearly.
     */
    fun isOwnerOrInvited(userID: String): Boolean {
        if (users.containsKey(userID)) {
            return true
        }
        for (info in invitations) {
            if (userID == info.UserID) {
                return true
            }
        }
        return false
    }

    fun isOwner(user: User): Boolean {
        return users.containsKey(user.userID)
    }

    /**
     * Matches invitations by phone number only, so a user without a phone number is never reported
     * as invited.
     */
    fun isInvited(user: User): Boolean {
        val phoneNumber = user.phoneNumber ?: return false
        for (userInfo in invitations) {
            if (phoneNumber == userInfo.phoneNo) {
                return true
            }
        }
        return false
    }

    /**
     * Requires an exact status string; "standby" counts only in isOnlineOrStandby.
     */
    val isOnline: Boolean
        get() = status == "doorbell_call_status_online"

    fun isOnlineOrStandby(): Boolean {
        return status == "doorbell_call_status_online"
                || status == "standby"
    }

    /**
     * All three checks run before the final OR combines them. Each null chain falls back to false
     * through Unit.let. The !! throws if the identifiers list contains a null element.
     */
    fun isOwnerOrInvited(user: User): Boolean {
        //First, check userID in that the Doorbell knows about
        val userHasID = user.userID?.let { isOwnerOrInvited(it) } ?: false

        //Second, check if any of the user object's identifiers is known by the Doorbell
        val userHasIDsInIdentifiersList = user.toUserInfo().identifiers?.any { id -> isOwnerOrInvited(id!!) }
                ?: Unit.let {
                    false
                }

        //Third, see if the user's database identifier matches a user or invite known by the Doorbell
        val userHasDBIDInDoorbellUsersOrInvites = user.toUserInfo()?.getDatabaseIdentifer()?.let { isOwnerOrInvited(it) }
                ?: Unit.let {
                    false
                }

        return userHasID || userHasIDsInIdentifiersList || userHasDBIDInDoorbellUsersOrInvites
    }

    fun hasLock(): Boolean {
        return lockId != null
    }

    /**
     * Intentional method to dis-associate the lock id from the view.
     */
    @Deprecated("this should really not be called this way, since it's doesn't necessarily\n" +
          "      reflect the truth")
    /**
     * Clears only the local lockId, after which hasLock returns false.
     */
    fun disassociateLockForUiPurposes() {
        this.lockId = null
    }

    /**
     * Use this method to overwrite the fields of this object with another object.
     * @param other the updated information of the domain object.
     */
    @Deprecated("We should really not update domain object this way, but instead get it from db")
    fun update(other: Doorbell) {
        other.id?.let { this.id = it }
        other.houseID?.let { this.houseID = it }
        other.firmwareVersion?.let { this.firmwareVersion = it }
        other.bridgeId?.let { this.bridgeId = it }
        this.lockId = other.lockId
        // Falls back to this doorbell's own name when other has none.
        this.name = HtmlEscape.unescapeHtml(other.name ?: this.name)
        this.recentImage = other.recentImage
        other.pubsubChannel?.let { this.pubsubChannel = it }
        this.mProtocol = other.mProtocol
        this.mProtocolURL = other.mProtocolURL
        this.users = other.users
        other.status?.let { this.status = it }
        other.doorbellSettings?.let { this.doorbellSettings = it }
        other.doorbellUserSettings?.let { this.doorbellUserSettings = it }
        this.telemetry = other.telemetry
        this.invitations = other.invitations
        this.unsupportedSettings = other.unsupportedSettings
        this.contentToken = other.contentToken
    }

    override fun getID(): String? {
        return id
    }

    /** The id, for callers that read it as a property. */
    @get:JvmName("doorbellId")
    val ID: String?
        get() = id

    override fun setID(id: String) {
        this.id = id
    }

    override fun toString(): String {
        return """
        Name: $name,
        Serial: ${getSerial()},
        HouseId: $houseID,
        HouseName: $houseName,
        LockID: $lockId,
        Telemetry: [
            batterySoc: ${this.telemetry?.batterySoc},
            wifiSignal: ${this.telemetry?.wifiSignal},
            wifiFreq: ${this.telemetry?.wifiFrequency},
            bssid: ${this.telemetry?.bssId},
            bssidManufacturer: ${this.telemetry?.bssidManufacturer}
        ]
        status: $status
        recentImage: $recentImage
        """.trimIndent()
    }

    /**
     * Consistent with equals, since both use only id. Changing id through setID or update while
     * the instance is inside a hash-based collection leaves it under its old hash.
     */
    override fun hashCode(): Int {
        return id?.hashCode() ?: 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact Doorbell class, so a subclass instance never compares equal. Two
        // doorbells whose ids are both null do compare equal.
        if (other == null || Doorbell::class.java != other.javaClass) return false

        val doorbell = other as Doorbell
        return this.id == doorbell.id
    }



    /**
     * Only EagleOutdoor has an entry; every other type supports no features.
     */
    private val featureSet : Map<CameraType, Set<CameraFeature>> = mapOf(
            CameraType.EagleOutdoor to setOf(CameraFeature.SIREN)
    )
    fun supportsFeature(cameraFeature: CameraFeature): Boolean {
        // A type with no entry in featureSet returns false.
        return featureSet[this.cameraType]?.contains(cameraFeature) ?: false
    }
}

/** Whether this is one of the Eagle cameras (doorbell, indoor or outdoor). */
val Doorbell.CameraType.isEagle: Boolean
    get() = this == Doorbell.CameraType.EagleDoorbell || this == Doorbell.CameraType.EagleIndoor ||
        this == Doorbell.CameraType.EagleOutdoor
