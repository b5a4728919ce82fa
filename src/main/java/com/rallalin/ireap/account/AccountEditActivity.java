/*
 * Hosts the same account form for editing. An AccountFragment built with 1 is added under the tag
 * ACCOUNT_FRAGMENT. The save and delete menu items look it up by that tag and call update() or
 * delete() on it.
 */
package com.rallalin.ireap.account;

import ui.AccountFragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import com.rallalin.ireap.R;

public class AccountEditActivity extends Activity
{
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_edit);
		
		// Added only on a fresh start, since a recreated activity gets its fragment back from the
		// fragment manager.
		if (savedInstanceState == null)
		{				
			getFragmentManager().beginTransaction().add(R.id.layout_add_edit_fragment, new AccountFragment(1), "ACCOUNT_FRAGMENT").commit();
		}
		
		getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_edit, menu);
		
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{	
		int id = item.getItemId();
		
		if (id == R.id.menu_save)
			{
			Fragment fragment = getFragmentManager().findFragmentByTag("ACCOUNT_FRAGMENT");
					
				if (fragment!=null && fragment instanceof AccountFragment)
				{
					AccountFragment accountFragment = (AccountFragment)fragment;
					accountFragment.update();						
				}
			}
		else if (id == R.id.menu_delete)
			{
			// This only writes a verbose log line; the deletion itself is left to the fragment.
			Log.v(this.getClass().getName(), "deleting cash / bank account");
			
			Fragment fragment = getFragmentManager().findFragmentByTag("ACCOUNT_FRAGMENT");
			
			if (fragment!=null && fragment instanceof AccountFragment)
			{
				((AccountFragment)fragment).delete();						
			}
			
		}
		
		// Both actions fall through to the superclass, whose result is returned for every item.
		return super.onOptionsItemSelected(item);
   
	}
}
