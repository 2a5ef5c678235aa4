package com.telvadex.kidtvlock

import kotlin.jvm.internal.Lambda

/**
 * Stateless singleton; invoking it does nothing and returns Unit.
 */
internal object GuideUpdateNoOpCallback : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() = Unit
}
