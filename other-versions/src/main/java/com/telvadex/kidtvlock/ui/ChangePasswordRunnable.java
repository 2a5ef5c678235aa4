/*
 * Routes one posted task to one of four static ChangePasswordFragment actions, chosen by the
 * variant code fixed at construction, so a single class serves several tasks.
 */
package com.telvadex.kidtvlock.ui;

public final class ChangePasswordRunnable implements Runnable {
    public final int variant;
    public final ChangePasswordFragment fragment;

    public ChangePasswordRunnable(ChangePasswordFragment fragment, int variant) {
        this.variant = variant;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0:
                ChangePasswordFragment.runConstructorTask(fragment);
                return;
            case 1:
                ChangePasswordFragment.setupDotRevealFirstAction(fragment);
                return;
            case 2:
                ChangePasswordFragment.setupDotRevealSecondAction(fragment);
                return;
            // Any variant other than 0, 1 or 2, negative values included, runs the instruction
            // text animation.
            default:
                ChangePasswordFragment.applyInstructionTextAnimation(fragment);
                return;
        }
    }
}
