// Stand-in for Sceneform UX's BaseArFragment (com.google.ar.sceneform.ux), which no registry
// serves. A device is not rebuilt: the fragment shows an ArSceneView (drawing nothing) with an
// instructions container and drives its scene, but starts no ARCore session, so it gets no AR
// frames and no plane taps. onCreateSession and onCreateSessionConfig are kept for subclasses.
package com.google.ar.sceneform.ux;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.ar.core.Config;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.UnavailableException;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.Scene;

public abstract class BaseArFragment extends Fragment implements Scene.OnUpdateListener {
    public interface OnTapArPlaneListener {
        void onTapPlane(HitResult hitResult, Plane plane, MotionEvent motionEvent);
    }

    private ArSceneView arSceneView;
    private InstructionsController instructionsController;
    private OnTapArPlaneListener onTapArPlaneListener;
    private boolean restartNewSession;
    private boolean planeDiscoveryInstructionEnabled = true;
    private boolean interceptTouchOnlyOnNodeTouched;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frameLayout = new FrameLayout(inflater.getContext());
        arSceneView = new ArSceneView(inflater.getContext());
        arSceneView.setInterceptTouchOnlyOnNodeTouched(interceptTouchOnlyOnNodeTouched);
        arSceneView.getScene().addOnUpdateListener(this);
        frameLayout.addView(arSceneView);
        instructionsController = new InstructionsController(inflater.getContext());
        frameLayout.addView(instructionsController.getContainerView());
        return frameLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (arSceneView != null) {
            arSceneView.destroy();
        }
    }

    public void resume() {
        if (arSceneView != null) {
            arSceneView.resume();
        }
    }

    public void pause() {
        if (arSceneView != null) {
            arSceneView.pause();
        }
    }

    public ArSceneView getArSceneView() {
        return arSceneView;
    }

    public InstructionsController getInstructionsController() {
        return instructionsController;
    }

    public void setOnTapArPlaneListener(OnTapArPlaneListener listener) {
        onTapArPlaneListener = listener;
    }

    public boolean getRestartNewSession() {
        return restartNewSession;
    }

    public void setRestartNewSession(boolean restartNewSession) {
        this.restartNewSession = restartNewSession;
    }

    public boolean isPlaneDiscoveryInstructionEnabled() {
        return planeDiscoveryInstructionEnabled;
    }

    /**
     * The flag is only stored, and no instruction is shown or hidden from it, unlike Sceneform,
     * which shows its plane-discovery instruction while this is on and no plane is tracked.
     */
    public void setPlaneDiscoveryInstructionEnabled(boolean enabled) {
        planeDiscoveryInstructionEnabled = enabled;
    }

    public void setInterceptTouchOnlyOnNodeTouched(boolean interceptTouchOnlyOnNodeTouched) {
        this.interceptTouchOnlyOnNodeTouched = interceptTouchOnlyOnNodeTouched;
        if (arSceneView != null) {
            arSceneView.setInterceptTouchOnlyOnNodeTouched(interceptTouchOnlyOnNodeTouched);
        }
    }

    public Session onCreateSession() throws UnavailableException {
        return new Session(requireActivity());
    }

    public Config onCreateSessionConfig(Session session) {
        return new Config(session);
    }

    /**
     * This is empty in this stub, while Sceneform's fragment checks each frame and hides the
     * plane-discovery instruction once a plane is tracked.
     */
    @Override
    public void onUpdate(FrameTime frameTime) {
    }
}
