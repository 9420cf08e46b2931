/*
 * Holds the state and drawing logic behind an image annotation view: it decodes an image scaled to
 * the view, records arrow, blur, freehand and rectangle strokes in separate lists for portrait and
 * landscape, and paints them over the image on a canvas. onTouchDown opens a stroke of the current
 * draw style and logs that style in touchStateCounts, onTouchMove extends the newest logged
 * stroke, and ACTION_UP marks it finished. When the orientation changes, updateImageLayout maps
 * the other orientation's strokes through a rect-to-rect matrix into "transformed" lists, which
 * drawAnnotations paints next to the live ones. Paths handed to setDrawnPaths act as smart masks:
 * they are filtered against a mask bitmap, painted as regions of it, and eraseAt removes the one
 * under a touch and undoes the newest stroke. typedArray and detector must be set and
 * initializeImage run before drawing or touch handling, since most methods dereference the image,
 * mask and detector with !!.
 */
package com.zoho.zennonix.feedback.annotation

import app.feedback.AnnotationAttributes
import app.feedback.AnnotationColors
import model.AnnotationAction
import model.AnnotationPoint
import logging.AppticsLogger

import android.content.Context
import android.content.res.Configuration
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.graphics.toRect
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * The constructor's action creates the mask bitmap on every layout update; blur crops and smart
 * mask regions are all cut from that bitmap.
 */
internal class IZAImageAnnotationViewModel(private val action: AnnotationAction) : ViewModel() {


    /**
     * Screen rectangle the image filled at the first layout in each orientation. It stays empty
     * until that layout and serves as the source or target of setRectToRect when strokes are
     * mapped between orientations.
     */
    private val portraitRect = RectF()
    private val landscapeRect = RectF()

    /**
     * One entry per blur stroke, in the same order as the matching blur path list. A new stroke
     * starts with the 1x1 placeholder, and updateBlurBitmap later swaps in a crop of the mask
     * bitmap.
     */
    private val portraitBlurBitmaps = ArrayList<Bitmap>(2)
    /**
     * Mask crops for blur paths mapped over from the other orientation, filled by addBlurBitmap
     * during updateImageLayout.
     */
    private val transformedPortraitBlurBitmaps = ArrayList<Bitmap>()
    private val landscapeBlurBitmaps = ArrayList<Bitmap>(2)
    private val transformedLandscapeBlurBitmaps = ArrayList<Bitmap>()
    /**
     * Strokes drawn in the current orientation, kept in raw touch (screen) coordinates and drawn
     * without any transform.
     */
    private val portraitFreehandPaths = ArrayList<Path>(2)
    private val portraitBlurPaths = ArrayList<Path>(2)
    private val portraitArrowPaths = ArrayList<Path>(2)
    /**
     * Each rectangle is two points: the touch-down corner at [0] and the dragged corner at [1],
     * which onTouchMove keeps moving.
     */
    private val portraitRectangles = ArrayList<ArrayList<AnnotationPoint>>(2)
    private val portraitArrowPoints = ArrayList<ArrayList<AnnotationPoint>>(2)

    /**
     * Landscape counterparts of the portrait stroke lists, filled only while isPortraitMode is
     * false.
     */
    private var landscapeFreehandPaths = ArrayList<Path>(2)
    private var landscapeBlurPaths = ArrayList<Path>(2)
    private var landscapeArrowPaths = ArrayList<Path>(2)
    private var landscapeRectangles = ArrayList<ArrayList<AnnotationPoint>>(2)
    private var landscapeArrowPoints = ArrayList<ArrayList<AnnotationPoint>>(2)

    /**
     * Rebuilt from scratch on every updateImageLayout from the other orientation's lists. Each one
     * is cleared first, so repeated layouts do not stack copies.
     */
    private val transformedPortraitFreehandPaths = ArrayList<Path>()
    private val transformedLandscapeFreehandPaths = ArrayList<Path>()
    private val transformedPortraitBlurPaths = ArrayList<Path>()
    private val transformedLandscapeBlurPaths = ArrayList<Path>()
    private val transformedPortraitArrowPaths = ArrayList<Path>()
    private val transformedLandscapeArrowPaths = ArrayList<Path>()
    private val transformedPortraitRectangles = ArrayList<Path>()
    private val transformedLandscapeRectangles = ArrayList<Path>()

    private var isPortraitMode = false

    /**
     * Shared by updateImageLayout and the smart mask methods; each caller sets it again before
     * use, so no value carries over between them.
     */
    private val scaleMatrix = Matrix()


    /**
     * False while an arrow is being dragged, which makes drawAnnotations draw the newest arrow at
     * half alpha without storing it. Set true on ACTION_UP and by clearAllPaints.
     */
    private var isFinished = false
    var imageBitmap:Bitmap? = null
        private set
    /**
     * Recreated by action on every layout, from the current imageBitmap.
     */
    private var maskBitmap:Bitmap? = null

    /**
     * Styled attributes read in initializeImage for paint colors, stroke widths and an optional
     * image source.
     */
    var typedArray: TypedArray? = null

    /**
     * Ratio of this orientation's image diagonal to the other's. It scales the stroke widths when
     * the current orientation is not the one the view first appeared in.
     */
    private var portraitScale = 0f
    /**
     * Image offset recorded at the first layout in each orientation.
     */
    private var portraitLeft = 0f
    private var portraitTop = 0f
    private var landscapeScale = 0f
    private var landscapeLeft = 0f
    private var landscapeTop = 0f

    // Touch-down position of the current stroke
    private var startX = 0f
    private var startY = 0f

    /**
     * Offset that centres the image in the view. A 1080 px wide view holding a 900 px wide image
     * gives 90; the value goes negative when the image is larger than the view.
     */
    private var imageOffsetX = 0f
    private var imageOffsetY = 0f

    /**
     * Passed as the padding output of decodeFileDescriptor, so the decoder may write into it.
     */
    private val invalidRect = Rect(-1,-1,-1,-1)

    /**
     * Pixel tolerance added on every side in the eraseAt hit test; stays 0 until updateTouchSlop
     * runs.
     */
    private var touchSlop = 0

    /**
     * Configuration orientation read at the latest updateImageLayout.
     */
    private var orientation = 0

    /**
     * Working copies of the smart mask paths: portrait from the first setDrawnPaths list,
     * landscape from the second. eraseAt removes from them, and setSmartMaskEnabled(true) restores
     * them from savedPaths1/2.
     */
    private val smartMaskLandscapeUsed = ArrayList<Path>()
    private val smartMaskPortraitUsed = ArrayList<Path>()

    /**
     * Smart mask paths whose bounds passed clampBoundsToBitmap. Both drawing and eraseAt hit
     * testing read these lists.
     */
    private val transformedPortraitSmartMaskPaths = ArrayList<Path>()
    private val transformedLandscapeSmartMaskPaths = ArrayList<Path>()

    /**
     * Starts true, so smart masks are drawn until setSmartMaskEnabled(false) is called.
     */
    private var smartMaskState: MutableLiveData<Boolean> = MutableLiveData(true)

    /**
     * Image size at the first layout in each orientation. Zero means that orientation has not been
     * laid out yet, which the scale computation checks.
     */
    private var portraitWidth = 0
    private var portraitHeight = 0
    private var landscapeWidth = 0
    private var landscapeHeight = 0

    /**
     * -1 until the first updateImageLayout, which then fixes it. Stroke widths are used unscaled
     * whenever the orientation matches it.
     */
    private var initialOrientation = -1

