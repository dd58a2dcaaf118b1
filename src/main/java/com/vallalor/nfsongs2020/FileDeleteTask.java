/*
 * Deletes paths on a background thread and reports to the listener on the main thread whether
 * every delete succeeded.
 */
package com.vallalor.nfsongs2020;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and answers on the main thread whether all of
 * them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteResultListener {
    void onDeleteResult(boolean deleted);
  }

  private final DeleteResultListener listener;

  public FileDeleteTask(DeleteResultListener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      // The non-short-circuit &= still tries every path after a failure; with no paths the result
      // stays true.
      deleted &= new File(path).delete();
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    listener.onDeleteResult(deleted);
  }
}
