package co.mellevel.lib.account.oauth.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One device bound to an account, as the oauth server lists it.
 */
public class Device implements Serializable {

    public int appType;
    public int userId;
    public boolean isRootDevice;
    public String deviceName;
    public String deviceModel;

    /**
     * The server's form of this device, as AccountStore reads it back from the stored list.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("app_type", appType);
            json.put("user_id", userId);
            json.put("is_root", isRootDevice);
            json.put("device_name", deviceName == null ? "" : deviceName);
            json.put("device_model", deviceModel == null ? "" : deviceModel);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }
}