    /**
     * 1x1 bitmap created once and added for each new blur stroke, so the blur bitmap list keeps
     * the same length as the blur path list until a real crop replaces the entry.
     */
    private var placeholderBitmap:Bitmap? = null

    /**
     * Scratch rectangle shared by measureBounds, computeBlurBounds, computeOffsetBounds,
     * clampBoundsToBitmap and cropMaskBitmap. Each reader depends on the write made just before
     * it, so calls between them must not be reordered.
     */
    private var workingBounds = RectF()
    /**
     * Raw screen-space bounds of the latest blur or smart mask path. The caller uses it for
     * clipping, for the draw position and as the mask source rectangle.
     */
    private val blurBounds = RectF()

    /**
     * Radian offsets added to and subtracted from the arrow direction in buildArrowPath. The wide
     * and medium pair places the head corners and the narrow and small pair places the shaft
     * corners.
     */
    private val arrowAngleWide = 0.5235987755982988
    private val arrowAngleNarrow = 0.3490658503988659
    private val arrowAngleSmall = 0.06981317007977318
    private val arrowAngleMedium = 0.13962634015954636

    /**
     * Must be assigned before onTouchEvent, which forwards every event to it first.
     */
    lateinit var detector: GestureDetectorCompat
    // Draw style of each stroke, keyed by the order in which the strokes were started
    private var touchStateCounts = HashMap<Int,Int>()
    /**
     * strokePaint draws freehand paths, secondaryStrokePaint draws rectangles and fillPaint fills
     * arrows. initializeImage sets their colors and styles, and updateImageLayout sets the two
     * stroke widths.
     */
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val secondaryStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // 0: arrow, 1: blur, 2: freehand, 3: rectangle
    var drawStyleState = MutableLiveData<Int>(2)
        private set

    /**
     * Drops every stroke in both orientations, the transformed copies and the stroke history.
     * Smart mask paths, the image and the layout rectangles are kept.
     */
    fun clearAllPaints(){
        portraitFreehandPaths.clear()
        portraitBlurPaths.clear()
        portraitRectangles.clear()
        portraitArrowPaths.clear()

        portraitArrowPoints.clear()

        portraitBlurBitmaps.clear()

        landscapeFreehandPaths.clear()
        landscapeBlurPaths.clear()
        landscapeArrowPaths.clear()
        landscapeRectangles.clear()
        landscapeBlurBitmaps.clear()

        landscapeArrowPoints.clear()

        transformedPortraitFreehandPaths.clear()
        transformedPortraitBlurPaths.clear()
        transformedPortraitRectangles.clear()
        transformedPortraitArrowPaths.clear()
        transformedPortraitBlurBitmaps.clear()
        transformedLandscapeFreehandPaths.clear()
        transformedLandscapeBlurPaths.clear()
        transformedLandscapeRectangles.clear()
        transformedLandscapeArrowPaths.clear()
        transformedLandscapeBlurBitmaps.clear()

        touchStateCounts.clear()

        isFinished = true
    }

    /**
     * Untouched copies of the setDrawnPaths lists (1 portrait, 2 landscape), used to refill the
     * working smart mask lists whenever masks are turned back on.
     */
    private val savedPaths1 = ArrayList<Path>()
    private val savedPaths2 = ArrayList<Path>()

    /**
     * Scales the image to the full display size and lets the caller draw on it. It then cuts out
     * an area the size of the unscaled image, starting at the image offset. Example: display
     * 1080x2340, image 900x1600, offset (90, 370) gives a 900x1600 crop from (90, 370). A negative
     * offset is clamped to 0 because createBitmap rejects negative origins.
     */
    fun captureBitmap(
        displayMetrics: DisplayMetrics,
        onDrawCallBack: (Canvas) -> Unit
    ): Bitmap {

        val bitmap1 = Bitmap.createScaledBitmap(imageBitmap!!, displayMetrics.widthPixels, displayMetrics.heightPixels, true)
        // A mutable copy is taken because a Canvas can only draw into a mutable bitmap.
        val bitmap = bitmap1.copy(Bitmap.Config.ARGB_8888, true)

        val canvas = Canvas(bitmap)

        onDrawCallBack.invoke(canvas)

        val cropBitmap = Bitmap.createBitmap(
            bitmap,
            if (imageOffsetX.toInt() > 0) imageOffsetX.toInt() else 0,
            if (imageOffsetY.toInt() > 0) imageOffsetY.toInt() else 0,
            imageBitmap!!.width,
            imageBitmap!!.height
        )

        return cropBitmap

    }

    /**
     * Leaves the exact bounds of path in workingBounds for the caller to read.
     */
    private fun measureBounds(path: Path){
        workingBounds.setEmpty()
        path.computeBounds(workingBounds, true)
    }

    /**
     * Key is a path's position in the transformed smart mask list; value is its index in the
     * source list it came from. eraseAt uses these maps to delete the matching source path.
     */
    private val smartMaskPortraitIndexMap = HashMap<Int, Int>()
    private val smartMaskLandscapeIndexMap = HashMap<Int, Int>()

    /**
     * Rebuilds the portrait smart mask list from both orientations' paths. A path is kept only if
     * its bounds do not start beyond the mask bitmap's right or bottom edge. Kept paths are added
     * as the same Path objects.
     */
    fun computePortraitSmartMasks(displayMetrics: DisplayMetrics){

        transformedPortraitSmartMaskPaths.clear()

        var maskIndex: Int

        // Image-to-display ratio for paths recorded in portrait; a 900 px wide image on a 1080 px
        // display gives 0.833.
        val scaleX = portraitWidth.toFloat() / displayMetrics.widthPixels
        val scaleY = portraitHeight.toFloat() / displayMetrics.heightPixels

        scaleMatrix.setScale(scaleX, scaleY)

        for(i in 0 until smartMaskPortraitUsed.size){

            measureBounds(smartMaskPortraitUsed[i])
            if (clampBoundsToBitmap()){

                maskIndex = i

                // Keys follow the transformed list's size, so they run 0, 1, 2… across both loops.
                // If two portrait paths were kept, the first kept landscape path gets key 2 with
                // its own landscape index as the value.
                smartMaskPortraitIndexMap[transformedPortraitSmartMaskPaths.size] = maskIndex

                transformedPortraitSmartMaskPaths.add(smartMaskPortraitUsed[maskIndex])

            }
        }
        
        // Width and height of the display are swapped here, matching paths that were recorded
        // while the display was the other way round.
        val scaleX1 = portraitWidth.toFloat() / displayMetrics.heightPixels
        val scaleY1 = portraitHeight.toFloat() / displayMetrics.widthPixels

        scaleMatrix.setScale(scaleX1, scaleY1)

        for(i in 0 until smartMaskLandscapeUsed.size){

            measureBounds(smartMaskLandscapeUsed[i])
            if (clampBoundsToBitmap()){

                maskIndex = i

                smartMaskPortraitIndexMap[transformedPortraitSmartMaskPaths.size] = maskIndex

                transformedPortraitSmartMaskPaths.add(smartMaskLandscapeUsed[maskIndex])

            }
        }

    }

