/*
 * Binds activity-feed event entries to the event item layout: onCreate inflates the binding into
 * an EventViewHolder, and onBind fills text, time, media, icons and content descriptions from the
 * entity's event data. The media area takes one of three layouts: an attachment image with a play
 * button, a streaming thumbnail for one remote device type that has video info, or nothing, and a
 * deleted upload drops the attachment and shows an overlay. Clicks open either the camera playback
 * screen or the streaming playback screen. Glide loads the user icon and the badge, the latter
 * through BadgeViewTarget, while Coil loads up to three reason icons. Holders are reused, so each
 * media branch sets the visibility of all four media views.
 */
package com.brabefen.luna.ui.main.house.activityFeed.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import com.brabefen.luna.R
import com.brabefen.luna.analytics.activityfeed.ActivityFeedAnalytic
import com.brabefen.luna.analytics.activityfeed.model.EventId
import com.brabefen.luna.cameras.videoplayback.CameraVideoPlaybackActivity
import com.brabefen.luna.databinding.ItemActivityFeedEventBinding
import com.brabefen.luna.model.remoteDevice.RemoteDeviceType
import com.brabefen.luna.orchestra.util.DateTimeUtil
import com.brabefen.luna.ui.main.house.activityFeed.getPrettyUnescapeTitle
import com.brabefen.luna.ui.main.house.activityFeed.GlideCircleTransform
import com.brabefen.luna.ui.main.house.activitylog.CameraEventDetail
import com.brabefen.luna.ui.videostreaming.VideoStreamingPlayBackActivity
import com.brabefen.luna.ui.widgets.BadgeView
import com.quabevan.network.model.Event
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter4.BaseMultiItemAdapter

import org.joda.time.DateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Activity feed's event type item binder
 */
class EventOnMultiItem : BaseMultiItemAdapter.OnMultiItem<BaseEntity, EventOnMultiItem.EventViewHolder>() {
    companion object {
        // Upload progress value that marks a deleted event video
        @Deprecated("Deleted status marker")
        const val DELETED_STATUS_STRING = "deleted"

        val logger: Logger = LoggerFactory.getLogger(EventOnMultiItem::class.java.simpleName)
    }

