// Stand-in for Sceneform UX's TranslationController (com.google.ar.sceneform.ux), which no registry
// serves. Moving a node along detected AR planes needs a running ARCore session, which these
// stand-ins do not have, so it only keeps its enabled flag.
package com.google.ar.sceneform.ux;

public class TranslationController {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
