package co.mellevel.lib.stat.model;

import java.io.Serializable;

/**
 * Base of the data models that are read from the server's JSON and kept with the user.
 */
public class BaseModel implements Serializable {
}