    /**
     * Mirror of computePortraitSmartMasks: landscape paths go in first, then portrait ones, all
     * into the landscape list and map.
     */
    fun computeLandscapeSmartMasks(displayMetrics: DisplayMetrics){

        transformedLandscapeSmartMaskPaths.clear()

        var maskIndex: Int

        // Ratio of image size to display size
        val scaleX = landscapeWidth.toFloat() / displayMetrics.widthPixels
        val scaleY = landscapeHeight.toFloat() / displayMetrics.heightPixels

        scaleMatrix.setScale(scaleX, scaleY)

        for(i in 0 until smartMaskLandscapeUsed.size){

            measureBounds(smartMaskLandscapeUsed[i])
            if (clampBoundsToBitmap()){

                maskIndex = i

                smartMaskLandscapeIndexMap[transformedLandscapeSmartMaskPaths.size] = maskIndex

                transformedLandscapeSmartMaskPaths.add(smartMaskLandscapeUsed[maskIndex])

            }
        }

        // Swapped display axes, as for the portrait paths appended below.
        val scaleX1 = landscapeWidth.toFloat() / displayMetrics.heightPixels
        val scaleY1 = landscapeHeight.toFloat() / displayMetrics.widthPixels

        scaleMatrix.setScale(scaleX1, scaleY1)

        for(i in 0 until smartMaskPortraitUsed.size){

            measureBounds(smartMaskPortraitUsed[i])
            if (clampBoundsToBitmap()){

                maskIndex = i

                smartMaskLandscapeIndexMap[transformedLandscapeSmartMaskPaths.size] = maskIndex

                transformedLandscapeSmartMaskPaths.add(smartMaskPortraitUsed[maskIndex])

            }
        }
    }

    /**
     * Works on workingBounds, and maskBitmap must already exist. It returns false when the bounds
     * start right of or below the mask. Otherwise it trims right and bottom to the mask edges and
     * returns true. Example: mask 900 wide, bounds 850..950 gives right = 900; bounds starting at
     * 950 give false. Negative left or top values are left alone.
     */
    fun clampBoundsToBitmap(): Boolean{

        return if (maskBitmap!!.width < workingBounds.left || maskBitmap!!.height < workingBounds.top){

            false

        }else{

            if ((maskBitmap!!.width.toFloat() < workingBounds.width() + workingBounds.left)){
                workingBounds.right = maskBitmap!!.width.toFloat()
            }

            if ((maskBitmap!!.height.toFloat() < workingBounds.height() + workingBounds.top)){
                workingBounds.bottom = maskBitmap!!.height.toFloat()
            }

            true
        }
    }

    /**
     * Expects options already filled by a bounds-only decode. If the image is larger than the view
     * on either axis, it turns on density scaling so the decoder resizes by inTargetDensity /
     * inDensity. Example: a 4000x3000 image in a 1000x2000 view gives width ratio 4 and height
     * ratio 1.5, so inDensity = 4000 and inTargetDensity = 1000, and the decode comes out
     * 1000x750.
     */
    fun calculateSampleOptions(options: BitmapFactory.Options, viewWidth: Int, viewHeight: Int): BitmapFactory.Options{

        val pixelsFromWidth = options.outWidth
        val pixelsFromHeight = options.outHeight

        if(pixelsFromWidth > viewWidth || pixelsFromHeight > viewHeight){

            options.inScaled = true

            val normalizedWidth = pixelsFromWidth.toDouble() / viewWidth
            val normalizedHeight = pixelsFromHeight.toDouble() / viewHeight

            // The axis with the larger ratio limits the size, and its pixel count and view size
            // become the density pair.
            if(normalizedHeight > normalizedWidth){
                if(viewHeight >= pixelsFromHeight){
                    // Height from bitmap is less than height from view
                    options.inDensity = pixelsFromWidth
                    options.inTargetDensity = viewWidth
                }else{
                    // Height from bitmap is larger than height from view
                    options.inDensity = pixelsFromHeight
                    options.inTargetDensity = viewHeight
                }
            }else{
                if(viewWidth >= pixelsFromWidth){
                    // Width from bitmap is less than width from view
                    options.inDensity = pixelsFromHeight
                    options.inTargetDensity = viewHeight
                }else{
                    // Width from bitmap is larger than width from view
                    options.inDensity = pixelsFromWidth
                    options.inTargetDensity = viewWidth
                }
            }

        }else {
            options.inScaled = false
        }

        // Cleared so that the next decode with these options returns pixels instead of only
        // dimensions.
        options.inJustDecodeBounds = false

        return options
    }

    /**
     * Two-pass decode: the first pass only fills options with the image size, and the second
     * decodes scaled to the view's measured size, so the view must already be measured. Exceptions
     * are not caught here; initializeImage's catch handles them.
     */
    private fun loadBitmapFromResource(idRes: Int, imageAnnotationView: IZAImageAnnotation){

            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true

            BitmapFactory.decodeResource(imageAnnotationView.context.resources,idRes, options)

            val viewWidth = imageAnnotationView.measuredWidth
            val viewHeight = imageAnnotationView.measuredHeight

            imageBitmap = BitmapFactory.decodeResource(
                imageAnnotationView.context.resources,
                idRes,
                calculateSampleOptions(
                    options,
                    viewWidth,
                    viewHeight
                )
            )


    }

    /**
     * Opens the Uri read-only through the content resolver and decodes it in two passes like
     * loadBitmapFromResource. The result is null when decoding fails. On an exception it only
     * logs, and imageBitmap keeps whatever it held before.
     */
    private fun loadBitmapFromUri(selectedImage: Uri, imageAnnotationView: IZAImageAnnotation){
        try {

            val parcelFileDescriptor = imageAnnotationView.context.contentResolver.openFileDescriptor(selectedImage, "r")

            val fileDescriptor = parcelFileDescriptor!!.fileDescriptor

            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true

            BitmapFactory.decodeFileDescriptor(fileDescriptor, invalidRect, options);

            val viewWidth = imageAnnotationView.measuredWidth
            val viewHeight = imageAnnotationView.measuredHeight

            imageBitmap = BitmapFactory.decodeFileDescriptor(
                fileDescriptor,
                invalidRect,
                calculateSampleOptions(
                    options,
                    viewWidth,
                    viewHeight
                )
            )

            parcelFileDescriptor.close()

        } catch (e: Exception) {

            AppticsLogger.log("ZennonixFeedback:\n ${e.stackTraceToString()}")
        }
    }

    /**
     * Cuts the part of the mask bitmap under workingBounds. Edges are truncated to ints and
     * clamped at 0 and at the mask size, and the origin moves up-left by one pixel while width and
     * height grow by one. Example: bounds (100.6, 50.2)-(300.9, 80) give origin (99, 49) and size
     * 201x31. It returns null for zero width or height, such as a perfectly horizontal blur
     * stroke.
     */
    private fun cropMaskBitmap(): Bitmap?{

        val translateX =
            abs((if (workingBounds.right.toInt()>0) workingBounds.right.toInt() else 0)-(if (workingBounds.left.toInt()>0) workingBounds.left.toInt() else 0))
        val translateY =
            abs((if (workingBounds.bottom.toInt()>0) workingBounds.bottom.toInt() else 0)-(if (workingBounds.top.toInt()>0) workingBounds.top.toInt() else 0))

        val tempLeft = if (workingBounds.left.toInt()>0) workingBounds.left.toInt() else 0
        val tempTop = if (workingBounds.top.toInt()>0) workingBounds.top.toInt() else 0

        val offsetWidth = if ((tempLeft+translateX)>maskBitmap!!.width)
            maskBitmap!!.width-tempLeft
        else
            translateX

        val offsetHeight = if ((tempTop+translateY)>maskBitmap!!.height)
            maskBitmap!!.height-tempTop
        else
            translateY

        val StartX = if (tempLeft>0) tempLeft-1 else 0
        val StartY = if (tempTop>0) tempTop-1 else 0

        return if(offsetWidth>0 && offsetHeight>0) {
            maskBitmap?.let {
                Bitmap.createBitmap(
                    it,
                    StartX, StartY,
                    offsetWidth + 1, offsetHeight + 1
                )
            }
        }else null
    }

