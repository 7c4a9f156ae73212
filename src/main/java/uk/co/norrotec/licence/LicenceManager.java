/*
 * Keeps the registration in two files in the user's home directory: a tab-separated text file, and
 * a binary file holding the key scrambled by modular multiplication. Each loader checks the key
 * against its file's modification time, which the writers set so that a seed (seconds or minutes
 * mod 67) can be read back and compared with the key's dayStamp. resolveRegistration loads both
 * files, calls rollback when they disagree, runs the evaluation-time check, and then always
 * rewrites both files. The public entry points drive the purchase and key dialogs from the
 * resulting state code and end the process on states they do not accept. The radix accessors,
 * lockKey, unlockKey and getChecksum supply the key encoding used by LicenceKey.
 */
package uk.co.norrotec.licence;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import uk.co.norrotec.archive.ArchiveFile;
import uk.co.norrotec.modbus.ModbusConnection;
import uk.co.norrotec.modbus.Monitor;

public final class LicenceManager
{
    private static final BigInteger two = BigInteger.valueOf(2);
    private static final BigInteger ten = BigInteger.valueOf(10);
    private static final BigInteger twenty = BigInteger.valueOf(20);
    private static final BigInteger thousand = BigInteger.valueOf(1000);
    private static final BigInteger t64k = BigInteger.valueOf(65536);
    private static final BigInteger t20k = BigInteger.valueOf(20000);
    private static final BigInteger t500 = BigInteger.valueOf(500);
    private static final BigInteger t67 = BigInteger.valueOf(67);
    private static final BigInteger t101 = BigInteger.valueOf(101);
    /**
     * lockKey multiplies by 101 and this multiplier; decodeKey multiplies by the inverse and
     * divides by 101. A value v round-trips whenever v * 101 is below the modulus.
     */
    private static final BigInteger multiplier =
        new BigInteger("13891176665706064842");
    private static final BigInteger modulus =
        two.pow(64).subtract(BigInteger.valueOf(59));
    /**
     * modInverse throws if the multiplier and modulus share a factor, which would fail class
     * initialisation.
     */
    private static final BigInteger inverse = multiplier.modInverse(modulus);
    
    
    
    
    
    /**
     * Epoch seconds recorded by the last checkEvaluation call; 0 until then; read through
     * getNowSeconds.
     */
    private static int evaluationSeconds;
    private static int validationCount = 0;
    /**
     * Cached file paths, shared by the two getters and cleared whenever either getter gets a
     * nonzero product.
     */
    private static File regFile = null;
    private static File altFile = null;
    
    
    
    
    
    /**
     * Decode the key into its packed fields.
     */
    private static BigInteger decodeKey(String key)
    {
        try
        {
            // A non-numeric key makes this constructor throw, and the catch turns it into zero.
            BigInteger keyNumber = new BigInteger(key);
            // Integer division by 101 drops any remainder, so keys not produced by lockKey still
            // decode to some value.
            BigInteger decoded =
                keyNumber.multiply(inverse).mod(modulus).divide(t101);
            return decoded;
        }
        catch (NumberFormatException nfe)
        {
            return BigInteger.ZERO;
        }
    }
    
