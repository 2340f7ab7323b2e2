/*
 * Stand-in for SystemUI's KeyguardViewMediator, which android-all does not hold: its two lock
 * methods only count that they ran, so a caller can see whether a hook let the original run.
 */
package com.android.systemui.keyguard;

import android.os.Bundle;

public class KeyguardViewMediator {
    public int locksRun;

    private void doKeyguardLocked(Bundle options) { locksRun++; }

    private void showLocked(Bundle options) { locksRun++; }
}
