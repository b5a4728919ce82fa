/*
 * Lists the stored accounts and sends the user on to add, edit or delete them. onResume reloads
 * every account from the database and rebuilds the adapter. Both item listeners index into that
 * same cached list. A tap stores the chosen account on the application object before opening the
 * edit screen, and a long press asks for confirmation before deleting. The new button and the add
 * menu item both open the add screen.
 */
package com.rallalin.ireap.account;

import ui.AccountListAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.rallalin.ireap.MessageUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Account;
import com.rallalin.ireap.AppDatabase;

import java.util.List;

public class AccountActivity extends Activity implements View.OnClickListener 
{
	private AppDatabase store;
	private iReapApplication app;
	/**
	 * Null until the first onResume. It is replaced on each reload and read by position from the
	 * click handlers.
	 */
	private List accounts;
	private ListView listView;
	
	public void onClick(View v) 
	{
		if (v.getId() == R.id.global_button_new)
		{
			Intent intent = new Intent(this, AccountAddActivity.class);
			startActivity(intent);
		}
	}

	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		
		app = (iReapApplication)this.getApplication();
		
		store = AppDatabase.getInstance(this);
		
		LinearLayout layoutEmpty = (LinearLayout)findViewById(R.id.layout_emptylist);
		
		listView = (ListView)this.findViewById(R.id.account_items);
		// The empty layout is shown whenever the list has no adapter, which onResume arranges for
		// an empty result.
		listView.setEmptyView(layoutEmpty);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				if (accounts!=null)
				{				
					// The bounds check guards against a position that no longer exists in the
					// cached list.
					if (position < accounts.size())
					{
						Account account = (Account)accounts.get(position);
						
						// The chosen account is handed over through the application object; the
						// intent carries no extras.
						app.setSelectedAccount(account);
	
						Intent intent = new Intent(AccountActivity.this, AccountEditActivity.class);
						startActivity(intent);
					}
				}
			}
		});
		
		listView.setLongClickable(true);
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
			{
				if (accounts!=null)
				{				
					if (position < accounts.size())
					{
						// Declared final so the dialog's button listener can read it after this
						// method returns.
						final Account account = (Account)accounts.get(position);
						
						account.getName();
						
						AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);
						builder.setTitle(account.getName());
						builder.setMessage(R.string.article_msg_confirm_delete);
						
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								// default accounts cannot be deleted
								if (!store.accountDao.isDefault(account))
								{
									store.accountDao.delete(account);
									
									MessageUtils.showMessage(getString(R.string.account_lbl_deleted, 
																			account.getName()), AccountActivity.this);									
									
									// Calling onResume directly re-reads the accounts and replaces
									// the adapter, so the deleted row disappears.
									onResume();
								}
								else
								{
									MessageUtils.showMessage(AccountActivity.this.getResources().getString(R.string.account_lbl_default_cannot_delete), AccountActivity.this);
								}
							}
						});

						// Cancel only closes the dialog and leaves the account as it is.
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								
							}
						});

						AlertDialog confirmDialog = builder.create();
						confirmDialog.show();								
					}
				}
				
				// Returns true even when no dialog was shown, so every long press counts as
				// handled.
				return true;
			}
		});
		
		ImageButton buttonNew = (ImageButton)this.findViewById(R.id.global_button_new);
		buttonNew.setOnClickListener(this);				
	}
	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_add, menu);
		
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			case R.id.menu_add:
				Intent intent = new Intent(this, AccountAddActivity.class);
				startActivity(intent);
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	protected void onResume()
	{
		super.onResume();				
		
		accounts = store.accountDao.getAll();
		
		// A null or empty result clears the adapter, so the empty layout appears instead of the
		// list.
		if (accounts!=null && !accounts.isEmpty())
		{
			AccountListAdapter adapter = new AccountListAdapter(AccountActivity.this, app, accounts);
			listView.setAdapter(adapter);
		}
		else
		{
			listView.setAdapter(null);
		}
	}
}
