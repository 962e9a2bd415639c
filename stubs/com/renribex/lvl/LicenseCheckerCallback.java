// Stand-in for the licensing library's LicenseCheckerCallback: only what this app calls.
package com.renribex.lvl;

/**
 * Gets the result of {@link LicenseChecker#checkAccess}.
 */
public interface LicenseCheckerCallback {
    void dontAllow(int reason);
}
