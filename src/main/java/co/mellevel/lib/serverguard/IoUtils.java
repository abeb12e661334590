/*
 * Static byte helpers used with the "DNSG-SU" log tag: they read an asset or a file completely
 * into memory and write a byte range to a file. Each public reader or writer opens its stream,
 * hands the work to readStream or a single write, logs any IOException and closes the stream in
 * finally through closeQuietly. Failures come back as null or false instead of exceptions, so
 * callers must check the result.
 */
package co.mellevel.lib.serverguard;

import app.util.Logger;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class IoUtils {

  public static byte[] readAssetBytes(Context context, String name) {
    // Stays null when opening or reading fails, and that null is what the caller gets back.
    byte[] raw = null;
    InputStream in = null;

    try {
      in = context.getAssets().open(name);
      raw = readStream(in);
    } catch (IOException ex) {
      Logger.error("DNSG-SU", ex, "readAssets failed.");
    } finally {
      closeQuietly(in);
    }

    return raw;
  }

  public static byte[] readFileBytes(File file) {
    byte[] raw = null;
    FileInputStream in = null;

    try {
      in = new FileInputStream(file);
      raw = readStream(in);
    } catch (IOException ex) {
      Logger.error("DNSG-SU", ex, "readFile failed.");
    } finally {
      closeQuietly(in);
    }

    return raw;
  }

  private static byte[] readStream(InputStream in) throws IOException {
    ByteArrayOutputStream builder = new ByteArrayOutputStream();

    // Reads in 2 KB chunks until read returns -1; a 5000-byte stream takes reads of 2048, 2048 and
    // 904 bytes.
    byte[] buffer = new byte[2 * 1024];
    int read;
    while ((read = in.read(buffer, 0, buffer.length)) != -1) {
      builder.write(buffer, 0, read);
    }

    return builder.toByteArray();
  }

  public static void closeQuietly(Closeable closeable) {
    try {
      // A null argument is accepted, and any error from close is swallowed.
      if (closeable != null)
        closeable.close();
    } catch (IOException ex) {
      // ignore
    }
  }

  /**
   * Replaces any existing file contents, and returns true only after both the write and the flush
   * succeed. An offset or len outside data throws an unchecked exception that is not caught here.
   */
  public static boolean writeFile(File file, byte[] data, int offset, int len) {
    boolean writeSuccess = false;
    FileOutputStream out = null;

    try {
      out = new FileOutputStream(file);
      out.write(data, offset, len);
      out.flush();
      writeSuccess = true;
    } catch (IOException ex) {
      Logger.error("DNSG-SU", ex, "writeFile failed.");
    } finally {
      closeQuietly(out);
    }

    return writeSuccess;
  }
}
