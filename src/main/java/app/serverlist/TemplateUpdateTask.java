/*
 * Fetches the connection template for a protocol and template id from the server and stores it
 * encrypted in the app's files, under the name getFileName gives. run needs a current user with a
 * non-zero userId, sends user_id, protocol and template_id as a JSON body, and writes only a
 * non-empty answer; any exception is logged as a warning.
 */
package app.serverlist;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import app.api.ServerListApi;
import app.proxy.AppUtils;
import app.proxy.FileUtils;
import app.proxy.UserState;
import app.util.Logger;
import co.mellevel.lib.openvpn.NativeUtils;

/**
 * Downloads the connection template that the server list names for a protocol and keeps it,
 * encrypted with the local key, in the file {@link #getFileName}.
 */
public class TemplateUpdateTask implements Runnable {
    private final Context context;
    private final String protocol;
    private final String templateId;

    public TemplateUpdateTask(Context context, String protocol, String templateId) {
        this.context = context.getApplicationContext();
        this.protocol = protocol;
        this.templateId = templateId;
    }

    /**
     * Writer and readers must build the name the same way, e.g. protocol "ov" with template "7"
     * gives "ov_template_7".
     */
    public static String getFileName(String protocol, String templateId) {
        return protocol + "_template_" + templateId;
    }

    @Override
    public void run() {
        // No user, or userId 0, means nothing is requested or written.
        if (UserState.currentUser == null || UserState.currentUser.userId == 0) {
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("user_id", UserState.currentUser.userId);
            body.put("protocol", protocol);
            body.put("template_id", templateId);
            String template = ServerListApi.requestTemplate(context, body.toString());
            // A null or empty answer leaves any stored file as it was.
            if (TextUtils.isEmpty(template)) {
                Logger.warn("TemplateUpdateTask", "no template " + templateId);
                return;
            }
            // Reading the file back needs the same local cipher key and UTF-8.
            FileUtils.writeEncrypted(AppUtils.getFilePath(context, getFileName(protocol, templateId)),
                    template, "UTF-8", NativeUtils.getLocalCipherKey(context));
        } catch (Exception e) {
            Logger.warn("TemplateUpdateTask", "template update failed: " + e);
        }
    }
}
