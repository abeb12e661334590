package free.vpn.unblock.proxy.freenetvpn.activity.oauth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import app.dialog.MenuDialog;
import app.proxy.UserState;
import free.vpn.unblock.proxy.freenetvpn.R;
import server.AccountService;
import ui.server.ConfirmDialog;

/** A phone's screen, tall enough for the device list under the account rows. */
@Config(qualifiers = "w411dp-h891dp")
public class MyAccountTest extends AccountScreens {

    @Test
    public void showsTheAccountsVipAndDevicesRemovesADeviceAndSignsOut() throws Exception {
        // Thirty days ahead: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, more than an int holds, so
        // the L on 30 makes the product long.
        long expireAt = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        AccountService.Account server = backend.accounts.addAccount("dee@example.com", "password1");
        server.productPeriod = "1month";
        server.expireAt = expireAt;
        // The server knows one other device, id 4242, before sign-in. Signing in adds this phone,
        // which gives the 2 of 3 expected in the limit tip.
        server.devices.add(new AccountService.Device(4242, 150));
        signIn(signInScreen(), "dee@example.com", "password1");

        // The menu of a VIP user names the account and opens it.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MenuDialog menu = new MenuDialog(home);
        menu.show();
        assertEquals("dee@example.com", text(menu.findViewById(R.id.title_account)));
        menu.findViewById(R.id.my_account).performClick();
        MyAccountActivity account = next(MyAccountActivity.class);
        idleUntil(() -> account.findViewById(R.id.account_status_val).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.monthly), text(account.findViewById(R.id.account_status_val)));
        // The expected text is the expiry day in the JVM's default time zone, as year-month-day
        // with two-digit month and day.
        LocalDate expiry = Instant.ofEpochMilli(expireAt).atZone(ZoneId.systemDefault()).toLocalDate();
        assertEquals(String.format("%d-%02d-%02d", expiry.getYear(), expiry.getMonthValue(), expiry.getDayOfMonth()),
                text(account.findViewById(R.id.account_expire_val)));

        ExpandableListView devices = account.findViewById(R.id.device_list);
        // Runs the layout work posted to the main looper so the group row exists as child 0 before
        // it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(app.getString(R.string.text_device_limit_tip, 2, 3),
                text(devices.getChildAt(0).findViewById(R.id.txt_device_count)));
        // Clicking group 0 expands it. The list then holds the group row plus two device rows,
        // hence three children: the other device first, this phone last.
        devices.performItemClick(devices.getChildAt(0), 0, devices.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, devices.getChildCount());
        View other = devices.getChildAt(1);
        assertEquals("Android (ID:4242)", text(other.findViewById(R.id.txt_device_name)));
        assertEquals("Android (ID:" + UserState.currentUser.userId + ")", text(devices.getChildAt(2).findViewById(R.id.txt_device_name)));

        // Removal goes through a confirm dialog. The test then waits for the server's list to drop
        // to one device, and only then for the screen to drop a row.
        other.findViewById(R.id.txt_device_state).performClick();
        shown(ConfirmDialog.class).findViewById(R.id.dialog_positive).performClick();
        idleUntil(() -> server.devices.size() == 1);
        idleUntil(() -> devices.getChildCount() == 2);

        // Signing out from the manage row, once confirmed, also leaves the server with zero
        // devices and shows the sign-in link again.
        tap(account, R.id.device_manage_layout);
        shown(ConfirmDialog.class).findViewById(R.id.dialog_positive).performClick();
        idleUntil(() -> account.findViewById(R.id.sign_in_text).getVisibility() == View.VISIBLE);
        assertEquals(0, server.devices.size());
    }
}
