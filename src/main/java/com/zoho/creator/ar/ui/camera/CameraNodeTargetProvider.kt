/*
 * Supplies the camera's orbit target. The position is read from cameraTargetNode's world position
 * on each call. The size is fixed at construction from targetNode's collision shape: a Box's size,
 * a Sphere's diameter on all three axes, or (1,1,1) for any other or missing shape.
 */
package com.zoho.creator.ar.ui.camera

import com.google.ar.sceneform.Node
import com.google.ar.sceneform.collision.Box
import com.google.ar.sceneform.collision.CollisionShape
import com.google.ar.sceneform.collision.Sphere
import com.google.ar.sceneform.math.Vector3

class CameraNodeTargetProvider(targetNode: Node, private val cameraTargetNode: Node) :
  CameraTargetProvider {
  private val targetNodeSize: Vector3
  init {
    val collisionShape: CollisionShape? = targetNode.collisionShape
    var nodeSize = Vector3.one()
    when(collisionShape) {
      is Box -> {
        nodeSize = collisionShape.size
      }

      is Sphere -> {
        nodeSize = Vector3(
            collisionShape.radius * 2f,
            collisionShape.radius * 2f,
            collisionShape.radius * 2f
        )
      }
    }
   targetNodeSize = nodeSize
  }

  override fun getTargetNodePosition(): Vector3 {
    return cameraTargetNode.worldPosition
  }

  override fun getTargetSize(): Vector3 {
    return targetNodeSize
  }
}
