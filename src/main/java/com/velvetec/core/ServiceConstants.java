/*
 * Holds process-wide static configuration: integer codes, timeouts, counts and labels set at class
 * load, plus a public table that maps numeric error codes to pairs of strings. The static block
 * assigns the scalars, then calls initKeyTable, then builds each table string with decodeString,
 * so the key table has to exist before any string is built. flowCounter and flowState are shared
 * by the static block and decodeString, and both recompute flowState from flowCounter each time
 * they run. ResponseHandler is the callback contract for processing a response stream together
 * with its error, raw JSON and scan record.
 */
package com.velvetec.core;

import android.util.SparseArray;

import com.velvetec.client.Error;
import com.velvetec.client.ScanRecord;

import java.io.InputStream;

public final class ServiceConstants {
    /**
     * Fields that have no initializer and are not assigned in the static block keep Java defaults,
     * 0 for ints and null for strings; retryCount and macAddress, for example, are never written
     * in this class.
     */
    private static int retryCount;
    private static int watchCount;
    private static String moduleName;
    private static int exitCode;
    /**
     * Inline initializers like this one run before the static block, in source order, so
     * maxAttempts is already 5 when the block starts.
     */
    private static int maxAttempts = 5;
    private static int activeSessionId;
    private static int channelWindow = 280;
    private static int extendedTimeoutMs = 120000;
    private static String macAddress;
    private static String moduleId;
    private static int wifiScanCode = 101;
    private static String observerId;
    private static int protocolVersion = 2;
    private static int lastErrorCode;
    private static int startIndex;
    private static int accelCount;
    private static String observerTag;
    private static String uuid;
    private static int sensorCode = 108;
    private static String version;
    private static int channelIndex = 1;
    private static int gyroCount;
    private static int cellCount;
    private static int uploadUrlHost;
    private static String versionName;
    private static String configName;
    private static int gyroCode = 109;
    private static String lastErrorMessage;
    private static int accelCode = 107;
    private static int scanCount;
    private static int unwatchCount;
    private static String sessionLabel;
    /**
     * keyChars and keySeed are written only by initKeyTable and read only by decodeString.
     */
    private static char[] keyChars;
    private static int magnetCode = 106;
    private static int tagIndex;
    private static long keySeed;
    private static String satelliteName;
    /**
     * flowCounter is never assigned in this class, so it stays 0 and every flow computation below
     * starts from a fixed value.
     */
    private static int flowCounter;
    private static int lightCode;
    private static String sensorLabel;
    private static int bleCode;
    private static String deviceName;
    private static int sessionState;
    private static String bleTag;
    private static String cellName;
    private static String humidityTag;
    private static int barometerCode;
    private static int stepCode;
    private static int channelMaxIndex;
    private static int thermometerCode;
    private static int refreshPeriod;
    private static String cellTag;
    private static String apiLabel;
    private static String channelName;
    private static int gravityCode;
    private static int lightLevelCode;
    private static int noSampleCode;
    private static int proximityCode;
    private static int orientationCode;
    private static String wifiTag;
    private static int pressureCode;
    /**
     * Because nullMarker is final, it must be assigned exactly once before the static block
     * finishes; the block sets it to null.
     */
    private static final String nullMarker;
    private static String batchTag;
    private static int unsetIndex;
    private static int sessionMode;
    private static String cryptoName;
    private static int vibrationCode;
    private static String rsaLabel;
    private static String stepName;
    private static int cryptoIndex;
    private static int extendedStatusCode;
    private static int scanTimeoutMs;
    private static int noneIndex;
    private static int oneSecondMs;
    private static String accelTag;
    private static String unsetTag;
    private static int batchSize;
    private static String channelTag;
    private static String deviceLabel;
    private static int pollIntervalMs;
    private static String unwatchTag;
    private static int shortDelayMs;
    private static int longTimeoutMs;
    private static int defaultFlag;
    private static String emptyLabel;
    private static String channelLabel;
    private static String apiTag;
    private static int modeCount;
    private static int cryptoMode;
    private static int apiFlag;
    private static int cryptoFlag;
    private static int channelLimit;
    private static int locationCode;
    private static int sessionCount;
    private static int lowSignalThreshold;
    private static int channelGroup;
    private static int deviceTagId;
    private static String gravityTag;
    private static int channelCount;
    private static int channelSlots;
    private static int channelPort;
    private static int gravityCount;
    private static int cryptoCount;
    private static int channelSlotFree;
    private static int sessionFlag;
    private static int sessionTimeoutMs;
    private static int installTime;
    private static int backoffTime;
    private static int stepCount;
    private static int networkErrorCode;
    private static String emptyTag;
    private static int stateIndex;
    private static int apiLevel;
    private static int installFlag;
    private static int retryDelayMs;
    private static int sampleCount;
    private static String hostLabel;
    private static String idleTag;
    private static int apiCode;
    private static String modeTag;
    private static String apiName;
    private static int channelStep;
    private static String cellLabel;
    private static int pressureCount;
    private static int channelMode;
    private static int highThreshold;
    private static int gyroWindow;
    private static int sensorWindow;
    private static String cellularTag;
    private static int magnetWindow;
    private static int sampleIntervalMs;
    private static int accelWindow;
    private static int cryptoRounds;
    private static int orientationWindow;
    private static String wifiLabel;
    private static int stepWindow;
    private static int barometerWindow;
    private static int cryptoRoundLimit;
    private static int channelFlag;
    private static String tcpChannelTag;
    private static int cryptoWindow;
    private static String cryptoLabel;
    private static int modeLimit;
    private static String errorLabel;
    private static int bootTime;
    private static int configCounter;
    private static int backoffMs;
    private static String headerName;
    private static int watchTag;
    private static String tokenValue;
    private static int stepTagId;
    /**
     * The field is public and not final, so any caller can replace the table or change its
     * entries. Each value is a two-element array, and the second element is the same shared string
     * in every entry.
     */
    public static SparseArray<String[]> errorMessageTable;
    /**
     * Always reduced modulo 128. With flowCounter at 0, each decodeString call leaves it at 91,
     * and the end of the static block leaves it at 37.
     */
    private static int flowState;

