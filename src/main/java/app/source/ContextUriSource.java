/*
 * Binds a Context and a Uri so that both UriSource queries, readability and display name, are
 * answered by the matching UriQueries call.
 */
package app.source;

import android.content.Context;
import android.net.Uri;

/**
 * {@link UriSource} that answers its queries through a {@link Context}.
 */
class ContextUriSource extends UriSource {
    private Context context;
    private Uri uri;

    ContextUriSource(UriSource delegate, Context context, Uri uri) {
        super(delegate);
        this.context = context;
        this.uri = uri;
    }

    @Override
    public boolean isReadable() {
        return UriQueries.isReadable(context, uri);
    }

    @Override
    public String getDisplayName() {
        return UriQueries.getDisplayName(context, uri);
    }
}
