/* Stand-in for the Google Mobile Ads SDK (not served here): the ad screen class the app tests activities against. */
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
