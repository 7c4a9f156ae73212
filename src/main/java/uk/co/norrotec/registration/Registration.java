/*
 * Decides whether a product version is unregistered, evaluating, fully registered or rejected by
 * reading two files under the user's home area: a tab-separated text record, and a binary file of
 * two scrambled counters followed by encoded key bytes. loadRegistration cross-checks the two
 * reads, marks any disagreement as status 1 and, when asked, deducts elapsed wall-clock seconds
 * from the evaluation allowance. The save methods write both files back and set each file's
 * modification time so that a value derived from it modulo 67 matches the key's modTime, which the
 * read methods then check. check and showDialog run on the event dispatch thread and pick a Gui
 * page from the status, while startChecker repeats the same load every 15 seconds. That checker
 * ends the process on status 1, 3, 5 or 6, or when the lock file taken by tryLock has changed.
 */
package uk.co.norrotec.registration;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;

import uk.co.norrotec.io.SerialConnection;

/**
 * Functions related to registration of software. The obscuring of the stored data is very weak.
 */

public class Registration {

    /**
     * Shared formatter used by formatTime.
     */
    private static DateFormat df = DateFormat.getDateTimeInstance();
    /**
     * Non-null once startChecker has run, which stops a second call from starting another timer.
     */
    private static Timer checkTimer = null;
    /**
     * Set by checkProductArgs from the version string and read by check and showDialog after it
     * returns; being static, the most recent call's value is the one used.
     */
    private static int majorVersion;
    private static int minorVersion;
    /**
     * Non-null while tryLock holds the lock file's channel lock; startChecker watches the lock
     * file only while this is set, and unlock clears it.
     */
    private static FileLock regFileLock = null;
    /**
     * Modification time of the lock file right after tryLock wrote it; the checker exits with code
     * 10 if the file's time later differs from this.
     */
    private static long lockFileLastModified = 0;

    /**
     * Both calls in this class pass true: check for status 4, and showDialog for a full
     * registration at licence level 0. The Gui also receives the callback.
     */
    public interface Callback {
        public void registered(boolean full);
    }

