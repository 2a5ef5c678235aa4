package com.telvadex.kidtvlock.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Delivers a QR bitmap to the image view. Variant 0 takes the guide help QR path, and other values
 * take the temporary unlock QR path.
 */
public final class GuideQrRunnable implements Runnable {
    public final int variant;
    public final GuideFragment guideFragment;
    public final int requestId;
    public final Bitmap bitmap;
    public final ImageView imageView;

    /**
     * Argument order matters: the second argument is requestId and the last one is variant.
     */
    public GuideQrRunnable(GuideFragment guideFragment, int i, Bitmap bitmap, ImageView imageView, int i2) {
        this.variant = i2;
        this.guideFragment = guideFragment;
        this.requestId = i;
        this.bitmap = bitmap;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        int i = this.variant;
        int i2 = this.requestId;
        GuideFragment guideFragment = this.guideFragment;
        ImageView imageView = this.imageView;
        Bitmap bitmap = this.bitmap;
        switch (i) {
            case 0:
                GuideFragment$loadGuideHelpQr$1.applyQrBitmap(guideFragment, i2, bitmap, imageView);
                return;
            default:
                GuideFragment$loadTemporaryUnlockQr$1.applyQrBitmap(guideFragment, i2, bitmap, imageView);
                return;
        }
    }
}
