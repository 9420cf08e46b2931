/*
 * Holds colour resource ids, not colour values; resolve them through a Context before drawing with
 * them.
 */
package app.feedback

/**
 * The stroke colours the annotation view starts with.
 */
object AnnotationColors {
    val defaultFreehandColor = R.color.zanalytics_annotation_freehand
    val defaultRectangleColor = R.color.zanalytics_annotation_rectangle
    val defaultArrowColor = R.color.zanalytics_annotation_arrow
}
