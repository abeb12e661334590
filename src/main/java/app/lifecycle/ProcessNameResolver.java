/*
 * Finds the name of the current process and caches it per instance. It tries the platform API on
 * Android P and later, then /proc/self/cmdline, then the ActivityManager process list matched by
 * pid, and falls back to "unknown".
 */
package app.lifecycle;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.FileInputStream;
import java.util.List;

public class ProcessNameResolver {

    private final Application application;
    private String cachedProcessName;

    public ProcessNameResolver(Application application) {
        this.application = application;
    }

    public String getProcessName() {
        // The fallback is "unknown" rather than null, so the lookup chain runs on the first call
        // and later calls reuse the stored value.
        if (cachedProcessName == null) {
            cachedProcessName = resolveProcessName();
        }
        return cachedProcessName;
    }

    private String resolveProcessName() {
        String name = getProcessNameFromApi();
        if (name == null) {
            name = readProcessNameFromCmdline();
        }
        if (name == null) {
            name = findProcessByPid(application);
        }
        return name == null ? "unknown" : name;
    }

    private String getProcessNameFromApi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return null;
    }

    private String readProcessNameFromCmdline() {
        // Only the first 128 bytes are read, so a longer name is cut off there; a read of 0 or -1
        // bytes yields null.
        byte[] buffer = new byte[128];
        try (FileInputStream fis = new FileInputStream("/proc/self/cmdline")) {
            int len = fis.read(buffer);
            if (len > 0) {
                // The process name ends at the first NUL (or other non-positive) byte
                int processEnd = 0;
                while (processEnd < len) {
                    // Bytes from -127 to 0 stop the scan; a leading NUL gives an empty string,
                    // which is returned and cached as the name.
                    if (buffer[processEnd] > -128 && buffer[processEnd] <= 0) {
                        break;
                    }
                    processEnd++;
                }
                return new String(buffer, 0, processEnd);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private String findProcessByPid(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            int pid = android.os.Process.myPid();
            // Any Throwable here is swallowed and the method returns null.
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
