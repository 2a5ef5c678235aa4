package androidx.lifecycle

import kotlin.jvm.internal.Lambda

/**
 * Shared instance; invoke ignores its argument and builds a new p0_2 each call.
 */
class l0_2 constructor(i: Int): Lambda<p0_2>(i), Function1<m0.b_2, p0_2> {
    override fun invoke(receiver: m0.b_2): p0_2 {
        return p0_2()
    }

    companion object {
        @JvmField
        val f: l0_2 = l0_2(1)
    }
}
