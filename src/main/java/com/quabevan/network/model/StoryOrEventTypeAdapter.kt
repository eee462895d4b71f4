/*
 * Streams one JSON object through Gson's JsonReader and turns it into either a story or a single
 * event. read walks the object's keys once, keeps each recognised value in a local and skips
 * unknown keys. The user, doorbell, nest and videoInfo objects are built inline from their own
 * sub-objects. Entries of an "events" array go back through read, so stories can nest. The Event
 * subtype is chosen only after the closing brace, so the order of keys in the JSON does not
 * matter.
 */
package com.quabevan.network.model

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class StoryOrEventTypeAdapter: TypeAdapter<Event>() {
    override fun write(out: JsonWriter?, value: Event?) {}
    
    /**
     * The reader must be positioned at the start of an object, or beginObject throws; a JSON null
     * in place of an event fails the same way. The call consumes exactly that object, closing
     * brace included, which the recursive events loop relies on to find the next element.
     */
    override fun read(jsonReader: JsonReader): Event {
        
        // Each local stays null when its key is absent, and a repeated key overwrites the earlier
        // value, so the last occurrence wins.
        var storyID: String? = null
        
        var eventType: String? = null
        
        var eventID: String? = null
        
        var timestamp: Long? = null
        
        var title: String? = null
        
        var icon: String? = null
        
        var events: List<Event>? = null
        
        var userData: EventUser? = null
        
        var deviceID: String? = null
        
        var remoteDeviceType: String? = null
        
        var thumbUrl: String? = null
        
        var deviceType: String? = null
        
        var doorbell: EventDoorbell? = null
        
        var nest: Nest? = null
        
        var attachment: String? = null
        
        var attachmentWidth: Int? = null
        
        var attachmentHeight: Int? = null
        
        var reason: Event.Reason? = null
        
        var otherReasonIcons: MutableList<String>? = null
        
        var action: String? = null
        
        var videoInfo: EventVideoInfo? = null
        
        jsonReader.beginObject()
        
        while (jsonReader.hasNext()) {
            val name = jsonReader.nextName()
            
            // Names match exactly and case-sensitively; any other key falls to the else branch,
            // where skipValue discards its whole value, nested objects and arrays included.
            when (name) {
                "storyID" -> {
                    // nextString accepts string and number tokens, so a numeric value such as 42
                    // arrives as "42", but a JSON null at any string field throws.
                    storyID = jsonReader.nextString()
                }
                "eventType" -> {
                    eventType = jsonReader.nextString()
                }
                "id" -> {
                    eventID = jsonReader.nextString()
                }
                "timestamp" -> {
                    // A value that cannot be read as a whole Long, such as 1.5 or one out of
                    // range, throws NumberFormatException.
                    timestamp = jsonReader.nextLong()
                }
                "title" -> {
                    title = jsonReader.nextString()
                }
                "icon" -> {
                    icon = jsonReader.nextString()
                }
                "events" -> {
                    // An absent key leaves events null, an empty array gives emptyList and a
                    // non-empty one gives a mutable ArrayList; the story branch turns null into an
                    // empty list.
                    jsonReader.beginArray()
                    if (jsonReader.hasNext()) {
                        // Nested entries are parsed recursively with this same adapter
                        val list = ArrayList<Event>()
                        events = list
                        while (jsonReader.hasNext()) {
                            // Each recursive call consumes one whole element object, so hasNext
                            // then sees the next element or the end of the array. An element whose
                            // own eventType is "story" becomes a nested StoryData.
                            list.add(read(jsonReader))
                        }
                    } else {
                        events = emptyList()
                    }
                    jsonReader.endArray()
                }
                "user" -> {
                    // Three of these keys are capitalised ("UserID", "FirstName", "LastName")
                    // while "thumbnail" is not; any key that fails to match is skipped and its
                    // field stays null.
                    jsonReader.beginObject()
                    var userID: String? = null
                    var firstName: String? = null
                    var lastName: String? = null
                    var thumbnail: String? = null
                    
                    while (jsonReader.hasNext()) {
                        val userName = jsonReader.nextName()
                        when (userName) {
                            "UserID" -> userID = jsonReader.nextString()
                            "FirstName" -> firstName = jsonReader.nextString()
                            "LastName" -> lastName = jsonReader.nextString()
                            "thumbnail" -> thumbnail = jsonReader.nextString()
                            else -> jsonReader.skipValue()
                        }
                    }
                    
                    jsonReader.endObject()
                    // Built even for an empty object, so "user": {} yields an EventUser with all
                    // four fields null rather than leaving userData null.
                    userData = EventUser(userID, firstName, lastName, thumbnail)
                    
                }
                "deviceID" -> {
                    deviceID = jsonReader.nextString()
                }
                
                "remoteDeviceType" -> {
                    remoteDeviceType = jsonReader.nextString()
                }

                "thumbUrl" -> {
                    thumbUrl = jsonReader.nextString()
                }

                "deviceType" -> {
                    deviceType = jsonReader.nextString()
                }
                
                "doorbell" -> {
                    jsonReader.beginObject()
                    
                    var dvrId: String? = null
                    var videoUploadProgress: String? = null
                    // nextBoolean accepts only a literal true or false, so a quoted "true" throws.
                    var videoAvailable: Boolean? = null
                    var contentToken: String? = null
                    
                    while (jsonReader.hasNext()) {
                        
                        val doorbellName = jsonReader.nextName()
                        
                        when (doorbellName) {
                            "contentToken" -> contentToken = jsonReader.nextString()
                            "dvrID" -> dvrId = jsonReader.nextString()
                            "videoUploadProgress" -> videoUploadProgress =
                                jsonReader.nextString()
                            "videoAvailable" -> videoAvailable = jsonReader.nextBoolean()
                            else -> jsonReader.skipValue()
                        }
                    }
                    
                    jsonReader.endObject()
                    
                    doorbell = EventDoorbell(dvrId, videoUploadProgress, videoAvailable, contentToken)
                }
                
                "nest" -> {
                    jsonReader.beginObject()
                    var nestDeviceName: String? = null
                    var nestAnimatedURL: String? = null
                    var nestImageURL: String? = null
                    var nestStartTime: String? = null
                    var nestEndTime: String? = null
                    var appURL: String? = null
                    // Unlike the other nest fields, this starts as an empty list, so Nest always
                    // receives a non-null list. A repeated "activityZones" key appends to the same
                    // list instead of replacing it.
                    val activityZones: MutableList<String> = mutableListOf()
                    
                    while (jsonReader.hasNext()) {
                        val nestName = jsonReader.nextName()
                        when (nestName) {
                            "deviceName" -> nestDeviceName = jsonReader.nextString()
                            "animatedURL" -> nestAnimatedURL = jsonReader.nextString()
                            "imageURL" -> nestImageURL = jsonReader.nextString()
                            "startTime" -> nestStartTime = jsonReader.nextString()
                            "endTime" -> nestEndTime = jsonReader.nextString()
                            "appURL" -> appURL = jsonReader.nextString()
                            "activityZones" -> {
                                jsonReader.beginArray()
                                while (jsonReader.hasNext()) {
                                    // For example, ["porch","drive"] yields activityZones [porch,
                                    // drive].
                                    val activityZoneName = jsonReader.nextString()
                                    activityZones.add(activityZoneName)
                                }
                                jsonReader.endArray()
                            }
                            
                            else -> jsonReader.skipValue()
                        }
                    }
                    
                    jsonReader.endObject()
                    
                    nest = Nest(
                        nestDeviceName, activityZones, nestAnimatedURL,
                        nestImageURL, nestStartTime, nestEndTime, appURL
                    )
                }
                "attachment" -> {
                    attachment = jsonReader.nextString()
                }
                "attachmentWidth" -> {
                    attachmentWidth = jsonReader.nextInt()
                }
                "attachmentHeight" -> {
                    attachmentHeight = jsonReader.nextInt()
                }
                "reason" -> {
                    // What an unrecognised reason string turns into is decided by
                    // Event.Reason.from, not here.
                    reason = Event.Reason.from(jsonReader.nextString())
                }

                "otherReasonIcons" -> {
                    // An empty array gives an empty list while an absent key leaves
                    // otherReasonIcons null; a repeated key replaces the earlier list.
                    jsonReader.beginArray()
                    val icons: MutableList<String> = mutableListOf()
                    otherReasonIcons = icons
                    while(jsonReader.hasNext()){
                        icons.add(jsonReader.nextString())
                    }

                    jsonReader.endArray()
                }
                
                "action" -> {
                    action = jsonReader.nextString()
                }

                "videoInfo" -> {
                    // The times sit one level deeper, inside "payload", while type sits beside it.
                    // For example, {"type":"clip","payload":{"startTime":100,"endTime":160}} gives
                    // EventVideoInfo("clip", 100, 160).
                    jsonReader.beginObject()

                    var startTime: Long? = null
                    var endTime: Long? = null
                    var type: String? = null

                    while (jsonReader.hasNext()) {
                        val videoInfoName = jsonReader.nextName()
                        when (videoInfoName) {
                            "type" -> {
                                type = jsonReader.nextString()
                            }

                            "payload" -> {
                                jsonReader.beginObject()
                                while (jsonReader.hasNext()) {
                                    val nameStartTime = jsonReader.nextName()
                                    when (nameStartTime) {
                                        "startTime" -> {
                                            startTime = jsonReader.nextLong()
                                        }
                                        "endTime" -> {
                                            endTime = jsonReader.nextLong()
                                        }
                                        else -> jsonReader.skipValue()
                                    }
                                }

                                jsonReader.endObject()
                            }

                            else -> jsonReader.skipValue()
                        }
                    }

                    jsonReader.endObject()

                    videoInfo = EventVideoInfo(
                            type,
                            startTime,
                            endTime
                    )
                }

                else -> {
                    jsonReader.skipValue()
                }
            }
        }
        
        // All keys have been read before anything is built, which is what lets eventType arrive
        // after the fields it governs. Leaving out endObject would strand the caller or the
        // recursive loop mid-object.
        jsonReader.endObject()
        
        // An eventType of "story" yields a story wrapping its nested events; anything else is a single event
        if (eventType == "story") {
            // A story gets only the common properties. Device, attachment, reason, nest, doorbell
            // and videoInfo values parsed from the same object are dropped.
            val story: Event = Event.StoryData(events ?: ArrayList())
            story.id = eventID
            story.eventType = eventType
            story.timestamp = timestamp
            story.storyID = storyID
            story.title = title
            story.icon = icon
            story.user = userData

            return story
            
        }
        
        // Every eventType other than "story" lands here, including null when the key is absent.
        // The arguments are positional, and several share the String type, so a reordered
        // constructor would swap fields such as deviceID and deviceType without a compile error.
        val event: Event = Event.EventData(
            action, deviceID, deviceType, attachment, attachmentWidth, attachmentHeight,
            doorbell, nest, reason, otherReasonIcons, remoteDeviceType, videoInfo, thumbUrl
        )
        // These seven assignments mirror the story branch, so a new common field needs setting in
        // both places.
        event.id = eventID
        event.eventType = eventType
        event.timestamp = timestamp
        event.storyID = storyID
        event.title = title
        event.icon = icon
        event.user = userData
        
        return event
    }
}
