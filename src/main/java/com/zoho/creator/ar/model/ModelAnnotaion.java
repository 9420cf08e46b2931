/*
 * Holds one annotation's type, the caller's tag and the data it displays. The alpha values are
 * fixed, so every label is fully opaque in view and faded where the model hides it.
 */
package com.zoho.creator.ar.model;

/**
 * An annotation placed on a model. The tag carries the caller's own object for it, and the data is
 * what the annotation shows.
 */
public class ModelAnnotaion {
    /**
     * TAG is the only type.
     */
    public enum Type {
        TAG
    }

    private final Type type;
    private Object tag;
    private AnnotationData data;

    /**
     * Tag and data start null and are set afterwards.
     */
    public ModelAnnotaion(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public AnnotationData getData() {
        return data;
    }

    public void setData(AnnotationData data) {
        this.data = data;
    }

    /** Opacity of the label where it is in view. */
    public float getAlpha() {
        return 1f;
    }

    /** Opacity of the label where the model hides it. */
    public float getOccludedAlpha() {
        return 0.4f;
    }
}
