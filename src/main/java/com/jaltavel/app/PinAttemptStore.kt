package com.jaltavel.app

/** Persistence for PIN-attempt state. */
interface PinAttemptStore {
    /**
     * Both properties are read-write; the store owns their persisted values.
     */
    var failures: Int
    var lockedUntil: Long
}
