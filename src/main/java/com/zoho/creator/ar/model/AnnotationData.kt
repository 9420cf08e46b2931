package com.zoho.creator.ar.model

/**
 * What an annotation shows: the label drawn in the scene and its longer description.
 */
class AnnotationData(val label: String?, val description: String?)
