/*
 * Hosts the account form for a new account. An AccountFragment built with 0 goes into the form
 * container under the tag ACCOUNT_FRAGMENT, and the confirm menu item finds it by that tag and
 * calls save().
 */
package com.rallalin.ireap.account;

import ui.AccountFragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import com.rallalin.ireap.R;

public class AccountAddActivity extends Activity
{
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_add);
	
		// Added only on a fresh start. After recreation the fragment manager restores the existing
		// fragment, and adding another would stack a duplicate.
		if (savedInstanceState == null)
		{				
			getFragmentManager().beginTransaction().add(R.id.layout_add_edit_fragment, new AccountFragment(0), "ACCOUNT_FRAGMENT").commit();
		}
		
		getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_confirm, menu);
		
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			case R.id.menu_confirm:				
				Fragment fragment = getFragmentManager().findFragmentByTag("ACCOUNT_FRAGMENT");
					
				// The type check turns the action into a no-op if some other fragment holds the
				// tag.
				if (fragment!=null && fragment instanceof AccountFragment)
				{					
					((AccountFragment)fragment).save();
				}
				
				break;						
		}
		
		return super.onOptionsItemSelected(item);
	}
}
