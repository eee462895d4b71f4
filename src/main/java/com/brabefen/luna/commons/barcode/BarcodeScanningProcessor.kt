/*
 * Runs ML Kit barcode detection on camera frames, given as NV21 buffers or CameraX ImageProxy
 * objects, and publishes the decoded string of each barcode a subclass accepts. On the Rx path a
 * SingleTask is subscribed on a private single-thread scheduler and results go to a
 * BehaviorSubject. On the Task path listeners are attached directly and the first accepted value
 * goes to a StateFlow. Subclasses judge barcodes in processBarcode and react to empty results in
 * processNoBarcode. stop releases the scanner and executor and completes the subject.
 */
package com.brabefen.luna.commons.barcode

import android.annotation.SuppressLint
import androidx.annotation.OptIn
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageProxy
import com.brabefen.luna.commons.SingleTask
import com.brabefen.luna.commons.camera.CameraSourceOverlay
import com.brabefen.luna.commons.camera.FrameMetadata
import com.brabefen.luna.commons.camera.VisionImageProcessor
import com.brabefen.luna.commons.model.AAEDeviceType
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.annotations.SchedulerSupport
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.slf4j.LoggerFactory
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.Executors

@OptIn(markerClass = [ExperimentalGetImage::class])
abstract class BarcodeScanningProcessor<TCameraSourceOverlay : CameraSourceOverlay>
    (
    requestedFormats: Int,
    val processingType: ProcessingType = ProcessingType.DEFAULT
) :
    VisionImageProcessor<TCameraSourceOverlay> {

    // reference to the ML scanner
    private val scannerOptions = BarcodeScannerOptions.Builder().setBarcodeFormats(requestedFormats).build()
    private val scanner = BarcodeScanning.getClient(scannerOptions)

    // scheduler the scan tasks are subscribed on
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Wraps the single-thread executor, so Rx-path scans are started one at a time on that thread.
     */
    private val scheduler: Scheduler = Schedulers.from(executor)

    // for the UI-updates
    private val resultSubject = BehaviorSubject.create<String>()

    /**
     * Starts as null and returns to null after a failed Task-path scan. A StateFlow skips a value
     * equal to its current one, so the same code read on consecutive frames is collected once.
     */
    private val mutableResultFlow = MutableStateFlow<String?>(null)
    val resultFlow = mutableResultFlow.asStateFlow()

    @SchedulerSupport(SchedulerSupport.CUSTOM)
    fun observe(): BehaviorSubject<String> {
        // A BehaviorSubject replays its latest value to each new subscriber.
        return resultSubject
    }

    override fun stop() {
        try {
            scanner.close()
            scheduler.shutdown()
            executor.shutdown()
            // Completing the subject ends every observe() subscription. A completed subject
            // ignores later onNext calls from scans still in flight.
            resultSubject.onComplete()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    // convert to NV21 frame
    @SuppressLint("CheckResult")
    override fun processByteBuffer(data: ByteBuffer, frameMetadata: FrameMetadata, cameraSourceOverlay: TCameraSourceOverlay) {

        // There is no frame object to release here, so no completion callback is passed on.
        val image: InputImage = InputImage.fromByteBuffer(
            data,
            frameMetadata.width,
            frameMetadata.height,
            frameMetadata.rotation,
            InputImage.IMAGE_FORMAT_NV21
        )

        processImageRx(image, cameraSourceOverlay)
    }

    override fun processImageProxy(imageProxy: ImageProxy, cameraSourceOverlay: TCameraSourceOverlay) {
        val mediaImage = imageProxy.image
        if (mediaImage != null) {
            val image: InputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)

            // Closing on completion, whether success or failure, releases the frame so CameraX can
            // deliver the next one.
            processImageRx(image, cameraSourceOverlay) {
                imageProxy.close()
            }
        } else {
            logger.debug("ImageProxy image is null")
            // A proxy without an image is still closed, so frame delivery does not stall on it.
            imageProxy.close()
        }
    }

    fun processImageProxyFlow(imageProxy: ImageProxy, cameraSourceOverlay: TCameraSourceOverlay) {
        val mediaImage = imageProxy.image
        if (mediaImage != null) {
            val image: InputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)

            processImageTask(image, cameraSourceOverlay) {
                imageProxy.close()
            }
        } else {
            logger.debug("ImageProxy image is null")
            imageProxy.close()
        }
    }


    fun processImageTask(
        image: InputImage,
        cameraSourceOverlay: TCameraSourceOverlay,
        onComplete: (Task<List<Barcode>>) -> Unit = {}
    ) {
        // This listener fires on success and failure alike, which is how callers close the
        // ImageProxy.
        val processImageTask = scanner.process(image)
            .addOnCompleteListener {
                onComplete(it)
            }

        processImageTask
            .addOnSuccessListener { barcodes: List<Barcode> ->
                if (processingType == ProcessingType.PROCESS_EMPTY_BARCODE_LIST || barcodes.isNotEmpty()) {
                    if (barcodes.isEmpty()) processNoBarcode(cameraSourceOverlay)
                    // filter calls processBarcode on every barcode before firstOrNull picks one.
                    // With three barcodes of which the second and third are accepted, all three
                    // are checked. The second one's raw value is published, else its display
                    // value, else an empty string.
                    barcodes
                        .filter { barcode -> processBarcode(cameraSourceOverlay, barcode) }
                        .map { barcode -> barcode.rawValue ?: barcode.displayValue ?: "" }
                        .firstOrNull()
                        ?.let {
                            cameraSourceOverlay.clear()
                            mutableResultFlow.update { _ -> it }
                        }
                }
            }
            .addOnFailureListener {
                mutableResultFlow.update { _ -> null }
            }
    }

    // Apply barcode detector existing in ML
    @SuppressLint("CheckResult")
    private fun processImageRx(
        image: InputImage,
        cameraSourceOverlay: TCameraSourceOverlay,
        onComplete: (Task<List<Barcode>>) -> Unit = {}
    ) {
        // Wrapped in a lambda so the Task is created only on subscription, which subscribeOn moves
        // onto the private executor.
        val processImageTask = { scanner.process(image).addOnCompleteListener { onComplete(it) } }

        SingleTask(processImageTask)
            .subscribeOn(scheduler)
            .doOnSuccess {
                // Unlike the Task path, the overlay is cleared on every successful scan, before
                // the empty-list filter.
                cameraSourceOverlay.clear()
            }
            .filter { processingType == ProcessingType.PROCESS_EMPTY_BARCODE_LIST || it.isNotEmpty() }
            .flatMapObservable { list: List<Barcode> ->
                if (list.isEmpty()) processNoBarcode(cameraSourceOverlay)
                // Both branches emit in list order; an empty list emits nothing.
                if (list.size == 1) Observable.just(list.first()) else Observable.fromIterable(list)
            }
            .filter { processBarcode(cameraSourceOverlay, it) }
            .map { it.rawValue ?: it.displayValue ?: "" }
            .subscribe({
                resultSubject.onNext(it)
            }, {
                // A failed scan is only logged, so resultSubject stays open for the next frames.
                logger.debug("Barcode scan failed", it)
            })
    }

    abstract fun processBarcode(cameraSourceOverlay: TCameraSourceOverlay, barcode: Barcode): Boolean
    abstract fun processNoBarcode(cameraSourceOverlay: TCameraSourceOverlay)

    enum class ProcessingType {
        DEFAULT,
        PROCESS_EMPTY_BARCODE_LIST
    }


    companion object {

        /**
         * Declared before SERIAL_REGEX because building that regex can reach the logging branch of
         * deviceTypeCode.
         */
        private val logger = LoggerFactory.getLogger(BarcodeScanningProcessor::class.java.simpleName)
        /**
         * Matches, at the start of the string, one character from the joined device-type codes
         * followed by nine word characters, ten in all.
         */
        @JvmField
        val SERIAL_REGEX: String = "^[${deviceTypeCharacters()}]\\w{9}"

        /**
         * Must stay above LEGACY_PRODUCT_SERIAL_REGEX, since companion properties initialize in
         * order and that regex reads this array.
         */
        val PRODUCT_CODE_PREFIXES = arrayOf("L1", "L2", "L4", "L5", "LF", "M5", "D1", "D2", "D3")

        /**
         * Expands to ^(L1|L2|L4|L5|LF|M5|D1|D2|D3) followed by eight word characters, again ten in
         * all.
         */
        @JvmField
        val LEGACY_PRODUCT_SERIAL_REGEX: String = "^(${legacyProductPattern()})\\w{8}"

        private fun deviceTypeCode(deviceType: AAEDeviceType) =
            when (deviceType) {
                AAEDeviceType.LOCK -> "LMQBSY"
                AAEDeviceType.DOORBELL -> "D"
                AAEDeviceType.KEYPAD -> "K"
                AAEDeviceType.BRIDGE -> "C"
                AAEDeviceType.CHIME -> "W"
                AAEDeviceType.ALARM_HUB -> "H"
                AAEDeviceType.ALARM_KEYPAD -> "P"
                AAEDeviceType.EXTERNAL_SIREN -> "E"
                AAEDeviceType.INTERNAL_SIREN -> "I"
                AAEDeviceType.SMOKE_SENSOR -> "Z"
                AAEDeviceType.BREAK_IN_SENSOR -> "V"
                AAEDeviceType.BUTTON -> "N"
                AAEDeviceType.INDOOR_CONTACT -> "O"
                AAEDeviceType.OUTDOOR_CONTACT -> "R"
                AAEDeviceType.KEYFOB -> "F"
                AAEDeviceType.ALARM_PIR_INDOOR -> "T"
                AAEDeviceType.ALARM_PIR_OUTDOOR -> "G"
                AAEDeviceType.DOOR_POSITION_SENSOR -> "X"
                else -> {
                    // An unmapped type adds no characters to the class.
                    logger.warn("Device Type {} not handled", deviceType)
                    ""
                }
            }

        @JvmStatic
        fun deviceTypeCharacters() = AAEDeviceType.values().joinToString("", transform = {
                deviceType -> deviceTypeCode(deviceType)
        })

        private fun legacyProductPattern() = PRODUCT_CODE_PREFIXES.joinToString("|")
    }

}
