package androidx.activity.result;

import com.rallalin.ireap.utils.ActivityResultContracts;

/**
 * The photo picker request of androidx.activity 1.6 (PickVisualMediaRequest). The build stays on
 * androidx.activity 1.2.4, because 1.6 needs androidx.core 1.8, whose resources the build's aapt
 * cannot link; this class and utils.ActivityResultContracts.PickVisualMedia stand in for the two
 * pieces the settings screen uses.
 */
public final class PickVisualMediaRequest {

    private ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType =
            ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;

    PickVisualMediaRequest() {
    }

    public ActivityResultContracts.PickVisualMedia.VisualMediaType getMediaType() {
        return mediaType;
    }

    public static final class Builder {
        private ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType =
                ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;

        public Builder setMediaType(ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public PickVisualMediaRequest build() {
            PickVisualMediaRequest request = new PickVisualMediaRequest();
            request.mediaType = mediaType;
            return request;
        }
    }
}
