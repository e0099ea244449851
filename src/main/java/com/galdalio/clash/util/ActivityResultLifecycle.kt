/*
 * Gives one activity result registration its own lifecycle, which the caller moves by hand:
 * register while it is CREATED, call start() to receive the result, then call destroy() once the
 * result has arrived.
 */
package com.galdalio.clash.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * Owner of one activity result request. It begins CREATED, because the registry refuses to
 * register against a STARTED owner; start() lets the result through and destroy() makes the
 * registry drop the key once the result is in.
 */
class ActivityResultLifecycle : LifecycleOwner {
    private val registry = LifecycleRegistry(this)

    init {
        // A new LifecycleRegistry starts at INITIALIZED, so the owner is moved to CREATED here,
        // before any caller can hand it to a registry.
        registry.currentState = Lifecycle.State.CREATED
    }

    override fun getLifecycle(): Lifecycle = registry

    fun start() {
        registry.currentState = Lifecycle.State.STARTED
    }

    fun destroy() {
        registry.currentState = Lifecycle.State.DESTROYED
    }
}