    static {
        // This first value is overwritten by every decodeString call and again near the end of the
        // block.
        flowState = 1;
        lightCode = 105;
        bleCode = 114;
        barometerCode = 112;
        stepCode = 111;
        channelMaxIndex = 9;
        thermometerCode = 113;
        refreshPeriod = 30;
        gravityCode = 115;
        lightLevelCode = 119;
        noSampleCode = -2;
        proximityCode = 116;
        orientationCode = 117;
        pressureCode = 118;
        nullMarker = null;
        unsetIndex = -1;
        vibrationCode = 120;
        cryptoIndex = 8;
        extendedStatusCode = 203;
        scanTimeoutMs = 60000;
        noneIndex = -1;
        oneSecondMs = 1000;
        batchSize = 5;
        pollIntervalMs = 5000;
        shortDelayMs = 2000;
        longTimeoutMs = 30000;
        defaultFlag = 1;
        emptyLabel = "";
        modeCount = 2;
        cryptoMode = 1;
        apiFlag = 1;
        cryptoFlag = 1;
        channelLimit = 10;
        locationCode = 102;
        sessionCount = 1;
        lowSignalThreshold = 280;
        channelGroup = 100;
        channelCount = 2;
        channelSlots = 6;
        channelPort = 104;
        channelSlotFree = -1;
        sessionTimeoutMs = 300000;
        emptyTag = "";
        stateIndex = 1;
        apiLevel = 7;
        installFlag = 1;
        retryDelayMs = 2000;
        apiCode = 103;
        channelStep = 1;
        channelMode = 1;
        sampleIntervalMs = 200;
        cryptoRounds = 14;
        cryptoRoundLimit = 15;
        channelFlag = 1;
        configCounter = 1;
        // Must run before every decodeString call below, because those calls index into keyChars
        // and mix in keySeed.
        initKeyTable();
        // s is built once and placed as the second element of all 21 entries, so they share one
        // instance. intern() also makes any other interned copy of the same text that same
        // instance.
        String s = decodeString(1, '\0', 10).intern();
        (errorMessageTable = new SparseArray<>()).put(600, new String[]{decodeString(10, '\0', 0).intern(), s});
        errorMessageTable.put(602, new String[]{decodeString(22, '\u1a4d', 11).intern(), s});
        errorMessageTable.put(603, new String[]{decodeString(21, '\0', 33).intern(), s});
        errorMessageTable.put(604, new String[]{decodeString(20, '\ue7ae', 54).intern(), s});
        errorMessageTable.put(605, new String[]{decodeString(19, '\0', 74).intern(), s});
        errorMessageTable.put(606, new String[]{decodeString(22, '\u23fb', 93).intern(), s});
        errorMessageTable.put(607, new String[]{decodeString(27, '\u1d13', 115).intern(), s});
        errorMessageTable.put(608, new String[]{decodeString(19, '\u089c', 142).intern(), s});
        errorMessageTable.put(609, new String[]{decodeString(21, '\0', 161).intern(), s});
        errorMessageTable.put(611, new String[]{decodeString(24, '\ubba3', 182).intern(), s});
        errorMessageTable.put(614, new String[]{decodeString(23, '\0', 206).intern(), s});
        errorMessageTable.put(615, new String[]{decodeString(23, '\0', 229).intern(), s});
        errorMessageTable.put(616, new String[]{decodeString(29, '\0', 252).intern(), s});
        errorMessageTable.put(617, new String[]{decodeString(25, '\0', 281).intern(), s});
        errorMessageTable.put(630, new String[]{decodeString(26, '\u6d5d', 306).intern(), s});
        errorMessageTable.put(631, new String[]{decodeString(30, '\u22f2', 332).intern(), s});
        errorMessageTable.put(632, new String[]{decodeString(21, '\ube05', 362).intern(), s});
        errorMessageTable.put(633, new String[]{decodeString(26, '\u12f4', 383).intern(), s});
        errorMessageTable.put(635, new String[]{decodeString(19, '\u9782', 409).intern(), s});
        errorMessageTable.put(640, new String[]{decodeString(13, '\0', 428).intern(), s});
        errorMessageTable.put(650, new String[]{decodeString(23, '\u9920', 441).intern(), s});
        // Counter-driven branch: fails with a NullPointerException when the counter is even.
        int flow = flowCounter + 37;
        // With flowCounter at 0, flow is 37, and flowState becomes 37.
        flowState = flow % 128;
        // 37 is odd, so the ternary yields 97, the comparison is false, and the block is skipped.
        if ((flow % 2 == 0 ? 49 : 97) != 97) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    // Decodes a string from the key table by XOR-ing each char with the seed and the given key.
    private static String decodeString(int length, char key, int offset) {
        // This uses the same counter pattern as the static block. With flowCounter at 0, flow is
        // 79 here, and the empty if changes nothing.
        int flow = flowCounter + 79;
        flowState = flow % 128;
        if (flow % 2 == 0) {}
        char[] chars = new char[length];
        // The ternary is true exactly when index < length, so the loop runs length times. A length
        // of 0 returns an empty string without reading keyChars.
        for (int index = 0; (index < length ? 50 : 54) == 50; index++) {
            // index * keySeed is a long, keyChars and key widen to long, and the two casts keep
            // only the low 16 bits. At index 0 the product is 0, so only key is mixed in. The
            // caller must keep offset + length within keyChars, or the read throws
            // ArrayIndexOutOfBoundsException.
            chars[index] = (char) (int) (keyChars[offset + index] ^ index * keySeed ^ key);
        }
        String result = new String(chars);
        // exitFlow is 91 with flowCounter at 0, so flowState ends at 91 after every call.
        int exitFlow = flowCounter + 91;
        flowState = exitFlow % 128;
        int parity = exitFlow % 2;
        return result;
    }

    /**
     * Package-private. Calling it again after class load replaces the key array and seed that
     * later decodeString calls read.
     */
    static void initKeyTable() {
        keyChars = new char[]{};
        keySeed = -3810477964932390619L;
    }

    /**
     * The RESULT_ constants are implicitly public static final ints with values 0, 1 and 2.
     * Implementers receive the response stream, an Error, the raw JSON text and a ScanRecord, and
     * return an arbitrary Object.
     */
    public interface ResponseHandler {
        int RESULT_SUCCESS = 1;
        int RESULT_FAILURE = 2;
        int RESULT_PENDING = 0;

        Object handleResponse(InputStream is, Error error, String rawJson, ScanRecord scanRecord);
    }
}