    /**
     * Fills one recycled row; returns early, leaving the row's views as they were, when the entity
     * is not an event entry or carries no event data.
     */
    override fun onBind(
        holder: EventViewHolder,
        position: Int,
        item: BaseEntity?
    ) {
        if (item !is BaseEntity.EventEntity) {
            logger.warn("Invalid data type or data is null")
            return
        }

        // The tag is set before the null check, so even a hidden row carries the entity's title,
        // and a null eventData hides the row before the early return.
        holder.itemView.setTag(R.id.my_event_entity, item.dataTitle)
        holder.itemView.visibility = if (item.eventData == null) View.GONE else View.VISIBLE
        val eventData = item.eventData
        if (eventData == null) {
            logger.warn("the event data is null for this item")
            return
        }
        holder.viewBinding.apply {
            tvContent.text = getPrettyUnescapeTitle(eventData)
            // Without a context the time text is empty rather than left over from an earlier
            // binding.
            tvTime.text = context?.let {
                DateTimeUtil.getLocalShortTime(
                    it,
                    DateTime(eventData.timestamp)
                )
            } ?: ""
            lineView.visibility = if (item.showConnectingLine) View.VISIBLE else View.GONE
            // A deleted upload shows the overlay and forces the attachment to null, so the code
            // below takes the no-attachment path even if the event still has an attachment URL;
            // for example videoUploadProgress "deleted" hides the attachment image and may show
            // the streaming thumbnail instead.
            val attachment = if (eventData.eventDoorbell?.videoUploadProgress == DELETED_STATUS_STRING) {
                videoDeletedOverlay.visibility = View.VISIBLE
                null
            } else {
                // reset deleted overlay
                videoDeletedOverlay.visibility = View.GONE
                eventData.attachment // Set video view if there is 'latest attachment' video in event
            }

            // A null or blank attachment selects either the streaming thumbnail or no media at
            // all.
            if (attachment.isNullOrBlank()) {
                // update VS lock to visible or gone
                if (eventData.remoteDeviceType == RemoteDeviceType.AZURE_DRAGON_MODULE.value &&
                    eventData.videoInfo != null
                ) {
                    // Show the VS thumbnail on the lock video view
                    lockVideo.visibility = View.VISIBLE
                    lockVideoPlay.visibility = View.VISIBLE
                    video.visibility = View.GONE
                    play.visibility = View.GONE
                    // Thumbnail loading and the click listener both need the binder's context, so
                    // with no context the lock views stay visible but empty and unclickable.
                    context?.let {
                        // A missing thumbnail leaves lockVideo empty, but the click listener
                        // below is still attached.
                        if (eventData.thumbUrl.isNullOrBlank().not()) {
                            Glide.with(it)
                                .load(GlideUrl(eventData.thumbUrl))
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .into(lockVideo)
                        } else {
                            // Clearing cancels any load started by an earlier binding of this
                            // recycled holder, and the null drawable removes the earlier image.
                            Glide.with(it).clear(lockVideo)
                            lockVideo.setImageDrawable(null)
                        }
                        // The listener captures this binding's eventData, so replacing it on every
                        // bind keeps a recycled row from opening the previous event's stream.
                        lockVideo.setOnClickListener { view ->
                            onVideoStreamingClicked(it, eventData, view)
                        }
                    } ?: logger.error("context is null, can't load VS lock video image")
                } else {
                    // Neither an attachment nor a streaming thumbnail applies, so every media view
                    // is hidden.
                    video.visibility = View.GONE
                    play.visibility = View.GONE
                    lockVideo.visibility = View.GONE
                    lockVideoPlay.visibility = View.GONE
                }
            } else {
                // video is available to click and play on custom player
                video.visibility = View.VISIBLE
                play.visibility = View.VISIBLE
                lockVideo.visibility = View.GONE
                lockVideoPlay.visibility = View.GONE
                // The attachment URL is loaded with the content token as authorization header
                val authorizationHeader = if (eventData.eventDoorbell?.contentToken != null) {
                    // need to pass the authorization header within glide
                    LazyHeaders.Builder()
                        .addHeader("Authorization", eventData.eventDoorbell?.contentToken!!)
                        .build()
                } else {
                    // Without a content token the attachment URL is requested with Glide's default
                    // headers only.
                    Headers.DEFAULT
                }

                context?.let {
                    Glide.with(it)
                        .load(GlideUrl(attachment, authorizationHeader))
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(video)
                } ?: logger.warn("context is null, can't load camera video image")

                // with a DVR id the video can open CameraVideoPlaybackActivity
                if (eventData.eventDoorbell?.dvrID.isNullOrBlank().not()) {
                    // Play is set again because only a DVR id makes the image clickable; without
                    // one, INVISIBLE keeps the layout space and the null listener stops a recycled
                    // row from opening a previous event.
                    play.visibility = View.VISIBLE
                    video.setOnClickListener { onEventClicked(this@EventOnMultiItem, eventData, it) }
                } else {
                    play.visibility = View.INVISIBLE
                    video.setOnClickListener(null)
                }
            }

            // The user icon is always loaded, using the placeholder when the URL is null or fails.
            loadUserIcon(userIcon, eventData.icon)
            // load event user badge icon with thumbnail url
            eventData.user?.let {
                // The badge shows the event user's thumbnail on top of the user icon.
                loadBadgeIcon(labelBadgeView, it.thumbnail)
                labelBadgeView.setBadgeVisibilityForChild(userIcon, BadgeView.Visibility.VISIBLE)
            } ?: run {
                // without a user no thumbnail is loaded and the badge is hidden
                labelBadgeView.setBadgeVisibilityForChild(userIcon, BadgeView.Visibility.INVISIBLE)
            }

            // All three reason icons are hidden first, then the non-blank URLs fill them in order,
            // capped by the list size; URLs [a, "", b, c, d] become [a, b, c, d], then a, b and c
            // go to the first, second and third icon and d is dropped.
            listOfNotNull(firstReasonIcon, secondReasonIcon, thirdReasonIcon).apply {
                forEach { it.visibility = View.GONE }
            }.apply {
                eventData.otherReasonIcons?.filterNot {
                    it.isNullOrBlank()
                }?.take(size)?.forEachIndexed { index, url ->
                    with(get(index)) {
                        // Here context resolves to the icon view's own context, which is never
                        // null, unlike the binder's context used elsewhere.
                        Coil.imageLoader(context).enqueue(
                            ImageRequest.Builder(context).data(url).target(this).build()
                        )
                        visibility = View.VISIBLE
                    }
                }
            }

            /**
             * Set content descriptions from the event action
             */

            userIcon.contentDescription = """${eventData.action}_icon"""
            // Descriptions combine the action with a suffix, so an action X yields "X_icon" and
            // "X_video" while the row itself gets plain X.
            video.contentDescription = """${eventData.action}_video"""
            holder.itemView.contentDescription = eventData.action.toString()
        }
    }

