/*
 * Activity launched by GameCaffSDK.bugReport; all behavior comes from XDWayLoginActivity.
 */
package com.bradanix;

import com.bradanix.xdsdk.fragment.XDWayLoginActivity;

public class MainActivity extends XDWayLoginActivity {
}
