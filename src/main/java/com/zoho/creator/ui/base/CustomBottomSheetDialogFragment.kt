/*
 * A bottom sheet dialog fragment that passes dismiss events to an optional listener before the
 * standard dismiss handling runs.
 */
package com.zoho.creator.ui.base

import android.content.DialogInterface

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class CustomBottomSheetDialogFragment : BottomSheetDialogFragment() {

  private var dismissListener: DialogInterface.OnDismissListener? = null

  override fun onDismiss(dialog: DialogInterface) {
    dismissListener?.onDismiss(dialog)
    super.onDismiss(dialog)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