    /**
     * Called after each image load. It records the layout of the current orientation the first
     * time that orientation appears and maps the other orientation's strokes into it. It then
     * recomputes smart masks and stroke widths. strokeWidth[0] is the rectangle width and
     * strokeWidth[1] the freehand width.
     */
    private fun updateImageLayout(strokeWidth: FloatArray, imageAnnotationView: IZAImageAnnotation){

        if(placeholderBitmap == null) {
            placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }

        orientation = imageAnnotationView.resources.configuration.orientation

        // Only the first call sets this, so the orientation the view first appeared in stays the
        // unscaled reference.
        if(initialOrientation == -1){
            initialOrientation = orientation
        }

        isPortraitMode = orientation == Configuration.ORIENTATION_PORTRAIT

        imageOffsetX = (imageAnnotationView.measuredWidth - imageBitmap!!.width) / 2f
        imageOffsetY = (imageAnnotationView.measuredHeight - imageBitmap!!.height) / 2f

        // Update maskBitmap for the image
        maskBitmap = action.createMaskBitmap(imageAnnotationView.context, imageBitmap)

        if(isPortraitMode){

            // Filled only on the first portrait layout. Later portrait layouts keep the original
            // rectangle, so every mapping refers to where strokes were first drawn.
            if(portraitRect.isEmpty){
                portraitWidth = imageBitmap!!.width
                portraitHeight = imageBitmap!!.height

                portraitLeft = imageOffsetX
                portraitTop = imageOffsetY

                portraitRect.left = imageOffsetX
                portraitRect.top = imageOffsetY
                portraitRect.right = imageOffsetX + portraitWidth
                portraitRect.bottom = imageOffsetY + portraitHeight
            }

            // Example: portrait image 900x1200 (diagonal 1500) against landscape 600x800 (diagonal
            // 1000) gives portraitScale 1.5.
            if(landscapeWidth != 0){
                portraitScale =
                    sqrt(portraitWidth.toDouble().pow(2.0) + portraitHeight.toDouble().pow(2.0))
                        .div(
                            sqrt(landscapeWidth.toDouble().pow(2.0) + landscapeHeight.toDouble().pow(2.0))
                        ).toFloat()
            }

            // Mapping needs both rectangles, so it only happens once landscape has been laid out.
            if(!landscapeRect.isEmpty) {

                // CENTER keeps the aspect ratio and centres the mapped rectangle. setRectToRect
                // returns false for an empty source rectangle, and this throws in that case.
                if(!scaleMatrix.setRectToRect(landscapeRect, portraitRect, Matrix.ScaleToFit.CENTER)) throw RuntimeException()

                transformedPortraitFreehandPaths.clear()
                transformedPortraitArrowPaths.clear()
                transformedPortraitRectangles.clear()
                transformedPortraitBlurPaths.clear()
                transformedPortraitBlurBitmaps.clear()

                for (i in 0 until landscapeFreehandPaths.size) {
                    val path = Path()
                    landscapeFreehandPaths[i].transform(scaleMatrix, path)
                    transformedPortraitFreehandPaths.add(path)
                }

                // Rectangles are stored as two corners, so a closed four-corner path is built
                // first (corner 0, (x0, y1), corner 1, (x1, y0)) and the matrix is applied to
                // that.
                for (i in 0 until landscapeRectangles.size) {
                    val path = Path()
                    path.moveTo(landscapeRectangles[i][0].x, landscapeRectangles[i][0].y)
                    path.lineTo(landscapeRectangles[i][0].x, landscapeRectangles[i][1].y)
                    path.lineTo(landscapeRectangles[i][1].x, landscapeRectangles[i][1].y)
                    path.lineTo(landscapeRectangles[i][1].x, landscapeRectangles[i][0].y)
                    path.close()

                    path.transform(scaleMatrix)

                    transformedPortraitRectangles.add(path)
                }

                for (i in 0 until landscapeArrowPaths.size) {
                    val path = Path()
                    landscapeArrowPaths[i].transform(scaleMatrix, path)
                    transformedPortraitArrowPaths.add(path)
                }

                for (i in 0 until landscapeBlurPaths.size) {
                    val path = Path()
                    landscapeBlurPaths[i].transform(scaleMatrix, path)
                    transformedPortraitBlurPaths.add(path)

                    // Sets workingBounds for the mapped path; addBlurBitmap reads those bounds
                    // right after, so the two calls must stay in this order.
                    updatePortraitBlurBounds(i)
                    addBlurBitmap()

                }
            }

            // Smart masks are filtered again against the new mask bitmap and offsets of this
            // orientation.
            computePortraitSmartMasks(imageAnnotationView.displayMetrics)

        }else{

            // Landscape counterpart of the portrait branch above, mapping portrait strokes through
            // portraitRect → landscapeRect.
            if(landscapeRect.isEmpty){
                landscapeWidth = imageBitmap!!.width
                landscapeHeight = imageBitmap!!.height

                landscapeLeft = imageOffsetX
                landscapeTop = imageOffsetY

                landscapeRect.left = imageOffsetX
                landscapeRect.top = imageOffsetY
                landscapeRect.right = imageOffsetX + landscapeWidth
                landscapeRect.bottom = imageOffsetY + landscapeHeight

            }

            if(portraitWidth != 0) {

                landscapeScale =
                    sqrt(landscapeWidth.toDouble().pow(2.0) + landscapeHeight.toDouble().pow(2.0))
                        .div(
                            sqrt(portraitWidth.toDouble().pow(2.0) + portraitHeight.toDouble().pow(2.0))
                        ).toFloat()
            }

            if(!portraitRect.isEmpty) {

                // Same CENTER mapping in the other direction; it throws if portraitRect gives no
                // valid matrix.
                if(!scaleMatrix.setRectToRect(portraitRect, landscapeRect, Matrix.ScaleToFit.CENTER)) throw RuntimeException()

                transformedLandscapeFreehandPaths.clear()
                transformedLandscapeBlurPaths.clear()
                transformedLandscapeRectangles.clear()
                transformedLandscapeArrowPaths.clear()
                transformedLandscapeBlurBitmaps.clear()

                for (i in 0 until portraitFreehandPaths.size) {
                    val path = Path()
                    portraitFreehandPaths[i].transform(scaleMatrix, path)
                    transformedLandscapeFreehandPaths.add(path)
                }

                for (i in 0 until portraitRectangles.size) {
                    val path = Path()

                    path.moveTo(portraitRectangles[i][0].x, portraitRectangles[i][0].y)
                    path.lineTo(portraitRectangles[i][0].x, portraitRectangles[i][1].y)
                    path.lineTo(portraitRectangles[i][1].x, portraitRectangles[i][1].y)
                    path.lineTo(portraitRectangles[i][1].x, portraitRectangles[i][0].y)
                    path.close()

                    path.transform(scaleMatrix)

                    transformedLandscapeRectangles.add(path)
                }

                for (i in 0 until portraitArrowPaths.size) {
                    val path = Path()
                    portraitArrowPaths[i].transform(scaleMatrix, path)
                    transformedLandscapeArrowPaths.add(path)
                }

                for (i in 0 until portraitBlurPaths.size) {
                    val path = Path()
                    portraitBlurPaths[i].transform(scaleMatrix, path)
                    transformedLandscapeBlurPaths.add(path)

                    updateLandscapeBlurBounds(i)
                    addBlurBitmap()
                }
            }

            computeLandscapeSmartMasks(imageAnnotationView.displayMetrics)

        }

        // Widths are scaled only when the orientation differs from the first one. With
        // landscapeScale 0.5, a freehand width of 20 becomes 10 after turning to landscape.
        this@IZAImageAnnotationViewModel.strokePaint.strokeWidth =
            if(orientation == initialOrientation){
                strokeWidth[1]
            }else{
                if(isPortraitMode){
                    strokeWidth[1] * portraitScale
                } else {
                    strokeWidth[1] * landscapeScale
                }
            }

        secondaryStrokePaint.strokeWidth =
            if(orientation == initialOrientation){
                strokeWidth[0]
            }else{
                if(isPortraitMode){
                    strokeWidth[0] * portraitScale
                } else {
                    strokeWidth[0] * landscapeScale
                }
            }

    }

