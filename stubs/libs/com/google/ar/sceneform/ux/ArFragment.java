// Stand-in for Sceneform UX's ArFragment (com.google.ar.sceneform.ux), which no registry serves;
// see BaseArFragment for what it does and does not do.
package com.google.ar.sceneform.ux;

public class ArFragment extends BaseArFragment {
}