    /**
     * The root is inflated with the parent for layout params but not attached, since RecyclerView
     * attaches holder views itself.
     */
    override fun onCreate(context: Context, parent: ViewGroup, viewType: Int): EventViewHolder {
        val viewBinding = ItemActivityFeedEventBinding.inflate(LayoutInflater.from(context), parent, false)
        return EventViewHolder(viewBinding)
    }

    /**
     * Opens camera playback for the event, using the binder passed in for its context; with no
     * context only a warning is logged.
     */
    private fun onEventClicked(item: EventOnMultiItem, data: Event.EventData, view: View) = item.context?.let { context ->
        context.startActivity(CameraVideoPlaybackActivity.createIntent(CameraEventDetail.from(data), context))
    } ?: logger.warn("context is null")

    /**
     * Logs the click analytic before launching streaming playback; a missing device id becomes an
     * empty string and missing start or end times become 0.
     */
    private fun onVideoStreamingClicked(context: Context, data: Event.EventData, view: View) {
        ActivityFeedAnalytic.logEventButtonClicked(EventId.ACTIVITY_LOG_PAGE_CLICK_VS_VIDEO)
        val deviceId = data.deviceID ?: ""
        val startTime = data.videoInfo?.startTime ?: 0L
        val endTime = data.videoInfo?.endTime ?: 0L
        context.startActivity(
            VideoStreamingPlayBackActivity.getIntent(
                context,
                deviceId,
                startTime,
                endTime
            )
        )
    }

    /**
     * Loads a circle-cropped image into the view, with the placeholder drawable shown while
     * loading and on error.
     */
    fun loadUserIcon(imageView: ImageView, url: String?) {
        RequestOptions()
            .error(R.drawable.ic_placeholder)
            .placeholder(R.drawable.ic_placeholder)
            .transform(GlideCircleTransform()).also { options ->
                context?.let {
                    Glide.with(it)
                        .load(url)
                        .apply(options)
                        .into(imageView)
                } ?: logger.warn("context is null")
            }
    }

    /**
     * Loads the badge as a Bitmap so BadgeViewTarget can wrap it in a BitmapDrawable, with the
     * same circle crop and placeholders as the user icon.
     */
    fun loadBadgeIcon(badgeView: BadgeView, url: String?) {
        RequestOptions()
            .error(R.drawable.ic_placeholder)
            .placeholder(R.drawable.ic_placeholder)
            .transform(GlideCircleTransform()).also { options ->
                context?.let {
                    Glide.with(it)
                        .asBitmap()
                        .load(url)
                        .apply(options)
                        .into(BadgeViewTarget(badgeView))
                } ?: logger.warn("context is null")
            }
    }

    class EventViewHolder(val viewBinding: ItemActivityFeedEventBinding) :
        RecyclerView.ViewHolder(viewBinding.root)

    /**
     * Applies Glide results to the badge of the BadgeView's first child; if there is no child, the
     * result is dropped.
     */
    class BadgeViewTarget(badgeView: BadgeView) : CustomViewTarget<BadgeView, Bitmap>(badgeView) {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            logger.debug("Setting bitmap image to badge")
            // The badge is set for the first child of the BadgeView
            with(view) {
                if (getChildAt(0) != null) {
                    setBadgeForChild(getChildAt(0), BitmapDrawable(view.context.resources, resource))
                } else {
                    logger.debug("the first child is null")
                }
            }
        }

        /**
         * Replaces the current badge with the placeholder when Glide clears the request.
         */
        public override fun onResourceCleared(placeholder: Drawable?) {
            // Passes Glide's placeholder, possibly null, to the first child's badge and does
            // nothing when there is no child.
            with(view) {
                if (getChildAt(0) != null) {
                    setBadgeForChild(getChildAt(0), placeholder)
                }
            }
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            // The error drawable comes from the request options, which is the placeholder when
            // loadBadgeIcon starts the request.
            logger.error("Failed to load drawable")
            with(view) {
                if (getChildAt(0) != null) {
                    setBadgeForChild(getChildAt(0), errorDrawable)
                } else {
                    logger.debug("the first child is null")
                }
            }
        }
    }
}
