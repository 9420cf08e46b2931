// Stand-in for Sceneform's NodeParent (com.google.ar.sceneform), which no registry serves: the
// children list that Scene and Node share.
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NodeParent {
    private final ArrayList<Node> children = new ArrayList<>();

    public final List<Node> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /** A child of another parent is moved here; adding a child twice does nothing. */
    public final void addChild(Node child) {
        if (child.getParent() == this) {
            return;
        }
        if (child.getParent() != null) {
            child.getParent().removeChild(child);
        }
        children.add(child);
        child.attachTo(this);
    }

    public final void removeChild(Node child) {
        if (children.remove(child)) {
            child.attachTo(null);
        }
    }

    /** The scene that children of this parent belong to, or null while detached. */
    abstract Scene sceneForChildren();
}
