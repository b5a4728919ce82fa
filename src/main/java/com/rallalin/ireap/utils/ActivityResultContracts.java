/*
 * Provides an activity-result contract for picking a single image or other media. createIntent
 * builds the launch intent from the request's mime type and picks the action by SDK level.
 * parseResult returns the picked Uri, or null when nothing was picked. ImageOnly is the media type
 * that asks for any image.
 */
package com.rallalin.ireap.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContract;

/**
 * The photo picker contract of androidx.activity 1.6
 * (androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia), which the build's
 * androidx.activity 1.2.4 lacks (see PickVisualMediaRequest). On Android 13 and later it opens the
 * system photo picker; before that, the document picker for the same mime type.
 */
public final class ActivityResultContracts {

    /**
     * The class only holds the nested contract and is never instantiated.
     */
    private ActivityResultContracts() {
    }

    /**
     * Input is a PickVisualMediaRequest, whose media type supplies the mime type. Output is a
     * single Uri.
     */
    public static class PickVisualMedia extends ActivityResultContract<PickVisualMediaRequest, Uri> {

        /**
         * Any media type only has to supply the mime type that goes into the intent.
         */
        public interface VisualMediaType {
            String getMimeType();
        }

        public static final class ImageOnly implements VisualMediaType {
            /**
             * Shared single instance, since the type carries no state.
             */
            public static final ImageOnly INSTANCE = new ImageOnly();

            private ImageOnly() {
            }

            @Override
            public String getMimeType() {
                // The wildcard subtype accepts every image format.
                return "image/*";
            }
        }

        @Override
        public Intent createIntent(Context context, PickVisualMediaRequest input) {
            String mimeType = input.getMediaType().getMimeType();
            // SDK 33 is Android 13, the first release with the system photo picker action.
            if (Build.VERSION.SDK_INT >= 33) {
                return new Intent(MediaStore.ACTION_PICK_IMAGES).setType(mimeType);
            }
            return new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(mimeType);
        }

        @Override
        public Uri parseResult(int resultCode, Intent intent) {
            // A cancelled pick or a result with no intent both give null, so callers must handle a
            // null Uri.
            if (resultCode != Activity.RESULT_OK || intent == null) {
                return null;
            }
            return intent.getData();
        }
    }
}
