/*
 * Runs as a background thread that animates a loading label. It pushes the text with zero to three
 * trailing dots to the dashboard fragment every 400 ms until stopThread is called.
 */
package com.zoho.creator.a

class LoadingTextViewThread(private var text : String) : Thread(){

    private var isInteruptionOcuured : Boolean = false

    override fun run() {
        try {
            // The flag is checked only once per four-step cycle, so a stop takes effect after the
            // current cycle ends, which can take up to about 1.6 s.
            while (!isInteruptionOcuured){
                // Cycles the text through zero to three trailing dots
                for (i in 0..3) {
                    when (i) {
                        0 -> sendTextToUI(text)
                        1 -> sendTextToUI(text + ".")
                        2 -> sendTextToUI(text + "..")
                        3 -> sendTextToUI(text + "...")
                    }
                    // Interrupting the thread makes sleep throw InterruptedException, which the
                    // catch below handles and which ends the loop.
                    sleep(400)
                }
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
    }

    private fun sendTextToUI(loadingText : String){
        val fragmentInstance = CreatorDashboardFragment.fragmentInstance
        // Updates are skipped while there is no fragment instance or it is not added.
        if(fragmentInstance != null && fragmentInstance.isAdded){
            fragmentInstance.setTextToLoading(loadingText)
        }
    }

    fun stopThread(){
        isInteruptionOcuured = true
    }
}
