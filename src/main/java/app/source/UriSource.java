package app.source;

import android.content.Context;
import android.net.Uri;

public abstract class UriSource {
    private final UriSource delegate;

    UriSource(UriSource delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns an UriSource for the given uri, without a parent source.
     *
     * @param context the Application-Context
     */
    public static UriSource create(final Context context, Uri uri) {

        // The returned source has no delegate; every query goes through the given context.
        return new ContextUriSource(null, context, uri);
    }

    /**
     * Whether the uri can be read from.
     */
    public abstract boolean isReadable();

    /**
     * Returns the display name of the uri.
     */
    public abstract String getDisplayName();
}
