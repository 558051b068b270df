/*
 * Places named folders under the directory from Context.getCacheDir; the folder itself is not
 * created here.
 */
package com.app.sdk.core.util;

import android.content.Context;

import java.io.File;

public final class DiskUtils {

  /**
   * The folder of that name in the app's cache folder.
   */
  public static File getDiskCacheDir(Context context, String uniqueName) {
    return new File(context.getCacheDir(), uniqueName);
  }
}
