package com.telvadex.kidtvlock.ui;

/**
 * One Runnable class serves several ChangePasswordFragment tasks. The variant value picks which
 * static handler runs.
 */
public final class ChangePasswordRunnable implements Runnable {
    public final int variant;
    public final ChangePasswordFragment fragment;

    public ChangePasswordRunnable(ChangePasswordFragment changePasswordFragment, int i) {
        this.variant = i;
        this.fragment = changePasswordFragment;
    }

    @Override
    public final void run() {
        int i = this.variant;
        ChangePasswordFragment changePasswordFragment = this.fragment;
        switch (i) {
            case 0:
                ChangePasswordFragment.runConstructorTask(changePasswordFragment);
                return;
            case 1:
                ChangePasswordFragment.setupDotRevealFirstAction(changePasswordFragment);
                return;
            case 2:
                ChangePasswordFragment.setupDotRevealSecondAction(changePasswordFragment);
                return;
            // Any variant other than 0, 1 or 2 runs the instruction text animation.
            default:
                ChangePasswordFragment.applyInstructionTextAnimation(changePasswordFragment);
                return;
        }
    }
}
