/*
 * Wraps each incoming resource in a Glide LazyBitmapDrawableResource built with the stored
 * Resources. The constructor throws at once when Resources is null, so transform never works
 * without one.
 */
package app.transform;

import android.content.res.Resources;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;
import com.bumptech.glide.util.Preconditions;

public class ResourceValueTransformer implements ValueTransformer {

    private final Resources resources;

    public ResourceValueTransformer(Resources resources) {
        this.resources = Preconditions.checkNotNull(resources);
    }

    @Override
    public Resource transform(Resource obj, Options options) {
        return LazyBitmapDrawableResource.obtain(resources, obj);
    }
}
