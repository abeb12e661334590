package app.proxy;

import java.util.regex.Pattern;

/** Checks on IP address literals. */
public final class IpUtils {

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");

    private IpUtils() {
    }

    /** Whether the text is a dotted IPv4 address, e.g. "1.2.3.4". */
    public static boolean isIpv4(String address) {
        return address != null && IPV4.matcher(address).matches();
    }
}
