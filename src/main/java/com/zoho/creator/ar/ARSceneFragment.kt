/*
 * Hosts an AR scene on top of Sceneform's ArFragment: it passes each AR frame to an overridable
 * hook and turns plane taps into anchors for a registered listener. The lazily built SceneHandler
 * reads the context captured in onCreate, so onCreate must run before that handler is first used.
 * getModelLoader returns that same handler as the ModelLoader. Hiding the fragment pauses the AR
 * view and showing it again resumes it, through onVisilityChanged.
 */
package com.zoho.creator.ar

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.ux.ArFragment
import com.google.ar.sceneform.ux.BaseArFragment
import com.zoho.creator.ar.interfaces.ARSceneHelper
import com.zoho.creator.ar.interfaces.ModelLoader
import com.zoho.creator.ar.interfaces.OnARPlaneTapListener
import com.zoho.creator.ar.ui.SceneHandler

open class ARSceneFragment : ArFragment(), ARSceneHelper,BaseArFragment.OnTapArPlaneListener {

    private lateinit var mContext:Context;
    /**
     * Built on first access from mContext; because mContext is lateinit, touching this before
     * onCreate throws.
     */
    private val sceneHandler : SceneHandler by lazy {
        SceneHandler(mContext,arSceneView);
    }
    private var arPlaneTapListener:OnARPlaneTapListener?=null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = requireContext();
        restartNewSession = true;
        isPlaneDiscoveryInstructionEnabled = true;
        // Registering this fragment itself sends plane taps to onTapPlane below.
        setOnTapArPlaneListener(this);
    }


    /**
     * Returns null when no instructions controller is present.
     */
    fun getInstructionsControllerContainer():ViewGroup?{
        return instructionsController?.containerView;
    }

    // Type 1 uses instruction slot 0 and type 2 uses slot 1; the other slot is turned off.
    fun configureInstructionView(instructionType:Int,isVisible:Boolean,instructionView:View? = null){
        // Any instructionType other than 1 or 2 changes nothing. A null instructionView keeps
        // whatever view the slot already has.
        instructionsController.apply {
            when(instructionType){
                1->{
                    setEnabled(1,false);
                    setEnabled(0,isVisible);
                    if(instructionView != null){
                        setView(0, instructionView);
                    }
                }
                2->{
                    setEnabled(0, false);
                    setEnabled(1, isVisible);
                    if(instructionView != null){
                        setView(1, instructionView);
                    }
                }
            }
        }

    }
    override fun getModelLoader(): ModelLoader {
       return sceneHandler;
    }

    fun setARPlaneTapListener(arPlaneTapListener: OnARPlaneTapListener?){
        this.arPlaneTapListener = arPlaneTapListener;
    }

    // Called for every AR frame; subclasses override it to react to frame updates.
    protected open fun onARFrameUpdate(currentFrame:Frame){

    }
    override fun onUpdate(frameTime: FrameTime) {
        super.onUpdate(frameTime)
        // Frames where the scene view or its AR frame is null are skipped, so the hook only ever
        // gets a non-null Frame.
        arSceneView?.arFrame?.let {
            onARFrameUpdate(it);
        }

    }

    override fun onTapPlane(hitResult: HitResult?, plane: Plane?, motionEvent: MotionEvent?) {
        // Taps without a hit result are dropped. Each accepted tap creates a new anchor at the hit
        // pose and passes it to the listener along with this fragment.
        if(hitResult!=null) {
            arPlaneTapListener?.onARPlaneTap(hitResult.createAnchor(),this);
        }
    }

    fun onVisilityChanged(isHidden:Boolean){
        // Public, so callers can pause or resume the AR view without a hidden-state change.
        if(isHidden) pause() else resume();
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        onVisilityChanged(hidden)
    }
}