    /** Start the timer that periodically rechecks the registration and the lock file. */
    public static synchronized void startChecker(final int product, final int majorVersion) {
        // Only the first call starts a timer, and it is a daemon timer, so it never keeps the JVM
        // alive; it first runs 15 seconds after the call and then every 15 seconds.
        if (checkTimer != null)
            return;
        checkTimer = new Timer(true);
        checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Passing true lets each tick deduct evaluation time, and case 2 below writes the
                // new counters back so the deduction persists.
                Details details = loadRegistration(product, majorVersion, true);
                if (regFileLock != null) {
                    File file = getLockFile(product, majorVersion);
                    // A deleted lock file, or one whose modification time differs from the value
                    // recorded in tryLock, ends the process.
                    if (!file.exists() || file.lastModified() != lockFileLastModified)
                        System.exit(10);
                }
                switch (details.status) {
                case 1:
                case 3:
                case 5:
                case 6:
                    System.exit(11);
                    break;
                case 2:
                    // Only an evaluation (status 2) is written back; statuses 0 and 4 leave the
                    // files untouched.
                    writeFunnyFile(details);
                    break;
                default:
                    break;
                }
            }
        }, 15000, 15000);
    }

    // ************************************
    // File formats
    // =============
    // We use two formats - simple text for the main registration record, and a binary format for
    // the secondary file.
    //
    // Registration file:
    /* <key> \t <user> \t <company> \t <newUser> \t <newCompany> */
    // The key is empty if unregistered.
    //
    // Funny file:
    // <time last> <time left> <registration key>
    // where the two times are obscured four byte integers, followed by the encoded key bytes.
    // The two files are read and written together to get good consistency between them.
    // Synchronised to avoid threads getting in the way.
    //
    // ************************************

    static String formatTime(long time) {
        // Takes seconds since the epoch, the unit of timeLast, and multiplies by 1000 because Date
        // expects milliseconds.
        return df.format(new Date(time * 1000));
    }

    /** Very weak obscuring of data. */
    private static int getObscureInt(byte[] buf, int offset) {
        // Reverses putObscureInt: each byte is XORed with the same mask used when writing and
        // shifted back into the position it was taken from, so a round trip returns the original
        // int.
        return ((((buf[offset + 3]) ^ 0x4a) & 0xff))
                | ((((buf[offset + 1]) ^ 0xb2) & 0xff) << 8) | ((((buf[offset + 0]) ^ 0x31) & 0xff) << 16)
                | ((((buf[offset + 2]) ^ 0x78) & 0xff) << 24);
    }

    /** Very weak obscuring of data. */

    private static void putObscureInt(byte[] buf, int offset, int val) {
        // The byte order is shuffled as well as masked: the low byte goes to offset + 3 and the
        // high byte to offset + 2.
        buf[offset + 3] = (byte) (val ^ 0x4a);
        buf[offset + 1] = (byte) ((val >> 8) ^ 0xb2);
        buf[offset + 0] = (byte) ((val >> 16) ^ 0x31);
        buf[offset + 2] = (byte) ((val >> 24) ^ 0x78);
    }

    /**
     * Only static methods are used; no instances are made.
     */
    private Registration() {
    }

    /**
     * The plain home directory; readers fall back to it when a file is not in getRegDir, and
     * writers delete copies left there.
     */
    private static File getOldRegDir() {
        return new File(System.getProperty("user.home"));
    }

    /**
     * Tried in order under the home directory on Windows; the first one that exists is used.
     */
    private static String[] regDirNames = { "AppData\\Local", "Local Settings\\Application Data", "Application Data" };

    /**
     * Falls back to the home directory itself on other systems, or when none of the names exist,
     * so there it equals getOldRegDir. An unwritable directory ends the process with code 12 after
     * a dialog, and this check runs on every file access.
     */
    private static File getRegDir() {
        String osName = System.getProperty("os.name");
        File folder = new File(System.getProperty("user.home"));
        File regDir = folder;
        if (osName.indexOf("Windows") != -1) {
            for (String name : regDirNames) {
                File dir = new File(folder, name);
                if (dir.exists()) {
                    regDir = dir;
                    break;
                }
            }
        }
        if (!regDir.canWrite()) {
            JOptionPane.showMessageDialog(null,
                    "Cannot register or check registration.\nYou do not have permission to write to\nthe directory "
                            + regDir, "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(12);
        }
        return regDir;
    }

    /**
     * Product 1..49 and major version 1..9, as enforced by checkProductArgs, give each pair its
     * own number from 1 to 449.
     */
    private static String getRegFileName(int product, int majorVersion) {
        // Example: product 3, majorVersion 2 gives ".norrotec53.reg".
        return ".norrotec" + ((majorVersion - 1) * 50 + product) + ".reg";
    }

    private static File getLockFile(int product, int majorVersion) {
        // Uses the same per-product number as the registration file, with a different suffix.
        String fileName = ".norrotec" + ((majorVersion - 1) * 50 + product) + ".lck";
        return new File(getRegDir(), fileName);
    }

    private static String getFunnyFileName(int product, int majorVersion) {
        // Example: product 3 and major version 2 give 53 * 309 + 21973 = 38350, so the name is
        // Nfa38350.dat on Windows and .nfa38350 elsewhere.
        int productId = ((majorVersion - 1) * 50 + product) * 309 + 21973;
        if (System.getProperty("os.name").indexOf("Windows") != -1)
            return "Nfa" + productId + "." + "dat";
        else
            return ".nfa" + productId;
    }

    /**
     * Load registration details by reading in both registration files. The details are marked as
     * tampered if the two files disagree. If requested, the evaluation countdown is updated.
     */
    private static synchronized Details loadRegistration(final int product, final int majorVersion,
            final boolean updateTime) {
        // The text file is read first because its key version selects how the binary file's key
        // bytes are decoded; with no key, 'f' is passed.
        Details details = readRegFile(product, majorVersion);
        Details funnyDetails = readFunnyFile(product, majorVersion, details.key == null ? 'f' : details.key.keyVersion);
        // Status 1 results when either read gave status 1, when exactly one side is status 0, or
        // when the text file has a key that does not equal the binary file's key.
        if ((details.status == 1 || funnyDetails.status == 1)
                || (details.status == 0 && funnyDetails.status != 0)
                || (!(details.status == 0) && funnyDetails.status == 0)
                || (details.key != null && !details.key.equals(funnyDetails.key))) {
            details.buildExpiredKey(funnyDetails, 1);
        } else {
            if (details.status == 0) {
                // do nothing - it's a fresh evaluation
            } else if (details.status == 6 || details.status == 3 || details.status == 5) {
                // can't evolve, but need to overwrite whatever old keys etc might exist on disk
                details.buildExpiredKey(details, details.status);
            } else if (!updateTime || details.status != 2 || funnyDetails.timeLast == 0) {
                // can't subtract from time details
            } else {
                // do update funny file time details
                final int now = (int) (System.currentTimeMillis() / 1000);
                // Example: timeLast 1000, timeLeft 500 and now 1300 give timeLeft 200 and timeLast
                // 1300; at now 1600 timeLeft would be -100, so the key becomes status 6 and
                // timeLeft is clamped to 0. Only the in-memory details change; a caller must write
                // the binary file for this to persist.
                if (now >= funnyDetails.timeLast) {
                    funnyDetails.timeLeft -= (now - funnyDetails.timeLast);
                    funnyDetails.timeLast = now;
                    if (funnyDetails.timeLeft <= 0) {
                        details.buildExpiredKey(details, 6);
                        funnyDetails.timeLeft = 0;
                    }
                } else {
                    // A clock earlier than the stored last time deducts nothing and only moves the
                    // last time back to now.
                    funnyDetails.timeLast = now;
                }
            }
        }
        // The counters always come from the binary file, since the text file carries no times.
        details.timeLast = funnyDetails.timeLast;
        details.timeLeft = funnyDetails.timeLeft;
        // random is taken from the binary file only when the text file gave no key; otherwise the
        // value readRegFile set is kept.
        if (details.key == null)
            details.random = funnyDetails.random;
        return details;
    }

    private static String getExceptionMessage(Throwable e) {
        // Example: a message "read failed" whose cause says "denied" gives "read failed: denied";
        // a null message becomes the empty string.
        String msg = e.getMessage();
        if (msg == null)
            msg = "";
        Throwable t = e.getCause();
        if (t != null && t.getMessage() != null)
            msg += ": " + t.getMessage();
        return msg;
    }

    /**
     * Read the main registration file. <key> \t <user> \t <company> key is empty if unregistered.
     * Blank lines and lines starting with hash are skipped.
     */
    private static synchronized Details readRegFile(int product, int majorVersion) {
        // keysFound stays 0 if the file exists but holds no line with at least three tab-separated
        // fields.
        Details details = new Details(product, majorVersion);
        BufferedReader reader = null;
        int keysFound = 0;

        String regFileName = getRegFileName(product, majorVersion);
        File regFile = new File(getRegDir(), regFileName);
        if (!regFile.exists()) {
            // Look for registration in old home directory
            regFile = new File(getOldRegDir(), regFileName);
            // writeRequired is set whenever the file is missing from the current directory, even
            // if the old location lacks it too, so check's status 4 path saves it there.
            details.writeRequired = true;
        }
        // A file found in neither place returns the details as constructed, with no status set
        // here; loadRegistration compares that status against the binary file's.
        if (!regFile.exists())
            return details;

        try {
            // Example: a modification time of 10000 s gives modTime 17, modTime1 35 and modTime2
            // 66, the seconds modulo 67 now and an hour either side.
            long time = regFile.lastModified() / 1000;
            details.modTime = (int) (time % 67L);
            details.modTime1 = (int) ((time - 3600) % 67L);
            details.modTime2 = (int) ((time + 3600) % 67L);
            reader = new BufferedReader(new FileReader(regFile));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.equals("") || line.charAt(0) == '#')
                    continue;
                // The field count is one more than the tab count, so "k\tu\tc" yields three fields
                // and a trailing tab yields an empty last field.
                int fields = 1;
                for (int i = 0; i < line.length(); i++)
                    if (line.charAt(i) == '\t')
                        fields++;
                String[] a = new String[fields];
                int fieldStart = 0;
                int fieldNo = 0;
                for (int i = 0; i < line.length(); i++)
                    if (line.charAt(i) == '\t') {
                        a[fieldNo++] = line.substring(fieldStart, i);
                        fieldStart = i + 1;
                    }
                a[fieldNo] = line.substring(fieldStart);

                // Only the first line with three or more fields is used, since the break below
                // stops there; lines with fewer fields are skipped.
                if (a.length >= 3) {
                    keysFound++;
                    // An empty first field leaves key null, which gives status 0 below.
                    if (!a[0].equals("")) {
                        details.key = Key.create(a[0]);
                    }
                    details.user = a[1];
                    details.company = a[2];
                    // Without the fourth and fifth fields, the new user and company copy the
                    // current ones.
                    if (a.length >= 5) {
                        details.newUser = a[3];
                        details.newCompany = a[4];
                    } else {
                        details.newUser = details.user;
                        details.newCompany = details.company;
                    }
                    if (details.key == null) {
                        details.status = 0;
                    } else {
                        // Checks run in order and the first failure gives status 1: product, major
                        // version, hash of user followed by company, expiry, then modTime.
                        if (details.key.product != details.product) {
                            details.status = 1;
                        } else if (details.key.majorVersion != details.majorVersion) {
                            details.status = 1;
                        } else if (details.key.hash != (Crypt.hash(details.user + details.company))) {
                            details.status = 1;
                        } else if (!details.key.hasValidExpiry()) {
                            details.status = 1;
                        } else if (Math.abs(details.key.modTime - details.modTime) > 2
                                && Math.abs(details.key.modTime - details.modTime1) > 2
                                && Math.abs(details.key.modTime - details.modTime2) > 2) {
                            // Reached when the key's modTime is more than 2 from all three
                            // candidates; with the worked values above, a key modTime of 15..19,
                            // 33..37 or 64..68 passes.
                            details.status = 1;
                        } else {
                            // On success setStatus decides the status from the key, and the key's
                            // own modTime and random replace the values derived from the file
                            // time.
                            details.setStatus();
                            details.modTime = details.key.modTime;
                            details.random = details.key.random;
                        }
                    }
                    break;
                }
            }
        } catch (IOException err) {
            JOptionPane.showMessageDialog(null, "Cannot read registration file:\n" + getExceptionMessage(err),
                    "Registration error", JOptionPane.ERROR_MESSAGE);
            // A read error is reported in a dialog and ends the process with code 13.
            System.exit(13);
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
            }
        }

        // A file with no usable line gets status 1 even though it exists.
        if (keysFound == 0) {
            details.status = 1;
        }

        return details;
    }

    /**
     * Read the "funny" file which tracks registration status. If we can't read it we return with
     * the tampered status.
     */
    private static synchronized Details readFunnyFile(int product, int majorVersion, char keyVersion) {
        // Unlike readRegFile, every read failure here gives status 1 rather than ending the
        // process.
        final Details details = new Details(product, majorVersion);
        final String funnyFileName = getFunnyFileName(product, majorVersion);
        File funnyFile = new File(getRegDir(), funnyFileName);
    	if (!funnyFile.exists()) {
            funnyFile = new File(getOldRegDir(), funnyFileName);
            details.writeRequired = true;
    	}
        if (!funnyFile.exists())
            return details;

        FileInputStream stream = null;
        try {
            stream = new FileInputStream(funnyFile);
            // At most 100 bytes are taken, in a single read call; anything further is ignored.
            final byte[] buf = new byte[100];
            final int bytesRead = stream.read(buf);
            // An empty file returns -1 from read and gives status 1.
            if (bytesRead < 0) {
                details.status = 1;
                return details;
            }
            // Works in whole minutes rather than seconds as readRegFile does, with the other two
            // candidates 60 minutes on either side.
            final long time = funnyFile.lastModified() / 1000 / 60;
            details.modTime = (int) (time % 67L);
            details.modTime1 = (int) ((time + 60) % 67L);
            details.modTime2 = (int) ((time - 60) % 67L);

            final byte[] keyBuf; // key part (after the two obscured times)
            // Files of 16 bytes or more start with timeLast and timeLeft; shorter files are read
            // entirely as key bytes and leave both counters as constructed.
            if (bytesRead >= 16) {
                details.timeLast = getObscureInt(buf, 0);
                details.timeLeft = getObscureInt(buf, 4);
                keyBuf = new byte[bytesRead - 8];
                for (int i = 8; i < bytesRead; i++)
                    keyBuf[i - 8] = buf[i];
            } else {
                keyBuf = new byte[bytesRead];
                for (int i = 0; i < bytesRead; i++)
                    keyBuf[i] = buf[i];
            }
            details.key = Key.create(keyBuf, keyVersion);
            // The binary file carries no names, so these are blank; loadRegistration keeps the
            // names read by readRegFile.
            details.user = "";
            details.company = "";
            details.newUser = "";
            details.newCompany = "";
            if (details.key == null) {
                details.status = 0;
            } else if (details.key.product != details.product || details.key.majorVersion != details.majorVersion
                    || !details.key.hasValidExpiry()) {
                details.status = 1;
            } else if (details.key.modTime != details.modTime && details.key.modTime != details.modTime1
                    && details.key.modTime != details.modTime2) {
                // The key's modTime must equal one of the three minute values exactly, without the
                // tolerance of 2 used in readRegFile.
                details.status = 1;
            } else {
                details.setStatus();
                details.modTime = details.key.modTime;
                details.random = details.key.random;
            }
            return details;
        } catch (IOException e) {
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException e) {
            }
        }

        // Reached only after an IOException, since every successful path returns above.
        details.status = 1;
        return details;
    }

    /** Write out both registration files. */
    static synchronized void saveRegistration(Details details) {
        // Writes the text file first, then the binary file; writeRequired is cleared only after
        // both calls return.
        writeRegFile(details);
        writeFunnyFile(details);
        details.writeRequired = false;
    }

    /**
     * Write out the funny file. Builds a new key first if there is no key.
     */

    private static synchronized void writeFunnyFile(Details details) {

        // A missing key is built first because the binary file always ends with the encoded key
        // bytes.
        if (details.key == null)
            details.buildNewKey();

        FileOutputStream stream = null;
        // An IOException in this block is not reported, and the caller carries on.
        try {
            String funnyFileName = getFunnyFileName(details.product, details.majorVersion);
            File newFile = new File(getRegDir(), funnyFileName);
            File oldFile = new File(getOldRegDir(), funnyFileName);
            // The time source is the old home copy when one exists, else the current file.
            if (!oldFile.exists())
            	oldFile = newFile;
            // With neither file present, the time comes from the clock minus a fixed offset.
            long fileTime = oldFile.exists() ? oldFile.lastModified() : (System.currentTimeMillis() - 8665980000L);
            // Rounds down to a 67-minute block and adds modTime minutes plus 17 seconds, so the
            // file's minute count modulo 67 equals modTime. Example: 10,000,000 ms with modTime 5
            // gives 2 * 67 + 5 = 139 minutes, 8,357,000 ms, and readFunnyFile recovers 139 % 67 =
            // 5.
            fileTime = (((fileTime / 4020000L * 67L) + details.modTime) * 60L + 17L) * 1000L;
            // A copy in the old home directory is removed once its time has been taken, so only
            // the current directory keeps the file.
            if (!newFile.equals(oldFile))
                oldFile.delete();
            // The file is passed to SerialConnection.setHidden with false before it is reopened,
            // and with true after its time is set.
            if (newFile.exists())
                SerialConnection.setHidden(newFile.getPath(), false);
            stream = new FileOutputStream(newFile);
            byte[] buf = new byte[8];
            putObscureInt(buf, 0, details.timeLast);
            putObscureInt(buf, 4, details.timeLeft);
            // The layout is 8 bytes of scrambled timeLast and timeLeft, then the key bytes,
            // matching what readFunnyFile parses when at least 16 bytes are present.
            stream.write(buf);
            stream.write(details.key.encodeBytes());
            // Closed before the time is set; the second close in the finally block then has no
            // effect.
            stream.close();
            newFile.setLastModified(fileTime);
            SerialConnection.setHidden(newFile.getPath(), true);
        } catch (IOException e) {
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Write out main registration file. The key field is left empty if there is no key.
     */

    private static synchronized void writeRegFile(Details details) {

        // Unlike writeFunnyFile, a failure here shows a dialog and exits with code 14.
        try {
            String regFileName = getRegFileName(details.product, details.majorVersion);
            File newFile = new File(getRegDir(), regFileName);
            File oldFile = new File(getOldRegDir(), regFileName);
            // Any copy in the old home directory is deleted first, so after a save the file exists
            // only in getRegDir.
            if (!newFile.equals(oldFile))
                oldFile.delete();
            if (newFile.exists())
                SerialConnection.setHidden(newFile.getPath(), false);
            PrintWriter writer = new PrintWriter(new FileOutputStream(newFile));
            // Writes one tab-separated line in the order readRegFile parses; a null key becomes an
            // empty first field, which reads back as status 0.
            writer.println((details.key == null ? "" : details.key.encodeStr()) + "\t" + details.user + "\t"
                    + details.company + "\t" + details.newUser + "\t" + details.newCompany);
            writer.close();
            long fileTime = newFile.lastModified();
            // Keeps the time within its 67-second block and sets the seconds inside it to modTime.
            // Example: 1,000,000 ms with modTime 17 gives 938,000 + 17,000 = 955,000 ms, and 955 %
            // 67 = 17, the value readRegFile compares.
            fileTime = fileTime - fileTime % 67000L + details.modTime * 1000;
            newFile.setLastModified(fileTime);
            SerialConnection.setHidden(newFile.getPath(), true);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, "Cannot write registration file:\n" + getExceptionMessage(e),
                    "Registration error", JOptionPane.ERROR_MESSAGE);
            System.exit(14);
        }
    }

    /* Try and find fully registered details of a previous major version */
    private static Details findPreviousDetails(int product, int majorVersion) {
        // Walks down from the version just below and returns the highest one with status 4; loads
        // pass false, so they never deduct evaluation time.
        for (int ver = majorVersion - 1; ver >= 1; ver--) {
            Details details = loadRegistration(product, ver, false);
            if (details.status == 4) {
                return details;
            }
        }
        return null;
    }

    /**
     * Example: "2.05" gives majorVersion 2 and minorVersion 5, because 2.05 * 100 is slightly
     * under 205 and the added 0.1 stops the cast from dropping to 204. "2.5" gives minorVersion
     * 50, and a non-numeric string throws NumberFormatException from parseDouble.
     */
    private static void checkProductArgs(final int product, final String productVersion) {
        if (product < 1 || product >= 50)
            throw new IllegalArgumentException("product " + product + " out of range 1.." + 49);
        double majorMinorVer = Double.parseDouble(productVersion);
        majorVersion = ((int) majorMinorVer);
        minorVersion = ((int) (majorMinorVer * 100.0 + 0.1)) % 100;
        if (majorVersion < 1 || majorVersion >= 10)
            throw new IllegalArgumentException("majorVersion " + majorVersion + " out of range 1.." + 9);
    }

    /**
     * Check the registration and show the appropriate registration page, or call the callback if
     * fully registered. Runs on the event dispatch thread.
     *
     * @param product
     *            product code
     * @param productVersion
     *            product version, major.minor
     * @param productName
     *            product name for display in messages
     * @param callback
     *            called when registration is complete
     */
    public static void check(final int product, final String productVersion, final String productName,
            final Callback callback) {
        // Arguments are validated before the thread hop, so bad input throws on the caller's
        // thread; the re-posted call validates them again on the dispatch thread.
        checkProductArgs(product, productVersion);
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    check(product, productVersion, productName, callback);
                }
            });
            return;
        }
        assert EventQueue.isDispatchThread();
        // load registration details and show page based on status
        final Details details = loadRegistration(product, majorVersion, true);
        // The previous-version lookup always runs, so pages can offer an upgrade; "upgradev" is
        // chosen when one is found.
        final Details previousDetails = findPreviousDetails(product, majorVersion);
        details.minorVersion = minorVersion;
        Gui registration = new Gui(productName, details, previousDetails, callback);
        switch (details.status) {
        case 0:
            registration.show("eval1");
            break;
        case 1:
        case 3:
        case 5:
        case 6:
            registration.show(previousDetails != null ? "upgradev" : "full1");
            break;
        case 2:
            // An evaluation's updated counters are persisted before the reminder page is shown.
            writeFunnyFile(details);
            registration.show("remind");
            break;
        case 4:
            // A registration found only in the old home directory is written to the current
            // directory.
            if (details.writeRequired)
                saveRegistration(details);
            // A fully registered run starts the periodic checker before the callback.
            startChecker(product, majorVersion);
            callback.registered(true);
            break;
        default:
            // Any status outside 0 to 6 ends the process with code 15.
            System.exit(15);
            break;
        }
    }

    /**
     * Show registration dialog for upgrading an evaluation or licence level.
     *
     * @see check
     */

    public static void showDialog(final int product, final String productVersion, final String productName,
            final Callback callback) {
        // Uses the same thread handling as check, but only statuses 2 and 4 get past the test
        // below; any other status ends the process with code 16.
        checkProductArgs(product, productVersion);
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    showDialog(product, productVersion, productName, callback);
                }
            });
            return;
        }
        assert EventQueue.isDispatchThread();
        // load registration details and show page based on status
        final Details details = loadRegistration(product, majorVersion, true);
        if (details.status == 4) {
            // Licence level 0 needs no dialog; other levels get the "upgradel" page.
            if (details.key.licenceLevel == 0) {
                callback.registered(true);
                return;
            }
        } else if (details.status != 2) {
            System.exit(16);
        }
        final Details previousDetails = findPreviousDetails(product, majorVersion);
        details.minorVersion = minorVersion;
        Gui registration = new Gui(productName, details, previousDetails, callback);
        registration.show(details.status == 4 ? "upgradel" : previousDetails != null ? "upgradev"
                : "full1");
    }

    /**
     * Get registered licence level for the product and major version.
     *
     * @param product
     *            product code
     * @param majorVersion
     *            major version
     * @return licence level or 0 if not fully registered
     */
    public static int getLicenceLevel(int product, int majorVersion) {
        // Passes false, so no evaluation time is deducted, and nothing is written.
        Details details = loadRegistration(product, majorVersion, false);
        if (details.status == 4) {
            return details.key.licenceLevel;
        }
        return 0;
    }

    /**
     * Get licence identification number.
     */

    public static int getLogId(int product, int majorVersion) {
        // Reads logId from the loaded key without testing the status.
        return loadRegistration(product, majorVersion, false).key.logId;
    }

    /** Return <code>true</code> if fully registered or evaluating */
    public static boolean isRegistered(int status) {
        // Statuses 4 and 2 count as registered.
        return status == 4 || status == 2;
    }

    /** Return <code>true</code> if fully registered */
    public static boolean isFullyRegistered(int status) {
        return status == 4;
    }

    /** Return <code>true</code> if deregistered */
    public static boolean isDeregistered(int status) {
        return status == 5;
    }

    /**
     * Return status of the registration for the product and version
     *
     * @param product
     *            product code
     * @param majorVersion
     *            major version
     * @return status
     */
    public static int getStatus(int product, int majorVersion) {
        return loadRegistration(product, majorVersion, false).status;
    }

    /**
     * Deregister, save the registration files and return the transfer key.
     */
    public static String deregister(int product, int majorVersion) {
        // buildOldKey changes the details before both files are rewritten, and the transfer key
        // comes from the resulting key.
        Details details = loadRegistration(product, majorVersion, false);
        details.buildOldKey();
        saveRegistration(details);
        return details.key.getTransferKey();
    }

    /**
     * Reset the registration to a new key and save the registration files.
     */
    public static void remove(int product, int majorVersion) {
        // Replaces the key with a freshly built one and writes both files.
        Details details = loadRegistration(product, majorVersion, false);
        details.buildNewKey();
        saveRegistration(details);
    }

    /**
     * Return description lines of the registration. Exits unless evaluating or fully registered.
     */
    public static String[] description(int product, int majorVersion) {
        // Passing true deducts elapsed evaluation time in memory, though this method does not
        // write it back.
        Details details = loadRegistration(product, majorVersion, true);
        Key key = details.key;
        if (!(details.status == 2 || details.status == 4))
            System.exit(17);
        // Five lines for a full registration, plus one expiry line for an evaluation; the assert
        // below checks that the count matches.
        String[] lines = new String[details.status == 2 ? 6 : 5];
        int line = 0;
        lines[line++] = "Registration details:";
        String licenceType = "Evaluation";
        if (details.status == 4) {
            licenceType = "Full";
            if (key.licenceLevel != 0)
                licenceType += "-" + key.licenceLevel;
        }
        lines[line++] = "   Licence type: " + licenceType;
        lines[line++] = "   Registration key: " + key.encodeStr();
        lines[line++] = "   User: " + details.user;
        lines[line++] = "   Company: " + details.company;
        if (details.status == 2) {
            // A daysLeft of 1 or less prints "today".
            lines[line++] = "Registration will expire "
                    + (details.daysLeft() <= 1 ? "today" : "in " + details.daysLeft() + " days");
        }
        assert line == lines.length;
        return lines;
    }

    /**
     * Try to lock process. Write lock file.
     */

    public static boolean tryLock(int product, int majorVersion) {
        // getLockFile also runs getRegDir, so an unwritable directory exits before any lock
        // attempt.
        try {
            File lockFile = getLockFile(product, majorVersion);
            RandomAccessFile lockFileAccess = new RandomAccessFile(lockFile, "rw");
            // tryLock returns null when another process holds the lock, which leads to false; the
            // file stays open for as long as the lock is held.
            regFileLock = lockFileAccess.getChannel().tryLock();
            if (regFileLock != null) {
                String userFullName = System.getProperty("user.name");
                String processName = ManagementFactory.getRuntimeMXBean().getName();
                // Writes the user name and runtime name, then records the modification time so
                // that startChecker can spot later changes.
                lockFileAccess.writeUTF(userFullName + " " + processName);
                lockFileLastModified = lockFile.lastModified();
                return true;
            }
        } catch (IOException e) {
        }
        // Every path that fails to lock releases any lock held before returning false.
        unlock();
        return false;
    }

    /** Unlock process. */
    public static void unlock() {
        if (regFileLock != null) {
            try {
                // Closing the channel releases the lock taken in tryLock.
                regFileLock.channel().close();
            } catch (IOException e) {
            }
            regFileLock = null;
        }
    }

    /**
     * Prints the constants and, for three products of field maxima, the modulus divided by the
     * product and the product divided by the modulus; a nonzero second quotient means the product
     * reaches the modulus. The transfer key is compared against cryptModA, and the other two
     * against cryptModC.
     */
    public static void main(String[] args) {
        System.out.println("oldCryptMult " + Crypt.oldCryptMult);
        System.out.println("oldCryptMod " + Crypt.oldCryptMod);
        System.out.println("oldCryptMultInv " + Crypt.oldCryptMultInv);
        System.out.println("cryptMultC " + Crypt.cryptMultC);
        System.out.println("cryptModC " + Crypt.cryptModC);
        System.out.println("cryptMultInvC " + Crypt.cryptMultInvC);
        BigInteger keyMax = BigInteger.valueOf(1).multiply(Crypt.maxLicenceLevel).multiply(Crypt.maxEvalPeriod)
                .multiply(Crypt.maxLogId).multiply(Crypt.maxManual).multiply(Crypt.maxMajorVersion)
                .multiply(Crypt.maxProduct).multiply(Crypt.maxModTime).multiply(Crypt.maxHash).multiply(Crypt.maxDate);
        System.out.println("max key value " + keyMax + " = " + "cryptModC / " + (Crypt.cryptModC.divide(keyMax))
                + " = " + (keyMax.divide(Crypt.cryptModC)) + " / cryptMod");
        BigInteger productMax = BigInteger.valueOf(1).multiply(Crypt.maxLicenceLevel).multiply(Crypt.maxDate)
                .multiply(Crypt.maxHasSerial).multiply(Crypt.maxRandom).multiply(Crypt.maxLogId)
                .multiply(Crypt.maxMajorVersion).multiply(BigInteger.valueOf(10L))
                .multiply(Crypt.maxStatus).multiply(Crypt.maxLogId).multiply(Crypt.maxVendor).multiply(Crypt.maxOS)
                .multiply(Crypt.max64Bit).multiply(Crypt.maxJavaVersion).multiply(Crypt.maxHash)
                .multiply(Crypt.maxModTime).multiply(Crypt.maxMajorVersion).multiply(Crypt.maxMinorVersion)
                .multiply(Crypt.maxProduct);
        System.out.println("max product id " + productMax + " = " + "cryptMod / " + (Crypt.cryptModC.divide(productMax))
                + " = " + (productMax.divide(Crypt.cryptModC)) + " / cryptMod");
        BigInteger transferMax = BigInteger.valueOf(1).multiply(Crypt.maxLicenceLevel).multiply(Crypt.maxHash)
                .multiply(Crypt.maxModTime).multiply(Crypt.maxLogId).multiply(Crypt.maxDate)
                .multiply(Crypt.maxMajorVersion).multiply(Crypt.maxProduct);
        System.out.println("max transfer key " + transferMax + " = " + "cryptMod / "
                + (Crypt.cryptModA.divide(transferMax)) + " = " + (transferMax.divide(Crypt.cryptModA)) + " / cryptMod");
        System.exit(0);
    }
}
