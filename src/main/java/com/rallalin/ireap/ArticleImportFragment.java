/*
 * Imports a list of Article objects off the UI thread, saving each through the shared database and
 * counting inserts, updates and failures. startTask launches an ArticleImportTask only while the
 * fragment is ready and marks it busy, and the task's finish or cancel callback sets it ready
 * again. Results reach the host activity through ImportListener, which is set in onAttach and
 * cleared in onDetach, so callbacks arriving while no activity is attached are dropped.
 */
package com.rallalin.ireap;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.ProgressMessage;

import java.util.ArrayList;
import java.util.List;

public class ArticleImportFragment extends Fragment {

	private iReapApplication app;
		
	private AppDatabase database;
	
	private ArticleImportTask task;
	
	public final int STATE_BUSY = 0;
	public final int STATE_READY = 1;
	private int state = STATE_READY;
	
	private ImportListener listener;
	
	public void cancelTask(){
		if(task != null){
			task.cancel(true);
		}
	}
	
	/**
	 * Returns false and starts nothing while an import is running, so a second list is rejected
	 * rather than queued.
	 */
	public boolean startTask(List data){
		if (state == STATE_READY) {
			task = new ArticleImportTask();
			task.execute(data);
			state = STATE_BUSY;
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ImportListener, otherwise this cast throws
		// ClassCastException.
		listener = (ImportListener) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained fragment, and so its running task, survives activity recreation; the new
		// activity becomes the listener again in onAttach.
		setRetainInstance(true);		
		database =  AppDatabase.getInstance(getActivity());
		app = (iReapApplication)getActivity().getApplication();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}	
	
	public interface ImportListener{
		public void onImportStarted();
		public void onProgress(ProgressMessage progress);
		public void onFinished(boolean result, int inserted, int updated, int failed, List messages);
		public void onImportCancelled();	
	}
	
	private class ArticleImportTask extends AsyncTask<List ,ProgressMessage, Boolean>{		
		private List errors = new ArrayList();
		
		protected Boolean importArticles(@SuppressWarnings("rawtypes") List ... params) {
			boolean error = false;
			List data = params[0];
			int total = data.size();
			
			for(Object o : data){
				Article article = (Article)o;
				// Counted before the save, so it is this article's 1-based position: if the third
				// article fails, its error message ends with 3.
				processedCount++;				
				try {
					// The id is read before saveArticle runs, so the insert-or-update count
					// reflects the article as it was passed in.
					int id = article.getId();
					database.articleDao.saveArticle(article);
					// an id of 0 means the article did not exist yet
					if(id == 0){
						insertedCount = insertedCount + 1;
					}else{
						updatedCount = updatedCount + 1;
					}

				}catch(Throwable ex) {
					StringBuffer message = new StringBuffer();
					message.append(app.getString(R.string.import_error1, article.getDescription()) + "\n");
					message.append(app.getString(R.string.import_error2) + processedCount);
					errors.add(message.toString());
					failedCount = failedCount + 1;
					error = true;
				}
				
				ProgressMessage progress = new ProgressMessage();
				progress.setMax(total);
				progress.setProgress(processedCount);
				progress.setMessage(article.getDescription());
				
				publishProgress(progress);
				
				if(isCancelled()) {
					break;
				}
			}
			
			// One failed article makes the whole result false, even though the others were saved.
			if(error){
				return false;
			}else{
				return true;
			}
		}
				
		protected void notifyFinished(Boolean result) {
			if(listener != null){
				listener.onFinished(result, insertedCount, updatedCount, failedCount, errors);
			}
			state = STATE_READY;
		}
		
		protected void reportProgress(ProgressMessage ... progress){
			if(listener != null){
				listener.onProgress(progress[0]);
			}
		}
							
		int processedCount = 0;
		int insertedCount = 0;
		int updatedCount = 0;
		int failedCount = 0;

		@Override
		protected Boolean doInBackground(List... params) {
			return importArticles(params);
		}

		@Override
		protected void onCancelled() {
			if(listener != null){			
				listener.onImportCancelled();
			}
			state = STATE_READY;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			notifyFinished(result);
		}

		@Override
		protected void onPreExecute() {
			if(listener != null){
				listener.onImportStarted();
			}
		}

		@Override
		protected void onProgressUpdate(ProgressMessage... values) {
			reportProgress(values);
		}		
	}
}
