/*
 * Seeds the database with three default accounts, each with a zero balance, when the account DAO
 * reports no accounts yet. The existence check and the inserts run under one lock held on the TAG
 * string.
 */
package com.rallalin.ireap.account;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.rallalin.ireap.R;
import com.rallalin.ireap.model.Account;
import com.rallalin.ireap.AppDatabase;

public class InitAccountService extends IntentService
{
	private final static String TAG = "InitAccount";
	
	public InitAccountService() 
	{
		super(TAG);
	}

	protected void onHandleIntent(Intent intent) 
	{		
		// The lock is the static TAG constant, so calls within this process run the check and the
		// inserts one at a time.
		synchronized (TAG)
		{
			try
			{	
				AppDatabase store = AppDatabase.getInstance(this);
				
				// create the default accounts only once
				if (!store.accountDao.hasAccounts())
				{
					Account cashAccount = new Account();
				
					// assign cash default
					cashAccount.setCashDef(1);
					// The first account is the cash default but not the card default.
					cashAccount.setCardDef(0);
					cashAccount.setName(getString(R.string.account_default_cash_account));
					cashAccount.setBalance(0);	
					
					store.accountDao.insert(cashAccount);
	
					Account paypalAccount = new Account();
					
					paypalAccount.setCashDef(0);
					// The second account is the card default; the third one below is neither.
					paypalAccount.setCardDef(1);
					paypalAccount.setName(getString(R.string.account_default_paypal_account));
					paypalAccount.setBalance(0);
					paypalAccount.setNo("A0001-XYZ");
					
					store.accountDao.insert(paypalAccount);
					
					Account stanbicBank = new Account();
						
					stanbicBank.setCashDef(0);
					stanbicBank.setCardDef(0);
					stanbicBank.setName(getString(R.string.account_default_bank_account));
					stanbicBank.setBalance(0);
					stanbicBank.setNo("B0001-DEF");
					
					store.accountDao.insert(stanbicBank);
				}
			}
	    	catch (Exception ex)
	    	{
	    		// Any failure is logged with a fixed message only and is not rethrown, so the
	    		// service finishes normally.
	    		Log.e(this.getClass().getName(), "failed initializing account");	    	
	    	}
		}
	}
}
