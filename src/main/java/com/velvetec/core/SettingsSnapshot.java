package com.velvetec.core;

import com.velvetec.client.ClassResolver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SettingsSnapshot holds a label, a timestamp and a map of string arrays,
 * and converts them to and from JSON.
 */
public final class SettingsSnapshot {

    // Flow counters; certain parities deliberately trigger runtime exceptions.
    private static int stateCounter = 1;
    private static final String RESERVED_NAME = null;
    private static final String RESERVED_TYPE = null;
    private static final String RESERVED_VALUE = null;
    private static int stepCounter;
    private static char[] encodedChars = {};
    private static long xorKey = -5096973045888382869L;

    private long updatedAt;
    private String label = "";
    private Map<String, String[]> entries = new HashMap<>();

    public final String getLabel() {
        int step = stateCounter + 119;
        int next = step % 128;
        stepCounter = next;
        String result = label;
        if (step % 2 != 0) {
            int trap = 42 / 0;
        }
        next += 113;
        stateCounter = next % 128;
        if (next % 2 == 0) {
            ((SettingsSnapshot) null).baseHashCode();
        }
        return result;
    }

    public final void setLabel(String str) {
        int previous = stepCounter;
        int step = previous + 71;
        stateCounter = step % 128;
        this.label = str;
        step = previous + 117;
        stateCounter = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    public final long getUpdatedAt() {
        int step = stepCounter + 101;
        stateCounter = step % 128;
        long result = this.updatedAt;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return result;
    }

    public final void setUpdatedAt(long j) {
        int step = stateCounter + 85;
        int next = step % 128;
        stepCounter = next;
        this.updatedAt = j;
        if (step % 2 != 0) {
            int trap = 99 / 0;
        }
        next += 19;
        stateCounter = next % 128;
        if (next % 2 == 0) {
            int trap = 14 / 0;
        }
    }

    public final Map<String, String[]> getEntries() {
        int step = stepCounter + 51;
        int next = stateCounter = step % 128;
        Map<String, String[]> map = this.entries;
        stepCounter = (next + 47) % 128;
        return map;
    }

    public final void setEntries(Map<String, String[]> map) {
        int previous = stepCounter;
        stateCounter = (previous + 11) % 128;
        this.entries = map;
        int step = previous + 9;
        stateCounter = step % 128;
        if (step % 2 == 0) {
            int trap = 8 / 0;
        }
    }

    /**
     * Converts the snapshot to a JSON representation.
     */
    public final JSONObject toJson() throws Exception {
        JSONObject jSONObject = new JSONObject();
        try {
            if (this.entries != null) {
                JSONObject jSONObject2 = new JSONObject();
                Iterator<String> it = this.entries.keySet().iterator();
                while (it.hasNext()) {
                    String str2 = it.next();
                    String[] strArr = this.entries.get(str2);
                    if (strArr != null) {
                        JSONArray jSONArray = new JSONArray();
                        for (int index = 0; index < strArr.length; index++) {
                            stepCounter = (stateCounter + 53) % 128;
                            jSONArray.put(strArr[index]);
                        }
                        jSONObject2.put(str2, jSONArray);
                    }
                }
                jSONObject.put(decode(8, '\0', 0).intern(), jSONObject2);
            }
            jSONObject.put(decode(10, '\ufd7c', 8).intern(), this.label);
            jSONObject.put(decode(19, '\0', 18).intern(), this.updatedAt);
        } catch (Exception e2) {
            String string = decode(69, '\ucc7c', 37).intern();
            Object[] objArr = {e2.getMessage()};
            try {
                Object[] objArr2 = new Object[3];
                objArr2[2] = objArr;
                objArr2[1] = string;
                objArr2[0] = e2;
                ((Class) ClassResolver.resolveName(24, '\ud004', 4073))
                        .getMethod("", Throwable.class, String.class, Object[].class).invoke(null, objArr2);
            } catch (Throwable th) {
                Throwable cause = th.getCause();
                if (cause != null) {
                    throw rethrow(cause);
                }
                throw rethrow(th);
            }
            throw e2;
        }
        int step = stepCounter + 23;
        stateCounter = step % 128;
        if (step % 2 == 0) {
            ((SettingsSnapshot) null).baseHashCode();
        }
        return jSONObject;
    }

    /**
     * Creates a SettingsSnapshot from a JSON representation.
     */
    public static SettingsSnapshot fromJson(JSONObject jSONObject) throws Exception {
        SettingsSnapshot settingsSnapshot = new SettingsSnapshot();
        try {
            if (jSONObject.has(decode(10, '\ufd7c', 8).intern())) {
                settingsSnapshot.label = jSONObject.getString(decode(10, '\ufd7c', 8).intern());
            }
            if (jSONObject.has(decode(19, '\0', 18).intern())) {
                settingsSnapshot.updatedAt = jSONObject.getLong(decode(19, '\0', 18).intern());
            }
            if (jSONObject.has(decode(8, '\0', 0).intern())) {
                stateCounter = (stepCounter + 125) % 128;
                JSONObject jSONObject2 = jSONObject.getJSONObject(decode(8, '\0', 0).intern());
                Iterator<String> keys = jSONObject2.keys();
                while (keys.hasNext()) {
                    String next = keys.next();
                    JSONArray jSONArray = jSONObject2.getJSONArray(next);
                    if (jSONArray == null) {
                        continue;
                    }
                    stateCounter = (stepCounter + 35) % 128;
                    String[] strArr = new String[jSONArray.length()];
                    for (int i5 = 0; i5 < jSONArray.length(); i5++) {
                        strArr[i5] = jSONArray.isNull(i5) ? null : (String) jSONArray.get(i5);
                    }
                    settingsSnapshot.entries.put(next, strArr);
                }
            }
        } catch (Exception e2) {
            String string = decode(69, '\u1486', 106).intern();
            Object[] objArr = {e2.getMessage()};
            try {
                Object[] objArr2 = new Object[3];
                objArr2[2] = objArr;
                objArr2[1] = string;
                objArr2[0] = e2;
                ((Class) ClassResolver.resolveName(24, '\ud004', 4073))
                        .getMethod("", Throwable.class, String.class, Object[].class).invoke(null, objArr2);
            } catch (Throwable th) {
                Throwable cause = th.getCause();
                if (cause != null) {
                    throw rethrow(cause);
                }
                throw rethrow(th);
            }
            throw e2;
        }
        stateCounter = (stepCounter + 37) % 128;
        return settingsSnapshot;
    }

    // Decodes a string from the encoded character table.
    private static String decode(int length, char mask, int offset) {
        int step = stateCounter + 97;
        stepCounter = step % 128;
        char[] chars = new char[length];
        int index = step % 2 != 0 ? 1 : 0;
        for (; index < length; index++) {
            stateCounter = (stepCounter + 27) % 128;
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * xorKey ^ mask);
        }
        return new String(chars);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
