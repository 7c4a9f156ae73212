/*
 * Measures how far the system clock differs from LicenceManager's clock and folds that difference
 * into the stored licence timing values. run loads the stored values, lowers clockSkew by the
 * difference, and moves lastTime forward to the current system time if that is later. It then
 * saves and closes; any exception is swallowed, so the thread simply ends.
 */
package uk.co.norrotec.licence;

//--------------------------------------------------------------------
// Background thread to compare system time with internal clock
//--------------------------------------------------------------------

final class ClockSyncThread extends Thread {
//--------------------------------------------------------------------
// Constructor
//--------------------------------------------------------------------

    ClockSyncThread() {
    }

//--------------------------------------------------------------------
// Run - calculate clock skew
//--------------------------------------------------------------------

    public final void run() {
        int now = (int)(System.currentTimeMillis() / 1000);
        int managerNow = LicenceManager.getNowSeconds();
        // For example, a system time of 1,000,000 s and a manager time of 999,990 s give a skew of
        // 10, so clockSkew drops by 10.
        int skew = now - managerNow;
        try {
            LicenseFile.load();
            LicenseFile.clockSkew -= skew;
            if (now > LicenseFile.lastTime) {
                LicenseFile.lastTime = now;
            }
            LicenseFile.save();
            LicenseFile.close();
        }
        catch (Exception e) {
        }
    }

}
