/*
 * Registers one file helper with Android's backup framework so the app file sub.dat is backed up
 * and restored under the key subscribe.
 */
package com.priremex;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.util.Log;

public class WrapMyBakcup extends BackupAgentHelper {
  
  private String TAG = "Backup";
  
  @Override
  public void onCreate() {
    Log.v(TAG, "Perform backup");
    FileBackupHelper hepler = new FileBackupHelper(this, "sub.dat");
    addHelper("subscribe", hepler);
  }

}
