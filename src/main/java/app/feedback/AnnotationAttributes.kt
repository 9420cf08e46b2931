/*
 * Gathers the annotation view's styleable array and its attribute indexes in one object, so the
 * view can read them from a TypedArray without naming R directly.
 */
package app.feedback

/**
 * The attributes of the annotation view (attrs_analytics.xml) and their indexes.
 */
object AnnotationAttributes {
    /**
     * Pass this array to obtainStyledAttributes; the index fields below address entries of the
     * TypedArray it returns.
     */
    val IZAImageAnnotation: IntArray = R.styleable.IZAImageAnnotation
    val freehandColor = R.styleable.IZAImageAnnotation_zaFreehandColor
    val rectangleColor = R.styleable.IZAImageAnnotation_zaRectangleColor
    val arrowColor = R.styleable.IZAImageAnnotation_zaArrowColor
    val imageResource = R.styleable.IZAImageAnnotation_zaImageResource
    val imageUri = R.styleable.IZAImageAnnotation_zaImageUri
    val rectangleStrokeWidth = R.styleable.IZAImageAnnotation_zaRectangleStrokeWidth
    val freehandStrokeWidth = R.styleable.IZAImageAnnotation_zaFreehandStrokeWidth
}
