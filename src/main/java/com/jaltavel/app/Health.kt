package com.jaltavel.app

/** Reachability state of the DNS core as seen by the last probe. */
enum class Health {
    /**
     * Held when no probe outcome is known.
     */
    UNKNOWN,

    OK,

    UNREACHABLE,

    REFUSED,
}
