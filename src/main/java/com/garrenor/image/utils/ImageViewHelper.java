/*
 * Sizes a view to a target width while keeping an image's aspect ratio, then shows a bitmap or GIF
 * in it. The height is fillWidth times image height divided by image width, in integer arithmetic,
 * so it is truncated. Each method returns without change when its required inputs are null or its
 * sizes are not positive. The GIF variant waits until decoding finishes, then sizes the view and
 * passes control to the caller's listener.
 */
package com.garrenor.image.utils;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrenor.ui.GifView;

public class ImageViewHelper {

    /**
     * 设置Layout View的参数
     */
    public static void setLayoutParam(final ViewGroup viewGroup, final ViewGroup.LayoutParams params,
                                      final int fillWidth, final int imgWidth,
                                      final int imgHeight) {
        if (viewGroup == null || params == null || fillWidth <= 0 || imgHeight <= 0 || imgWidth <= 0)
            return;
        params.width = fillWidth;
        // Example: fillWidth 720 and a 400x300 image give 720*300/400 = 540.
        params.height = fillWidth * imgHeight / imgWidth;
        viewGroup.setLayoutParams(params);
    }

    public static void setImageData(Bitmap bitmap, final ImageView imageView,
                                    final ViewGroup.LayoutParams params, final int fillWidth,
                                    final int imgWidth, final int imgHeight) {
        if (bitmap == null || imageView == null)
            return;
        // Without valid sizes, the bitmap is still set but the layout and scale type are left
        // unchanged.
        if (params != null && fillWidth > 0 && imgHeight > 0 && imgWidth > 0) {
            params.width = fillWidth;
            params.height = fillWidth * imgHeight / imgWidth;
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        imageView.setImageBitmap(bitmap);

    }

    public static void setImageData(Bitmap bitmap, final ImageView imageView,
                                    final ViewGroup.LayoutParams params, final int fillWidth) {
        if (bitmap == null || imageView == null)
            return;
        if (params != null && fillWidth > 0) {
            params.width = fillWidth;
            // The ratio comes from the bitmap itself; for example, width 1080 with a 500x750
            // bitmap gives 1080*750/500 = 1620.
            params.height = fillWidth * bitmap.getHeight() / bitmap.getWidth();
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        imageView.setImageBitmap(bitmap);

    }

    public static void setGifImageViewData(final byte[] bytes,
                                           final GifView gifView, final ViewGroup.LayoutParams params,
                                           final int fillWidth, final GifView.OnDecodeFinishListener onDecodeFinishListener) {
        if (bytes == null || gifView == null)
            return;

        // Sizing happens in the decode callback because the GIF's dimensions are read from the
        // decoded view. The caller's listener runs after the sizing.
        gifView.setOnDecodeListener(new GifView.OnDecodeFinishListener() {

            @Override
            public void onFinish(GifView gifViewSelf) {
                if (params != null && fillWidth > 0) {
                    params.width = fillWidth;
                    if (gifViewSelf.getGifWidth() > 0
                            && gifViewSelf.getGifHeigth() > 0) {
                        params.height = fillWidth
                                * gifViewSelf.getGifHeigth()
                                / gifViewSelf.getGifWidth();
                        gifViewSelf.setLayoutParams(params);
                        gifViewSelf.setShowDimension(fillWidth, params.height);
                    }

                }
                if (onDecodeFinishListener != null) {
                    onDecodeFinishListener.onFinish(gifViewSelf);
                }
            }
        });

        gifView.setGifImageType(GifView.GifImageType.COVER);
        // The listener is installed before the bytes are handed over, so it is in place whenever
        // decoding finishes.
        gifView.setGifImage(bytes);

        gifView.showCover();
    }

}
