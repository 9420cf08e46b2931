/*
 * Holds what a record gesture or menu does: an action type plus an ordered list of actions. The
 * list can be replaced, extended or trimmed by id. clone copies the list, so the copy's list
 * changes apart from the original, but both share the same action objects.
 */
package com.zoho.creator.framework.model.components.report

class ZCRecordAction : Cloneable {

   var recordActionType = ZCRecordActionType.DO_NOTHING

   var actions: MutableList<ZCAction> = ArrayList()
      private set

   var isRevealFirstAction = false

   /**
    * Reads and writes the same flag as isRevealFirstAction.
    */
   var revealFirstAction: Boolean
      @JvmName("revealFirstActionProp") get() = isRevealFirstAction
      @JvmName("revealFirstActionProp") set(value) {
         isRevealFirstAction = value
      }

   constructor(recordActionType: ZCRecordActionType) : super() {
      this.recordActionType = recordActionType
   }

   /**
    * Stores the given list itself, so the caller and this object share it; the type stays
    * DO_NOTHING.
    */
   constructor(actions: MutableList<ZCAction>) {
      this.actions = actions
   }

   fun setactions(actions: MutableList<ZCAction>) {
      this.actions = actions
   }

   /**
    * Removes only the first action whose id matches; stopping there also avoids indexing past a
    * list that has just shrunk.
    */
   fun removeAction(id: String) {
      for (i in actions.indices) {
         val action = actions[i]
         if (id == action.id) {
            actions.removeAt(i)
            break
         }
      }
   }

   fun addAction(action: ZCAction) {
      actions.add(action)
   }

   @Throws(CloneNotSupportedException::class)
   public override fun clone(): ZCRecordAction {
      val cloneEntity = super.clone() as ZCRecordAction
      val actions = ArrayList<ZCAction>()
      for (action in cloneEntity.actions) {
         actions.add(action)
      }
      cloneEntity.setactions(actions)
      return cloneEntity
   }

   override fun toString(): String {
      return "Action Type: $recordActionType - actions: " + actions.size
   }
}
