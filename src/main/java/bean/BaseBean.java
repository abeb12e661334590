package bean;

import java.io.Serializable;

import app.util.JsonUtil;

/**
 * A settings bean read from JSON with gson: it can be passed in an Intent and prints as its JSON.
 */
public class BaseBean implements Serializable {

    @Override
    public String toString() {
        return JsonUtil.toJson(this);
    }
}
