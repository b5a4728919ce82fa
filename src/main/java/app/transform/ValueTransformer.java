package app.transform;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

/**
 * Turns one resource into another.
 */
public interface ValueTransformer {
    Resource transform(Resource obj, Options options);
}
