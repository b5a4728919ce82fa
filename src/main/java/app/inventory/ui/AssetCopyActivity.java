/*
 * Copies files bundled in the app's assets into its internal files directory and shows a copied
 * page in a WebView through a file URL. Both copy methods open the asset, open an output file
 * under getFilesDir(), pump the bytes through copyStream, log failures instead of throwing, and
 * close both streams in finally. showLocalWebPage builds the same files-directory path from its
 * page name, so that page must be copied first.
 */
package app.inventory.ui;

import android.content.res.AssetManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AssetCopyActivity extends AppCompatActivity {

	/**
	 * Reads up to 1024 bytes per pass and writes only the count read, stopping at -1; a 2500-byte
	 * asset goes out as 1024, 1024, then 452. The caller owns and closes both streams.
	 */
	private void copyStream(InputStream from, OutputStream to) throws IOException
	{
		byte buffer[] = new byte[1024];
		do
		{
			int read = from.read(buffer);
			if(read != -1)
			to.write(buffer, 0, read);
			else
			return;
		} while(true);
	}

	public void showLocalWebPage(WebView webView, String page)
	{
		String filename = (new StringBuilder()).append(getFilesDir()).append(File.separator).append(page).toString();
		@SuppressWarnings("unused")
		File f = new File(filename);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setAllowContentAccess(true);
		settings.setAllowFileAccess(true);
		webView.loadUrl((new StringBuilder()).append("file://").append(filename).toString());
	}

	/**
	 * The same name is the asset name and the path under the files directory; no folders are
	 * created here, so a name with a missing subfolder fails when the output stream opens and is
	 * only logged.
	 */
	public void copyAssetToFiles(String filename) {
		InputStream in = null;
		OutputStream out = null;
		AssetManager asset = getAssets();
		try {
			in = asset.open(filename);
			File outFile = new File(
					(new StringBuilder())
							.append(getFilesDir())
							.append(File.separator)
							.append(filename)
							.toString());
			// FileOutputStream truncates any existing file of that name, so a repeat copy
			// overwrites it.
			out = new FileOutputStream(outFile);
			copyStream(in, out);
			Log.i(getClass().getSimpleName(), "copy finish");
		} catch (FileNotFoundException e) {
			Log.e(getClass().getSimpleName(), "file not found", e);
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "io error", e);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException ioexception) {
				}
			if (out != null)
				try {
					out.close();
				} catch (IOException ioexception1) {
				}
		}
		return;
	}

	/**
	 * Example: path "web" and filename "index.html" copy asset web/index.html to
	 * <filesDir>/web/index.html.
	 */
	public void copyAssetToFilesDir(String path, String filename)
	{
		InputStream in = null;
		OutputStream out = null;
		AssetManager asset = getAssets();
		try
		{
			in = asset.open((new StringBuilder()).append(path).append(File.separator).append(filename).toString());
			File dir = new File((new StringBuilder()).append(getFilesDir()).append(File.separator).append(path).toString());
			// The folders must exist before FileOutputStream can create the file inside them.
			if(!dir.exists())
			dir.mkdirs();
			File outFile = new File(dir, filename);
			out = new FileOutputStream(outFile);
			copyStream(in, out);
			Log.i(getClass().getSimpleName(), "copy finish");
		}
		catch(FileNotFoundException e)
		{
			Log.e(getClass().getSimpleName(), "file not found", e);
		}
		catch(IOException e)
		{
			Log.e(getClass().getSimpleName(), "io error", e);
		}
		finally
		{
			if(in != null)
				try
				{
					in.close();
				}
				catch(IOException ioexception) { }
			if(out != null)
				try
				{
					out.close();
				}
				catch(IOException ioexception1) { }
		}
		return;
	}
}
