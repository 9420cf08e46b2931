/*
 * Both properties are writable and nullable, so a fragment may run with no container or touch
 * helper set.
 */
package com.zoho.creator.ui.base.interfaces

/**
 * A component fragment as its container sees it: the container sets itself as the fragment's
 * container, and an embedding screen sets its touch helper.
 */
interface ZCFragmentListenerForContainer {

    var fragmentContainer: ZCFragmentContainer?

    var embeddableTouchActionHelper: EmbeddableTouchActionHelper?
}