    private fun newPath(): Path{

        val path = Path()

        return path

    }

    /**
     * Refreshes workingBounds and blurBounds for the blur path at index, which the caller then
     * uses to clip and place the bitmap. Only the newest stroke (index == count - 1), and only
     * while the blur style is selected, gets a fresh crop. With count 3, index 2 is recropped on
     * every frame and indices 0 and 1 keep their earlier crops.
     */
    fun updateBlurBitmap(index: Int, count: Int){
        val path = if (isPortraitMode) {
            portraitBlurPaths[index]
        } else{
            landscapeBlurPaths[index]
        }

        computeBlurBounds(path)

        if(index == count -1 && drawStyleState.value!! == 1) {

            cropMaskBitmap()?.let {
                if(isPortraitMode){
                    portraitBlurBitmaps[index] = it
                }else{
                    landscapeBlurBitmaps[index] = it
                }
            }
        }
    }

    /**
     * Paints layers in order, so later ones cover earlier ones: image, smart masks, blur crops,
     * rectangles, freehand paths, arrows. Live strokes go first and transformed ones after them.
     * When the canvas, image or mask is null, nothing is drawn and bitmapFromUriError runs
     * instead. An IndexOutOfBoundsException is logged and ends the frame early.
     */
    fun drawAnnotations(canvas: Canvas?, bitmapFromUriError: () -> Unit){

        if (canvas != null && imageBitmap != null && maskBitmap != null) {
            canvas.drawBitmap(imageBitmap!!, imageOffsetX, imageOffsetY, null)

            try {

                if (isPortraitMode) {


                    if(isSmartMaskOn()) {
                        for (i in 0 until transformedPortraitSmartMaskPaths.size) {

                            // workingBounds gets the path bounds shifted to screen space and
                            // blurBounds the unshifted ones. The mask region at the image-space
                            // bounds is then drawn at its screen position.
                            computeOffsetBounds(transformedPortraitSmartMaskPaths[i])
                            computeRawBounds(transformedPortraitSmartMaskPaths[i])

                            canvas.drawBitmap(maskBitmap!!, blurBounds.toRect(), workingBounds, null)

                        }
                    }


                    // Each blur crop is clipped to its raw path bounds and drawn no further left
                    // or up than the image's own corner.
                    for (i in 0 until portraitBlurPaths.size) {
                        updateBlurBitmap(index = i, count = portraitBlurPaths.size)

                        canvas.save()
                        canvas.clipRect(blurBounds)

                        canvas.drawBitmap(
                            portraitBlurBitmaps[i], if (blurBounds.left >= imageOffsetX) blurBounds.left else imageOffsetX,
                            if (blurBounds.top >= imageOffsetY) blurBounds.top else imageOffsetY, null
                        )

                        canvas.restore()

                    }

                    for (i in 0 until transformedPortraitBlurPaths.size) {
                        updatePortraitBlurBounds(i)

                        canvas.save()
                        canvas.clipRect(blurBounds)

                        canvas.drawBitmap(
                            transformedPortraitBlurBitmaps[i],
                            if (blurBounds.left >= imageOffsetX) blurBounds.left else imageOffsetX,
                            if (blurBounds.top >= imageOffsetY) blurBounds.top else imageOffsetY,
                            null
                        )

                        canvas.restore()
                    }

                    for (i in 0 until portraitRectangles.size) {
                        canvas.drawRect(
                            portraitRectangles[i][0].x,
                            portraitRectangles[i][0].y,
                            portraitRectangles[i][1].x,
                            portraitRectangles[i][1].y,
                            secondaryStrokePaint
                        )
                    }

                    for (i in 0 until transformedPortraitRectangles.size) {
                        canvas.drawPath(transformedPortraitRectangles[i], secondaryStrokePaint)
                    }

                    for (i in 0 until portraitFreehandPaths.size) {
                        canvas.drawPath(portraitFreehandPaths[i], strokePaint)
                    }

                    for (i in 0 until transformedPortraitFreehandPaths.size) {
                        canvas.drawPath(transformedPortraitFreehandPaths[i], strokePaint)
                    }

                    // All arrows except the newest are drawn from stored paths. The newest is
                    // rebuilt from its two points on every frame: at alpha 128 while the drag is
                    // still going, and once finished at full alpha, with the result stored in
                    // place of its path.
                    for (i in 0 until portraitArrowPaths.size) {

                        if (i< portraitArrowPaths.size-1) {
                            // fillPaint is shared, so alpha is set before every arrow to undo the
                            // 128 used by a preview.
                            fillPaint.alpha = 255
                            canvas.drawPath(portraitArrowPaths[i], fillPaint)
                        }else{
                            val path = buildArrowPath(
                                portraitArrowPoints[i]
                            )

                            if(isFinished){
                                fillPaint.alpha = 255
                                canvas.drawPath(path, fillPaint)
                                portraitArrowPaths[i] = path
                            }else{
                                fillPaint.alpha = 128
                                canvas.drawPath(path, fillPaint)
                            }
                        }

                    }

                    for (i in 0 until transformedPortraitArrowPaths.size) {
                        fillPaint.alpha = 255
                        canvas.drawPath(transformedPortraitArrowPaths[i], fillPaint)
                    }


                } else {



                    if(isSmartMaskOn()) {
                        for (i in 0 until transformedLandscapeSmartMaskPaths.size) {

                            computeOffsetBounds(transformedLandscapeSmartMaskPaths[i])
                            computeRawBounds(transformedLandscapeSmartMaskPaths[i])

                            canvas.drawBitmap(maskBitmap!!, blurBounds.toRect(), workingBounds, null)

                        }
                    }


                    // Same blur handling as portrait, but these bitmaps are drawn without a clip.
                    for (i in 0 until landscapeBlurPaths.size) {
                        updateBlurBitmap(i, landscapeBlurPaths.size)

                        canvas.drawBitmap(
                            landscapeBlurBitmaps[i], if (blurBounds.left >= imageOffsetX) {blurBounds.left}else imageOffsetX,
                            if (blurBounds.top >= imageOffsetY) {blurBounds.top}else imageOffsetY, null
                        )

                    }


                    for (i in 0 until transformedLandscapeBlurPaths.size) {
                        updateLandscapeBlurBounds(i)

                        canvas.drawBitmap(transformedLandscapeBlurBitmaps[i], if (blurBounds.left >= imageOffsetX) {blurBounds.left}else imageOffsetX,
                            if (blurBounds.top >= imageOffsetY) {blurBounds.top}else imageOffsetY, null)
                    }

                    for (i in 0 until landscapeRectangles.size) {
                        canvas.drawRect(
                            landscapeRectangles[i][0].x,
                            landscapeRectangles[i][0].y,
                            landscapeRectangles[i][1].x,
                            landscapeRectangles[i][1].y,
                            secondaryStrokePaint
                        )
                    }

                    for (i in 0 until transformedLandscapeRectangles.size) {
                        canvas.drawPath(
                            transformedLandscapeRectangles[i],
                            secondaryStrokePaint
                        )
                    }

                    for (i in 0 until landscapeFreehandPaths.size) {
                        canvas.drawPath(landscapeFreehandPaths[i], strokePaint)
                    }

                    for (i in 0 until transformedLandscapeFreehandPaths.size) {
                        canvas.drawPath(transformedLandscapeFreehandPaths[i], strokePaint)
                    }



                    for (i in 0 until landscapeArrowPaths.size) {


                        if (i< landscapeArrowPaths.size-1) {
                            fillPaint.alpha = 255
                            canvas.drawPath(landscapeArrowPaths[i], fillPaint)
                        }else{
                            val path = buildArrowPath(
                                landscapeArrowPoints[i]
                            )

                            if(isFinished){
                                fillPaint.alpha = 255
                                canvas.drawPath(path, fillPaint)
                                landscapeArrowPaths[i] = path
                            }else{
                                fillPaint.alpha = 128
                                canvas.drawPath(path, fillPaint)
                            }
                        }
                    }

                    for (i in 0 until transformedLandscapeArrowPaths.size) {
                        fillPaint.alpha = 255
                        canvas.drawPath(transformedLandscapeArrowPaths[i], fillPaint)
                    }

                }

            } catch (e: IndexOutOfBoundsException) {
                AppticsLogger.logException("ZennonixFeedback:", e)
            }
            return
        }

        bitmapFromUriError.invoke()

    }

