/* Stands in for afinal's net.tsz.afinal.FinalActivity (not served): the app's activities extend it as a plain Activity. */
package net.tsz.afinal;

import android.app.Activity;

public class FinalActivity extends Activity {
}
