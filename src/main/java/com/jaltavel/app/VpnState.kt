package com.jaltavel.app

/** Shared state of the VPN. */
object VpnState {
    /**
     * Volatile so a write on one thread is seen by reads on others.
     */
    @Volatile
    var running = false

    /** Last known health of the protection. */
    @Volatile
    var health = Health.UNKNOWN
}
