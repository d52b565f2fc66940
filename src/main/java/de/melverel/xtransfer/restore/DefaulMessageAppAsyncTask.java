/*
 * Before any background work, compares the stored "defaultsms" preference with this app's package.
 * On an isKikat device where the two differ, it opens SetDefaultMessageAppActivity to hand the
 * default messaging role to the stored package, then cancels itself.
 */
package de.melverel.xtransfer.restore;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import de.melverel.xtransfer.support.SetDefaultMessageAppActivity;
import de.melverel.xtransfer.utils.OSUtils;
import de.melverel.xtransfer.utils.PreferenceUtils;

import wtg.Context;

public class DefaulMessageAppAsyncTask extends AsyncTask<Void, Integer, Void>
{
	DefaulMessageAppAsyncTask defaulMessageAppAsyncTask;
	@Override
	protected void onPreExecute()
	{
		defaulMessageAppAsyncTask = this;

		String defaultSmsPackage = PreferenceUtils.getPrefs(Context.get().getApplicationContext(), "defaultsms");

		if ((OSUtils.isKikat()) && (!defaultSmsPackage.equals(Context.get().getPackageName())))
		{
			Intent setDefaultMessagingApp = new Intent(Context.get(), SetDefaultMessageAppActivity.class);
			setDefaultMessagingApp.putExtra("defaultSmsApplication", defaultSmsPackage);
			((Activity) Context.get()).startActivityForResult(setDefaultMessagingApp, 998);
			// Cancelling from onPreExecute means onPostExecute is skipped; doInBackground returns
			// null either way.
			defaulMessageAppAsyncTask.cancel(true);
		}
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		return null;
	}

}
