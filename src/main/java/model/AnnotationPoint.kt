package model

/**
 * A point of an annotation stroke, in view coordinates.
 */
data class AnnotationPoint(var x: Float, var y: Float)
