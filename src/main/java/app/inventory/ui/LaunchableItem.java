/*
 * Entry with a name, description and an Intent that launches it.
 */
package app.inventory.ui;

import android.content.Context;
import android.content.Intent;

public interface LaunchableItem {
	String getDescription() ;
	String getName() ;
	Intent createIntent(Context context) ;	
}
