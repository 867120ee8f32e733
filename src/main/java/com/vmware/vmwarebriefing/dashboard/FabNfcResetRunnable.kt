package com.vmware.vmwarebriefing.dashboard

/**
 * A runnable that resets the state of the FAB (float action button) in dashboard fragment,
 * so that the FAB can be clicked again.
 */
internal class FabNfcResetRunnable(private val fabClickListener: DashboardFragmentOnClickListener) : Runnable {
    /**
     * Starts executing the active part of the class' code. This method is
     * called when a thread is started that has been created with a class which
     * implements {@code Runnable}.
     */
    override fun run() {
        // Clearing the flag lets the next FAB tap open the NFC dialog again. It is posted 500 ms
        // after the accepted tap.
        fabClickListener.dashboardFragment.fabNfcClicked = false
    }
}