    /**
     * Hit-tests the touch against each kept smart mask path. The touch is moved into image
     * coordinates and each path's bounds are widened by touchSlop. Example: slop 48, offset 90,
     * touch x 500 gives 410, so a path hits when left ≤ 458 and right ≥ 362. The first hit is
     * removed along with its source entries in both used lists, and then the newest stroke is
     * undone.
     */
    fun eraseAt(event: MotionEvent){

        var pathRemoved = false

        if(isPortraitMode){

            for (i in 0 until transformedPortraitSmartMaskPaths.size){

                measureBounds(transformedPortraitSmartMaskPaths[i])

                if ((workingBounds.left<=event.x-imageOffsetX+touchSlop) && (workingBounds.right>=event.x-imageOffsetX-touchSlop) && (workingBounds.top<=event.y-imageOffsetY+touchSlop) && (workingBounds.bottom>=event.y-imageOffsetY-touchSlop)){
                    transformedPortraitSmartMaskPaths.removeAt(i)
                    try{
                        // A missing map key makes !! throw; the exception is caught and logged, so
                        // removal from the other list still goes ahead.
                        smartMaskPortraitUsed.removeAt(smartMaskPortraitIndexMap[i]!!)
                    } catch (e: Exception){
                        AppticsLogger.log("ZennonixFeedback:\n ${e.stackTraceToString()}")
                    }

                    try{
                        smartMaskLandscapeUsed.removeAt(smartMaskLandscapeIndexMap[i]!!)
                    } catch (e: Exception){
                        AppticsLogger.log("ZennonixFeedback:\n ${e.stackTraceToString()}")
                    }

                    pathRemoved = true
                    break
                }

            }

        } else {

            for (i in 0 until transformedLandscapeSmartMaskPaths.size){

                measureBounds(transformedLandscapeSmartMaskPaths[i])

                if ((workingBounds.left<=event.x-imageOffsetX+touchSlop) && (workingBounds.right>=event.x-imageOffsetX-touchSlop) && (workingBounds.top<=event.y-imageOffsetY+touchSlop) && (workingBounds.bottom>=event.y-imageOffsetY-touchSlop)){
                    transformedLandscapeSmartMaskPaths.removeAt(i)
                    try{
                        smartMaskLandscapeUsed.removeAt(smartMaskLandscapeIndexMap[i]!!)
                    } catch (e: Exception){
                        AppticsLogger.log("ZennonixFeedback:\n ${e.stackTraceToString()}")
                    }

                    try{
                        smartMaskPortraitUsed.removeAt(smartMaskPortraitIndexMap[i]!!)
                    } catch (e: Exception){
                        AppticsLogger.log("ZennonixFeedback:\n ${e.stackTraceToString()}")
                    }
                    pathRemoved = true
                    break
                }

            }

        }

        // Without a hit on a smart mask path the stroke history stays untouched
        if (!pathRemoved) return

        // Undo the most recent stroke
        when(touchStateCounts[touchStateCounts.size-1]){

            // Arrow points and arrow paths are removed together so their indices stay matched.
            0 -> {
                if(isPortraitMode) {
                    portraitArrowPoints.removeLast()
                    portraitArrowPaths.removeLast()
                } else {
                    landscapeArrowPoints.removeLast()
                    landscapeArrowPaths.removeLast()
                }
            }
            // Blur path and bitmap are removed together, keeping the two lists the same length.
            1 -> {
                if(isPortraitMode) {
                    portraitBlurPaths.removeLast()
                    portraitBlurBitmaps.removeLast()
                } else {
                    landscapeBlurPaths.removeLast()
                    landscapeBlurBitmaps.removeLast()
                }
            }
            2 -> {
                if(isPortraitMode) {
                    portraitFreehandPaths.removeLast()
                } else {
                    landscapeFreehandPaths.removeLast()
                }
            }

            // Two rectangle entries are taken off here; the second is guarded because the list may
            // already be empty.
            3 -> {
                if(isPortraitMode) {
                    portraitRectangles.removeLast()
                    try{
                        portraitRectangles.removeLast()
                    } catch (e: Exception){
                        AppticsLogger.log("ZennonixFeedback:\n ${e.stackTraceToString()}")
                    }
                } else {
                    landscapeRectangles.removeLast()
                    try{
                        landscapeRectangles.removeLast()
                    } catch (e: Exception) {
                        AppticsLogger.log("ZennonixFeedback:\n ${e.stackTraceToString()}")
                    }
                }
            }
        }

        // Removing the highest key lets the next stroke reuse it, so keys stay 0 to n-1 with no
        // gaps. With an empty history the lookup above gives null, no branch matches, and this
        // removal does nothing.
        touchStateCounts.remove(touchStateCounts.size-1)

    }

    /**
     * blurBounds keeps the raw screen bounds, and workingBounds is moved into image space one axis
     * at a time. An axis is shifted only when both of its edges lie past the offset. Example:
     * offset 90, x from 100 to 300 becomes 10 to 210; x from 50 to 300 stays in screen space.
     */
    private fun computeBlurBounds(path: Path){

        workingBounds.setEmpty()
        blurBounds.setEmpty()

        path.computeBounds(workingBounds, true)
        path.computeBounds(blurBounds, true)

        if (workingBounds.left>imageOffsetX && workingBounds.right>imageOffsetX){
            workingBounds.left = workingBounds.left-imageOffsetX
            workingBounds.right = workingBounds.right-imageOffsetX
        }
        if (workingBounds.top>imageOffsetY && workingBounds.bottom>imageOffsetY){
            workingBounds.top = workingBounds.top-imageOffsetY
            workingBounds.bottom = workingBounds.bottom-imageOffsetY
        }

    }

