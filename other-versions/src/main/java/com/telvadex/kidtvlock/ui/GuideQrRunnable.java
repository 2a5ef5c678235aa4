/*
 * Carries a QR Bitmap, its target ImageView and the fragment and request id it belongs to. It
 * hands all four to the applyQrBitmap of either the guide help loader (variant 0) or the temporary
 * unlock loader (any other variant). It does no checks of its own.
 */
package com.telvadex.kidtvlock.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final class GuideQrRunnable implements Runnable {
    public final int variant;
    public final GuideFragment guideFragment;
    public final int requestId;
    public final Bitmap bitmap;
    public final ImageView imageView;

    public GuideQrRunnable(GuideFragment guideFragment, int requestId, Bitmap bitmap, ImageView imageView, int variant) {
        this.variant = variant;
        this.guideFragment = guideFragment;
        this.requestId = requestId;
        this.bitmap = bitmap;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0:
                GuideFragment$loadGuideHelpQr$1.applyQrBitmap(guideFragment, requestId, bitmap, imageView);
                return;
            default:
                GuideFragment$loadTemporaryUnlockQr$1.applyQrBitmap(guideFragment, requestId, bitmap, imageView);
                return;
        }
    }
}
