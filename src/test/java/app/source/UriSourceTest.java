/*
 * Registers a fake ContentProvider under the authority test.docs. The test checks that UriSource
 * takes its display name from the provider's OpenableColumns.DISPLAY_NAME query. It also checks
 * that a uri counts as readable only when the provider reports a MIME type for it.
 */
package app.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UriSourceTest {
    public static class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Each query, whatever its projection, returns one row named after the last path segment
         * plus ".png", so .../img/logo gives logo.png.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment() + ".png"});
            return cursor;
        }
        /**
         * Paths under /img are image/png, and all others have no type, which the test expects to
         * make them unreadable.
         */
        @Override public String getType(Uri uri) { return uri.getPath().startsWith("/img") ? "image/png" : null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void namesAndReadabilityComeFromTheProvider() {
        Robolectric.setupContentProvider(Provider.class, "test.docs");
        UriSource image = UriSource.create(RuntimeEnvironment.getApplication(), Uri.parse("content://test.docs/img/logo"));
        assertEquals("logo.png", image.getDisplayName());
        assertTrue(image.isReadable());
        UriSource untyped = UriSource.create(RuntimeEnvironment.getApplication(), Uri.parse("content://test.docs/other/x"));
        assertFalse(untyped.isReadable());
    }
}
