/*
 * One callback carries both the fragment and its new state, so one listener can serve several
 * fragments.
 */
package com.zoho.creator.ui.base

/**
 * Told each lifecycle state a ZCFragment it registered with reaches.
 */
interface FragmentStateListener {

    fun onFragmentStateChanged(zcFragment: ZCFragment, state: FragmentState)
}
