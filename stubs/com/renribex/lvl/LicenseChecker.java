// Stand-in for the licensing library's LicenseChecker and its licence server, which can't be had:
// this server always refuses.
package com.renribex.lvl;

import android.content.Context;

/**
 * Asks the licence server stand-in, hands its answer to the policy and refuses access.
 */
public class LicenseChecker {
    private final Policy policy;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        policy.processServerResponse(Policy.NOT_LICENSED);
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public void onDestroy() {
        // Nothing is held between checks.
    }
}
