package androidx.lifecycle

import kotlin.jvm.internal.Lambda

class n0_2 constructor(value: Any?, kind: Int): Lambda<Any?>(0), Function0<Any?> {
    @JvmField val g: Any?
    @JvmField val f: Int

    init {
        this.g = value
        this.f = kind
    }
    /**
     * Kind 0 casts the value to x0_2 for m0_2.d; other kinds return it unchanged.
     */
    override fun invoke(): Any? {
        if (this.f == 0) {
            return m0_2.d(this.g as x0_2)
        }
        return this.g
    }
}
