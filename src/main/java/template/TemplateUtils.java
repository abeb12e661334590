package template;

import android.content.Context;

import java.io.File;

import app.proxy.AppUtils;
import app.proxy.FileUtils;
import app.serverlist.TemplateUpdateTask;
import app.util.Logger;
import co.mellevel.lib.openvpn.NativeUtils;

/** The OpenVPN connection templates that TemplateUpdateTask keeps, and which one was used last. */
public final class TemplateUtils {

    private static final String PROTOCOL = "ov";
    private static String usedTemplateId = "";

    private TemplateUtils() {
    }

    /** The stored template of that id, or "" when it was never downloaded. */
    public static String loadTemplate(Context context, String templateId) {
        String path = AppUtils.getFilePath(context, TemplateUpdateTask.getFileName(PROTOCOL, templateId));
        if (!new File(path).exists()) {
            return "";
        }
        try {
            String template = FileUtils.readEncrypted(path, "UTF-8", NativeUtils.getLocalCipherKey(context));
            usedTemplateId = templateId;
            return template;
        } catch (Exception e) {
            Logger.warn("TemplateUtils", "template %s unreadable: %s", templateId, e.getMessage());
            return "";
        }
    }

    public static String getUsedTemplateId(Context context) {
        return usedTemplateId;
    }
}