    /**
     * Only the letters a to z count, after lowercasing, so "Acme Ltd" and "acmeltd" give the same
     * sum, and an empty or letter-free string gives 0.
     */
    private static int checksum(String text)
    {
        int sum = 0;
        text = text.toLowerCase();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c < 97 || c > 122)
                continue;
            sum ^= c;
            // Each step shifts right and may XOR with a constant below 65536, so sum stays within
            // 0 to 65535, the same range as the nameHash radix.
            for (int j = 0; j < 8; j++)
            {
                if ((sum & 1) != 0)
                    sum = (sum >> 1) ^ 40961;
                else
                    sum >>= 1;
            }
        }
        return sum % 65536;
    }
    
    
    
    
    
    /**
     * A nonzero product clears both cached paths, so the path is rebuilt for that product each
     * time; only product 0 reuses the cache. For product 31 the file is ".norrotec31.reg" in the
     * home directory.
     */
    private static synchronized File getRegFile(int product)
    {
        if (product != 0)
        {
            regFile = null;
            altFile = null;
        }
        if (regFile == null)
        {
            File dir = new File(System.getProperty("user.home"));
            // An unwritable home directory ends the process after a message, because the files
            // could be neither checked nor rewritten.
            if (!dir.canWrite())
            {
                String msg = "Cannot register or check registration.\n";
                msg += "You do not have permission to write to\n";
                msg += "the directory " + dir;
                JOptionPane.showMessageDialog
                    (null, msg, "Error", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
            regFile = new File(dir, ".norrotec" + product + ".reg");
        }
        return regFile;
    }
    
    
    
    
    
    private static synchronized File getAltFile(int product)
    {
        if (product != 0)
        {
            regFile = null;
            altFile = null;
        }
        if (altFile == null)
        {
            File dir = new File(System.getProperty("user.home"));
            if (!dir.canWrite())
            {
                String msg = "Cannot register or check registration.\n";
                msg += "You do not have permission to write to\n";
                msg += "the directory " + dir;
                JOptionPane.showMessageDialog
                    (null, msg, "Error", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
            // Windows gets a visible ".dat" name, other systems a dot-file; for product 31 the
            // number is 21973 + 31 * 309 = 31552.
            String osname = System.getProperty("os.name");
            if (osname.indexOf("Windows") != -1)
            {
                String ext = "dat";
                altFile = new File(dir, "Nfa" + (21973 + product * 309) + "." + ext);
            }
            else
                altFile = new File(dir, ".nfa" + (21973 + product * 309));
        }
        return altFile;
    }
    
    
    
    
    
    /**
     * Runs only for state 2 keys without flags; other states and flagged keys pass at once. Any
     * exception from LicenseFile counts as a failed check.
     */
    private static boolean checkEvaluation(KeyGenerator state)
    {
        if (state.state != 2)
            return true;
        
        /* flagged keys skip the evaluation check */
        if (state.keySpec.isFlagged())
            return true;
        
        long msecs = System.currentTimeMillis();
        evaluationSeconds = (int)(msecs / 1000);
        // keyType is an expiry day number, so this gives the epoch second at the end of that day.
        // For example, keyType 20000 gives 20001 * 86400 = 1728086400.
        int expires = (state.keySpec.keyType + 1) * 24 * 60 * 60;
        
        try
        {
            LicenseFile.load();
            // Uses the later of the clock and the stored lastTime, so setting the clock back does
            // not give more remaining time.
            int now = evaluationSeconds;
            if (LicenseFile.lastTime > now)
                now = LicenseFile.lastTime;
            else
                LicenseFile.lastTime = now;
            int skew = expires - now;
            // clockSkew only ever decreases here: it keeps the smallest remaining seconds seen so
            // far. For example, now 1728000000 against the expiry above leaves 86400.
            if (skew < LicenseFile.clockSkew)
            {
                LicenseFile.clockSkew = skew;
            }
            // The updated values are saved before the expiry test, so the lowered skew persists
            // even when this call fails.
            LicenseFile.save();
            LicenseFile.close();
            
            if (LicenseFile.clockSkew <= 0)
                return false;
            
            // A new shutdown hook is registered on every successful check.
            Thread sync = new ClockSyncThread();
            Runtime.getRuntime().addShutdownHook(sync);
            
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
    
    
    
    
    
    /**
     * Loads both files for the product, then decides between two paths. rollback is called with
     * the other file's state when either file is invalid (state 1), only the alt file has a key,
     * only the reg file has a key whose version is nonzero, or the two keys differ. Otherwise
     * rollback is called with its own state when that state is 3 or when the evaluation check
     * fails. Both files are always rewritten from the result.
     */
    private static synchronized KeyGenerator resolveRegistration
                                                   (int product, boolean log)
    {
        KeyGenerator regState = loadRegFile(product);
        KeyGenerator altState = loadAltFile(product);
        if (regState.state == 1
                || altState.state == 1
                || (regState.state == 0
                    && altState.state != 0)
                || (regState.state != 0
                    && altState.state == 0
                    && regState.keySpec.version != 0)
                || !regState.keySpec.equals(altState.keySpec))
        {
            /* the two registration files disagree */
            regState.rollback(altState);
        }
        else
        {
            if (regState.state == 3)
                regState.rollback(regState);
            else if (!checkEvaluation(regState))
                regState.rollback(regState);
        }
        saveRegistration(regState);
        return regState;
    }
    
    
    
    
    
    /**
     * A missing file returns a fresh KeyGenerator untouched; a file with no usable line gives
     * state 1.
     */
    private static synchronized KeyGenerator loadRegFile(int product)
    {
        KeyGenerator state = new KeyGenerator(product);
        File file = getRegFile(product);
        if (!file.exists())
            return state;
        BufferedReader reader = null;
        try
        {
            // The seeds are the file's modification second mod 67, plus the same an hour earlier
            // and an hour later, to allow for clock shifts.
            long secs = file.lastModified() / 1000;
            state.seed = (int)(secs % 67);
            state.timeSeedA = (int)((secs - 3600) % 67);
            state.timeSeedB = (int)((secs + 3600) % 67);
            
            reader = new BufferedReader(new FileReader(file));
            while (true)
            {
                String line = reader.readLine();
                if (line == null)
                    break;
                if (line.charAt(0) == '#')
                    continue;
                /* split the line into tab-separated fields, keeping empty ones */
                int count = 1;
                // A hand-made split keeps empty fields, including trailing ones. For example,
                // "k\t\tv" gives three fields, the middle one empty.
                for (int i = 0; i < line.length(); i++)
                {
                    if (line.charAt(i) == '\t')
                        count++;
                }
                String[] fields = new String[count];
                int base = 0;
                int index = 0;
                for (int i = 0; i < line.length(); i++)
                {
                    if (line.charAt(i) == '\t')
                    {
                        fields[index++] = line.substring(base, i);
                        base = i + 1;
                    }
                }
                fields[index] = line.substring(base);
                // The first line with at least three fields decides the result; later lines are
                // not read.
                if (fields.length >= 3)
                {
                    state.key = fields[0];
                    state.keySpec = new LicenceKey(state.key);
                    state.productName = fields[1];
                    state.productVersion = fields[2];
                    // With fewer than five fields, the owner names are copied from fields 1 and 2.
                    if (fields.length >= 5)
                    {
                        state.ownerName = fields[3];
                        state.ownerCode = fields[4];
                    }
                    else
                    {
                        state.ownerName = state.productName;
                        state.ownerCode = state.productVersion;
                    }
                    // An empty key means no registration (state 0). A wrong product, a name hash
                    // that does not match fields 1 and 2 (shown as user and company by
                    // getRegistrationDetails), or an expiry date out of range gives state 1.
                    if (state.key.equals(""))
                        state.state = 0;
                    else if (state.keySpec.productId != state.serial
                            || state.keySpec.nameHash
                            != checksum(state.productName + state.productVersion)
                            || !state.keySpec.isValidDate())
                    {
                        state.state = 1;
                    }
                    else if (Math.abs(state.keySpec.dayStamp - state.seed) > 2
                             && Math.abs(state.keySpec.dayStamp - state.timeSeedA) > 2
                             && Math.abs(state.keySpec.dayStamp - state.timeSeedB) > 2)
                    {
                        // The key's dayStamp must be within 2 of one of the file-time seeds.
                        state.state = 1;
                    }
                    else
                    {
                        state.updateState();
                        // The seed is set to the key's own dayStamp so that writeRegFile stamps
                        // the file consistently when it is rewritten.
                        state.seed = state.keySpec.dayStamp;
                    }
                    return state;
                }
            }
        }
        catch (IOException ex)
        {
            String msg = "Cannot read registration file:\n";
            msg += Monitor.describe(ex);
            JOptionPane.showMessageDialog
                (null, msg, "Registration error", JOptionPane.ERROR_MESSAGE);
            // A read failure is shown to the user and ends the process, rather than being treated
            // as an invalid state.
            System.exit(1);
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (IOException ex)
            {
            }
        }
        state.state = 1;
        return state;
    }
    
    
    
    
    
    /**
     * Reads the binary file, which holds only the scrambled key, so every name field comes back
     * empty. Unlike the reg file, a key with version 1 must match a minute seed exactly. A key
     * with version 0 skips the time test altogether.
     */
    private static synchronized KeyGenerator loadAltFile(int product)
    {
        KeyGenerator state = new KeyGenerator(product);
        File file = getAltFile(product);
        if (!file.exists())
            return state;
        FileInputStream reader = null;
        try
        {
            reader = new FileInputStream(file);
            byte[] buffer = new byte[100];
            // A single read of at most 100 bytes; an empty file returns -1, which gives state 1.
            int count = reader.read(buffer);
            if (count < 0)
            {
                state.state = 1;
                return state;
            }
            
            // The seeds come from the modification minute mod 67, plus the same 60 minutes later
            // and 60 minutes earlier.
            long mins = file.lastModified() / 60000;
            state.seed = (int)(mins % 67);
            state.timeSeedA = (int)((mins + 60) % 67);
            state.timeSeedB = (int)((mins - 60) % 67);
            
            // The decoded string is the key itself; LicenceKey then unlocks it into its fields.
            state.key = decodeBytes(buffer, count);
            state.keySpec = new LicenceKey(state.key);
            state.productName = "";
            state.productVersion = "";
            state.ownerName = "";
            state.ownerCode = "";
            
            if (state.key.equals(""))
                state.state = 0;
            else if (state.keySpec.productId != state.serial
                     || !state.keySpec.isValidDate())
            {
                state.state = 1;
            }
            else if (state.keySpec.version == 0)
            {
                state.updateState();
                state.seed = state.keySpec.dayStamp;
            }
            else if (state.keySpec.dayStamp == state.seed
                     || state.keySpec.dayStamp == state.timeSeedA
                     || state.keySpec.dayStamp == state.timeSeedB)
            {
                state.updateState();
                state.seed = state.keySpec.dayStamp;
            }
            else
            {
                state.state = 1;
            }
            
            return state;
        }
        catch (IOException ex)
        {
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (IOException ex2)
            {
            }
            
            // Any read error counts as invalid (state 1) rather than ending the process.
            state.state = 1;
            return state;
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (IOException ex)
            {
            }
        }
    }
    
    
    
    
    
    /**
     * Rewrites the text file first, then the binary file; both take their timestamps from
     * state.seed.
     */
    public static synchronized void saveRegistration(KeyGenerator state)
    {
        writeRegFile(state);
        writeAltFile(state);
    }
    
    
    
    
    
    private static String decodeBytes(byte[] buffer, int length)
    {
        byte[] target = new byte[length];
        for (int i = 0; i < length; i++)
            target[i] = buffer[i];
        // The bytes are read as a big-endian two's-complement value, which matches the toByteArray
        // form written by writeAltFile.
        BigInteger keyInt = new BigInteger(target);
        // Multiplying by the inverse undoes the multiplier, giving back the key number; a zero
        // result becomes the empty key.
        keyInt = keyInt.multiply(inverse).mod(modulus);
        String key = keyInt.signum() == 0
                       ? ""
                       : keyInt.toString();
        return key;
    }
    
    
    
    
    
    private static synchronized void writeAltFile(KeyGenerator state)
    {
        // With an empty key nothing is written, so any existing binary file stays as it was.
        if (state.key.equals(""))
            return;
        
        FileOutputStream writer = null;
        try
        {
            File file = getAltFile(state.serial);
            long msecs;
            // The file's current time is used as the base if it exists; otherwise a fixed offset
            // before now.
            if (file.exists())
                msecs = file.lastModified();
            else
                msecs = System.currentTimeMillis() - 8665980000L;
            // Rounds down to a 67-minute block and adds the seed in minutes plus 17 seconds. For
            // example, with seed 5 the minute count becomes 67 * quantum + 5; the extra 17000 ms
            // stays inside that minute, so loadAltFile reads minutes mod 67 back as 5.
            long quantum = msecs / (67 * 60000L);
            msecs = quantum * 67 + state.seed;
            msecs *= 60000L;
            msecs += 17000L;
            
            writer = new FileOutputStream(file);
            BigInteger keyNumber = state.key.equals("")
                                   ? BigInteger.ZERO
                                   : new BigInteger(state.key);
            writer.write(keyNumber.multiply(multiplier).mod(modulus).toByteArray());
            writer.close();
            
            // The time is set after close, because writing the file would otherwise update it
            // again.
            file.setLastModified(msecs);
        }
        catch (IOException ex)
        {
        }
        finally
        {
            try
            {
                if (writer != null)
                    writer.close();
            }
            catch (IOException ex)
            {
            }
        }
    }
    
    
    
    
    
    /**
     * Writes the five tab-separated fields in the order loadRegFile reads them, then moves the
     * modification time so its seconds mod 67 equal state.seed. A write failure is shown and ends
     * the process.
     */
    private static synchronized void writeRegFile(KeyGenerator state)
    {
        try
        {
            File file = getRegFile(state.serial);
            PrintWriter writer;
            writer = new PrintWriter(new FileOutputStream(file));
            writer.println(state.key + "\t"
                           + state.productName + "\t"
                           + state.productVersion + "\t"
                           + state.ownerName + "\t"
                           + state.ownerCode);
            writer.close();
            
            long msecs = file.lastModified();
            // Rounding down to 67000 ms and adding seed seconds does this. For example, 1000 s
            // becomes 938 s, and with seed 5 it becomes 943 s; 943 mod 67 = 5.
            msecs -= msecs % (67 * 1000);
            msecs += state.seed * 1000;
            file.setLastModified(msecs);
        }
        catch (IOException ex)
        {
            String msg = "Cannot write registration file:\n";
            msg += Monitor.describe(ex);
            JOptionPane.showMessageDialog
                (null, msg, "Registration error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }
    
    
    
    
    
    /**
     * Resolves registration for product 31. A full licence (state 4) gives true. Any state other
     * than 2 or 4 ends the process. In evaluation (state 2) the purchase dialog is shown;
     * afterwards state 2 gives false, state 4 gives true, and anything else ends the process.
     */
    public static boolean isLicensed(int product)
    {
        KeyGenerator state = resolveRegistration(31, true);
        if (state.state == 4)
            return true;
        if (state.state != 2)
            System.exit(1);
        // The dialog changes the shared KeyGenerator in place, so state is read again after it
        // closes.
        PurchaseDialog registrationDialog = new PurchaseDialog(state);
        registrationDialog.showModal();
        if (state.state == 2)
            return false;
        if (state.state == 4)
            return true;
        System.exit(1);
        return false;
    }
    
    
    
    
    
    public static boolean validateLicence(int product)
    {
        ModbusConnection.checkJavaVersion("1.3");
        
        try
        {
            // LicenseFile must be open before resolveRegistration, because checkEvaluation loads
            // and saves it; if the file is not found, an error is shown and the process ends.
            LicenseFile.open();
        }
        catch (FileNotFoundException ex)
        {
            ArchiveFile.showError(null, ex);
            System.exit(1);
        }
        
        KeyGenerator state = resolveRegistration(31, true);
        
        switch (state.state)
        {
        case 0:
        {
            // With no key yet, the key request dialog fills in the shared state, and its final
            // state decides the result.
            KeyRequestDialog dialog = new KeyRequestDialog(state);
            dialog.showModal();
            if (state.state == 4)
                return true;
            if (state.state == 2)
                return false;
            System.exit(1);
            break;
        }
        case 4:
            return true;
        case 2:
        {
            int daysLeft = state.keySpec.getDaysLeft();
            String msg1 = "Your evaluation period for this product";
            String msg2 = "will expire ";
            // Shows "today" for one day or less, including negative counts.
            if (daysLeft <= 1)
                msg2 += "today.";
            else
                msg2 += "in " + daysLeft + " days.";
            int answer = JOptionPane.showConfirmDialog
                             (null, new String[] {msg1, msg2, " ",
                                  "To continue using this product after the",
                                  " evaluation period, you need to purchase",
                                  " a product license.", " ",
                                  "Do you want to purchase a license now?"},
                              "Evaluation reminder",
                              JOptionPane.YES_NO_OPTION);
            // Choosing No keeps the evaluation and returns false; choosing Yes falls through to
            // the purchase dialog used for states 3 and 5.
            if (answer != JOptionPane.YES_OPTION)
                return false;
            // fall through
        }
        case 3:
        case 5:
        {
            PurchaseDialog registrationDialog = new PurchaseDialog(state);
            registrationDialog.showModal();
            if (state.state == 4)
                return true;
            if (state.state == 2)
                return false;
            System.exit(1);
            break;
        }
        default:
            System.exit(1);
            break;
        }
        
        return false;
    }
    
    
    
    
    
    /**
     * Ends the process unless the state is evaluation (2) or full (4). The user and company shown
     * are the reg file's fields 1 and 2.
     */
    public static String[] getRegistrationDetails(int product)
    {
        KeyGenerator state = resolveRegistration(product, true);
        LicenceKey keySpec = state.keySpec;
        if (state.state != 2
                && state.state != 4)
        {
            System.exit(1);
        }
        // A full licence gets five lines; an evaluation gets a sixth line with the expiry message.
        String lines[] = new String[state.state == 4
                                    ? 5 : 6];
        lines[0] = "Registration details:";
        lines[1] = "   Reference: " + keySpec.reference;
        lines[2] = "   License type: "
                   + (state.state == 4
                      ? "Full" : "Evaluation");
        lines[3] = "   User: " + state.productName;
        lines[4] = "   Company: " + state.productVersion;
        if (state.state == 2)
        {
            int daysLeft = keySpec.getDaysLeft();
            lines[5] = "Registration will expire ";
            lines[5] += daysLeft <= 1
                        ? "today"
                        : "in " + daysLeft + " days";
        }
        return lines;
    }
    
    
    
    
    
    /**
     * Gives the epoch seconds recorded by the last checkEvaluation call, or 0 if it has not run.
     */
    static int getNowSeconds()
    {
        return evaluationSeconds;
    }
    
    
    
    
    
    /**
     * These accessors supply the divisors LicenceKey uses to unpack a key; 2A, 2B and 2C all
     * return two, and 10A and 10B both return ten.
     */
    static BigInteger getRadix65536()
    {
        return t64k;
    }
    
    
    static BigInteger getRadix67()
    {
        return t67;
    }
    
    
    static BigInteger getRadix500()
    {
        return t500;
    }
    
    
    static BigInteger getRadix2A()
    {
        return two;
    }
    
    
    static BigInteger getRadix2B()
    {
        return two;
    }
    
    
    static BigInteger getRadix1000()
    {
        return thousand;
    }
    
    
    static BigInteger getRadix10A()
    {
        return ten;
    }
    
    
    static BigInteger getRadix10B()
    {
        return ten;
    }
    
    
    static BigInteger getRadix20()
    {
        return twenty;
    }
    
    
    static BigInteger getRadix20000()
    {
        return t20k;
    }
    
    
    static BigInteger getRadix2C()
    {
        return two;
    }
    
    
    /**
     * Exposes the letter-only checksum, so names hashed in LicenceKey match the check in
     * loadRegFile.
     */
    static int getChecksum(String text)
    {
        return checksum(text);
    }
    
    
    /**
     * Reversed by unlockKey for any value whose product with 101 is below the modulus.
     */
    static String lockKey(BigInteger value)
    {
        return value.multiply(t101).multiply(multiplier).mod(modulus).toString();
    }
    
    
    static BigInteger unlockKey(String key)
    {
        return decodeKey(key);
    }
    
    
    static void showExpiredMessage(JDialog owner)
    {
        String msg = "Your evaluation period for\nthis product has expired.";
        JOptionPane.showMessageDialog
        (owner, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }
    
    
}