    /**
     * Leaves the unshifted bounds of path in blurBounds.
     */
    fun computeRawBounds(path: Path){
        blurBounds.setEmpty()
        path.computeBounds(blurBounds, true)
    }

    /**
     * Converts image-space path bounds to screen space by adding the image offset, the inverse of
     * the shift in computeBlurBounds.
     */
    fun computeOffsetBounds(path: Path){

        workingBounds.setEmpty()

        path.computeBounds(workingBounds, true)

        workingBounds.left += imageOffsetX
        workingBounds.right += imageOffsetX
        workingBounds.top += imageOffsetY
        workingBounds.bottom += imageOffsetY

    }

    /**
     * Crops the mask under the current workingBounds into the current orientation's transformed
     * blur list. Nothing is added when the crop is empty.
     */
    fun addBlurBitmap(){

        val bitmap = cropMaskBitmap()
        bitmap?.let {
            if(isPortraitMode){
                transformedPortraitBlurBitmaps.add(it)
            }else{
                transformedLandscapeBlurBitmaps.add(it)
            }
        }

    }

    /**
     * Sets workingBounds and blurBounds for one mapped portrait blur path.
     */
    fun updatePortraitBlurBounds(index: Int){

        val path = transformedPortraitBlurPaths[index]

        computeBlurBounds(path)

    }

    fun updateLandscapeBlurBounds(index: Int){

        val path = transformedLandscapeBlurPaths[index]

        computeBlurBounds(path)

    }

    /**
     * list must hold at least [start, end]. The result is a closed outline with a narrow shaft
     * near the start that flares into a head ending at the end point. For a horizontal drag from
     * (0,0) to (100,0), corner one sits at x = 100·tan(wide)/(tan(wide)+tan(medium)), below the
     * shaft.
     */
    fun buildArrowPath(list: ArrayList<AnnotationPoint>): Path{

        // Each head corner is where a line through the start point and a line through
        // the end point meet, both tilted from the arrow direction by fixed angles

        val startX = list[0].x
        val startY = list[0].y
        val endX = list[1].x
        val endY = list[1].y

        val deltaX = (endX - startX).toDouble()
        // atan folds the direction into (-π/2, π/2), which is harmless here because tan repeats
        // every π: a leftward drag gives the same slopes as a rightward one.
        val degClockwise = atan((endY - startY) / deltaX)

        val tanPlusMedium = tan(arrowAngleMedium + degClockwise)
        val tanMinusWide = tan(degClockwise - arrowAngleWide)
        val tanMinusMedium = tan(degClockwise - arrowAngleMedium)
        val tanPlusWide = tan(degClockwise + arrowAngleWide)

        val startYMinusEndY = (startY - endY).toDouble()

        // Corner one is where the line through the start with slope tan(direction + medium) meets
        // the line through the end with slope tan(direction − wide). The divisor is the difference
        // of the two slopes.
        val outerDivisorOne = tanMinusWide - tanPlusMedium
        val outerCornerOneX = ((startYMinusEndY - tanPlusMedium * startX + tanMinusWide * endX) / outerDivisorOne).toFloat()
        val outerCornerOneY = ((startY * tanMinusWide - endY * tanPlusMedium + tanPlusMedium * deltaX * tanMinusWide) / outerDivisorOne).toFloat()

        val outerDivisorTwo = tanPlusWide - tanMinusMedium

        val tanPlusSmall = tan(degClockwise + arrowAngleSmall)
        val tanMinusNarrow = tan(degClockwise - arrowAngleNarrow)
        val tanMinusSmall = tan(degClockwise - arrowAngleSmall)
        val tanPlusNarrow = tan(degClockwise + arrowAngleNarrow)

        val innerDivisorOne = tanMinusNarrow - tanPlusSmall
        val innerDivisorTwo = tanPlusNarrow - tanMinusSmall

        // Outline order: start, inner shaft corner two, outer head corner two, tip at the end
        // point, outer corner one, inner corner one, back to the start.
        val path = newPath()
        path.moveTo(startX, startY)
        path.lineTo(
            ((startYMinusEndY - tanMinusSmall * startX + tanPlusNarrow * endX) / innerDivisorTwo).toFloat(),
            ((startY * tanPlusNarrow - endY * tanMinusSmall + deltaX * tanMinusSmall * tanPlusNarrow) / innerDivisorTwo).toFloat()
        )
        path.lineTo(
            ((startYMinusEndY - tanMinusMedium * startX + tanPlusWide * endX) / outerDivisorTwo).toFloat(),
            ((startY * tanPlusWide - endY * tanMinusMedium + tanMinusMedium * deltaX * tanPlusWide) / outerDivisorTwo).toFloat()
        )
        path.lineTo(endX, endY)
        path.lineTo(outerCornerOneX, outerCornerOneY)
        path.lineTo(
            ((startYMinusEndY - tanPlusSmall * startX + tanMinusNarrow * endX) / innerDivisorOne).toFloat(),
            ((startY * tanMinusNarrow - endY * tanPlusSmall + tanPlusSmall * deltaX * tanMinusNarrow) / innerDivisorOne).toFloat()
        )
        path.lineTo(startX, startY)
        path.close()

        return path
    }

