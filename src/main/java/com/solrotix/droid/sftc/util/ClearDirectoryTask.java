package com.solrotix.droid.sftc.util;

import android.os.AsyncTask;

import java.io.File;

/** 
 * AsyncTask that deletes the contents of a directory in a background
 * thread and passes the number of bytes freed back to the delegate.
 */
public class ClearDirectoryTask extends AsyncTask<ClearDirectoryTask.Delegate, Void, Long> {
	public interface Delegate {
		public abstract void clearDirectoryComplete( ClearDirectoryTask task, long clearSize );
	}

	protected Delegate mDelegate;
	protected File mFile;
	
	public ClearDirectoryTask( File file ) {
		mFile = file;
	}
	
	@Override
	protected Long doInBackground(ClearDirectoryTask.Delegate... delegates) {
		// Only the first delegate is kept. onPostExecute calls it on the UI thread with the byte
		// count.
		mDelegate = delegates[0];
		
		return deleteFiles( mFile );
	}

	/**
	 * The directory passed in is kept. Only its contents are removed.
	 */
	private long deleteFiles( File dir ) {
		long totalFreed = 0;
		
		for( File f : dir.listFiles() ) {
			if( f.isDirectory() ) {
				// Children are emptied first, because File.delete fails on a non-empty directory.
				totalFreed += deleteFiles(f);
			}
			try {
				// The size is read before deleting, since length() reports 0 once the file is
				// gone.
				long size = f.length();				
				if( f.delete() ) { /* if successful delete, add to the size counter */
					totalFreed += size;				
				}
			}
			catch( Exception e ) { /* ignore ... keep going */ }
		}
		
		return totalFreed;
	}
	
	@Override
	protected void onPostExecute( Long clearSize ) {
		mDelegate.clearDirectoryComplete(this, clearSize);
		
		super.onPostExecute(clearSize);
	}
}
