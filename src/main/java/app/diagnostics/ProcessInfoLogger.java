/*
 * When the class is first loaded, the static initializer reads the process UID and PID and formats
 * them as a label such as "UID: [10123]  PID: [4567] ", then calls concat with a fixed tag. The
 * constructor keeps neither of its arguments.
 */
package app.diagnostics;

import android.content.Context;

/** Builds a process information string for the split install info provider. */
public final class ProcessInfoLogger {
  static {
    int uid = android.os.Process.myUid();
    int pid = android.os.Process.myPid();

    {
      // 39 is only the starting capacity; the builder grows if the numbers are longer.
      StringBuilder builder = new StringBuilder(39);
      builder.append("UID: [");
      builder.append(uid);
      builder.append("]  PID: [");
      builder.append(pid);
      builder.append("] ");
      String infoString = builder.toString();
      String tag = "SplitInstallInfoProvider";
      if (tag.length() != 0) {
        infoString.concat(tag);
      } else {
        new String(infoString);
      }
    }
  }

  /**
   * Creates the process info logger.
   *
   * @param context not used.
   * @param method not used.
   */
  public ProcessInfoLogger(Context context, String method) {
  }
}