    /**
     * The detector sees every event first. event.action is compared as a whole value, so
     * pointer-down and pointer-up events from extra fingers match none of these branches.
     */
    fun onTouchEvent(event: MotionEvent){

        this.detector.onTouchEvent(event)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                onTouchDown(event)
            }
            MotionEvent.ACTION_MOVE -> {
                onTouchMove(event)
            }
            MotionEvent.ACTION_UP -> {
                isFinished = true
            }
        }

    }

    /**
     * Uses the style logged for the newest stroke, not the current drawStyleState, so switching
     * styles mid-drag does not redirect the move. An empty history gives null and nothing happens.
     */
    fun onTouchMove(event: MotionEvent){


        when(touchStateCounts[touchStateCounts.size-1]){

            0->{
                if(isPortraitMode) {
                    portraitArrowPoints.last()[1].x = event.x
                    portraitArrowPoints.last()[1].y = event.y
                } else {
                    landscapeArrowPoints.last()[1].x = event.x
                    landscapeArrowPoints.last()[1].y = event.y
                }
            }
            1->{
                if(isPortraitMode) {
                    // Blur strokes stay a straight segment from touch-down to the current point.
                    // set copies the new segment into the existing Path, so the object the list
                    // holds stays the same.
                    portraitBlurPaths.last().set(
                        Path().apply {
                            reset()
                            moveTo(startX, startY)
                            lineTo(event.x, event.y)
                        }
                    )
                } else {
                    landscapeBlurPaths.last().set(
                        Path().apply {
                            reset()
                            moveTo(startX, startY)
                            lineTo(event.x, event.y)
                        }
                    )
                }
            }
            2->{
                if(isPortraitMode) {
                    portraitFreehandPaths.last().lineTo(event.x, event.y)
                } else {
                    landscapeFreehandPaths.last().lineTo(event.x, event.y)
                }
            }
            3->{
                if(isPortraitMode) {
                    portraitRectangles.last()[1].x = event.x
                    portraitRectangles.last()[1].y = event.y
                } else {
                    landscapeRectangles.last()[1].x = event.x
                    landscapeRectangles.last()[1].y = event.y
                }
            }
        }


    }

    /**
     * Opens a new stroke of the selected style in the current orientation's lists, then logs that
     * style under the next free key.
     */
    fun onTouchDown(event: MotionEvent){

        startX = event.x
        startY = event.y

        when(drawStyleState.value!!){
            2 -> {

                val path = newPath()
                path.moveTo(startX, startY)
                if(isPortraitMode) {
                    portraitFreehandPaths.add(path)
                } else {
                    landscapeFreehandPaths.add(path)
                }
            }
            1 -> {

                val path = newPath()
                path.moveTo(startX, startY)
                if(isPortraitMode) {
                    portraitBlurPaths.add(path)
                    portraitBlurBitmaps.add(placeholderBitmap!!)
                } else {
                    landscapeBlurPaths.add(path)
                    landscapeBlurBitmaps.add(placeholderBitmap!!)
                }

            }
            0 -> {
                // Marks the new arrow as in progress, so drawAnnotations shows it as a
                // half-transparent preview until ACTION_UP.
                isFinished = false
                // Both points start at the touch-down position; onTouchMove then moves point [1].
                val arrayList = ArrayList<AnnotationPoint>(4)
                arrayList.add(AnnotationPoint(startX, startY))
                arrayList.add(AnnotationPoint(startX, startY))

                if(isPortraitMode) {
                    portraitArrowPoints.add(arrayList)
                    portraitArrowPaths.add(Path())
                } else {
                    landscapeArrowPoints.add(arrayList)
                    landscapeArrowPaths.add(Path())
                }

            }
            3 -> {

                val arrayList = ArrayList<AnnotationPoint>(4)
                arrayList.add(AnnotationPoint(startX, startY))
                arrayList.add(AnnotationPoint(startX, startY))

                if(isPortraitMode) {
                    portraitRectangles.add(arrayList)
                } else {
                    landscapeRectangles.add(arrayList)
                }
            }
        }

        touchStateCounts[touchStateCounts.size] = drawStyleState.value!!

    }

    /**
     * An explicit imageUri loads first, with default widths 10 (rectangle) and 20 (freehand). The
     * typedArray then sets paint colors and styles, and if it names an image resource or URI, that
     * image replaces any earlier one and the layout is recomputed. The early return after a failed
     * load leaves only the first block, so the typedArray is still read. Errors in the typedArray
     * block are logged, not thrown.
     */
    fun initializeImage(imageAnnotationView: IZAImageAnnotation, imageUri: Uri?, bitmapFromUriError: () -> Unit){

        imageUri?.let {

            loadBitmapFromUri(it, imageAnnotationView)

            if(imageBitmap == null) {
                bitmapFromUriError.invoke()
                return@let
            }

            updateImageLayout(floatArrayOf(10F, 20F), imageAnnotationView)
        }

        typedArray?.let {
            try{

                strokePaint.color = it.getColor(AnnotationAttributes.freehandColor, ContextCompat.getColor(imageAnnotationView.context, AnnotationColors.defaultFreehandColor))
                strokePaint.style = Paint.Style.STROKE

                secondaryStrokePaint.color = it.getColor(AnnotationAttributes.rectangleColor, ContextCompat.getColor(imageAnnotationView.context, AnnotationColors.defaultRectangleColor))

                secondaryStrokePaint.style = Paint.Style.STROKE

                fillPaint.color = it.getColor(AnnotationAttributes.arrowColor, ContextCompat.getColor(imageAnnotationView.context, AnnotationColors.defaultArrowColor))

                fillPaint.style = Paint.Style.FILL


                if(it.hasValue(AnnotationAttributes.imageResource)) {

                    val resId = it.getResourceId(AnnotationAttributes.imageResource, 0)

                    loadBitmapFromResource(resId, imageAnnotationView)

                    updateImageLayout(
                        floatArrayOf(
                            it.getFloat(AnnotationAttributes.rectangleStrokeWidth, 10F),
                            it.getFloat(AnnotationAttributes.freehandStrokeWidth, 20F)
                        ),
                        imageAnnotationView
                    )

                }else if(it.hasValue(AnnotationAttributes.imageUri)){

                    val uri = Uri.parse(it.getString(AnnotationAttributes.imageUri))
                    loadBitmapFromUri(uri, imageAnnotationView)

                    updateImageLayout(
                        floatArrayOf(
                            it.getFloat(AnnotationAttributes.rectangleStrokeWidth, 10F),
                            it.getFloat(AnnotationAttributes.freehandStrokeWidth, 20F)
                        ),
                        imageAnnotationView
                    )

                }
            } catch (e: Exception){
                println("Error while inflating bitmap from TypedArray")
                AppticsLogger.log("ZennonixFeedback:\n ${e.stackTraceToString()}")
            }
        }

    }

    /**
     * The view's tag must be a number string from 0 to 3, for example "3" for rectangle. A
     * non-numeric or missing tag throws NumberFormatException from toInt, and any other number
     * throws RuntimeException.
     */
    fun setDrawStyle(view: View){
        val drawStyleValue = view.tag.toString().toInt()
        if (drawStyleValue == 0 || drawStyleValue == 1 || drawStyleValue == 2 || drawStyleValue == 3){
            drawStyleState.value = drawStyleValue
        } else {
            throw RuntimeException("You are trying to set an invalid drawStyleValue : $drawStyleValue")
        }
    }

    /**
     * Converts 16 dp to pixels with integer math against the 160 dpi baseline: 480 dpi gives 48 px
     * and 420 dpi gives 42 px.
     */
    fun updateTouchSlop(context: Context){
        touchSlop = (context.resources.displayMetrics.densityDpi * 16) / DisplayMetrics.DENSITY_MEDIUM
    }

    /**
     * Enabling refills both working lists from the saved originals, which brings back paths erased
     * earlier, and then recomputes masks for the current orientation. Disabling only flips the
     * flag, so drawAnnotations skips the masks while the lists stay as they are.
     */
    fun setSmartMaskEnabled(isEnabled: Boolean, displayMetrics: DisplayMetrics){

        smartMaskState.value = isEnabled
        if (isEnabled){

            smartMaskPortraitUsed.clear()
            smartMaskLandscapeUsed.clear()
            smartMaskPortraitUsed.addAll(savedPaths1)
            smartMaskLandscapeUsed.addAll(savedPaths2)

            if (isPortraitMode){
                computePortraitSmartMasks(displayMetrics)
            } else{
                computeLandscapeSmartMasks(displayMetrics)
            }
        }

    }

    /**
     * The lists are copied, but the Path objects inside stay shared with the caller. Transformed
     * lists are not refreshed here; that happens on the next layout or when masks are enabled.
     */
    fun setDrawnPaths(array1: ArrayList<Path>, array2: ArrayList<Path>){
        savedPaths2.clear()
        savedPaths1.clear()
        savedPaths1.addAll(array1)
        savedPaths2.addAll(array2)

        smartMaskPortraitUsed.clear()
        smartMaskLandscapeUsed.clear()
        smartMaskPortraitUsed.addAll(array1)
        smartMaskLandscapeUsed.addAll(array2)
    }

    /**
     * Never null: smartMaskState starts as true and is only ever given Boolean values.
     */
    fun isSmartMaskOn():Boolean{
        return smartMaskState.value!!
    }

}
