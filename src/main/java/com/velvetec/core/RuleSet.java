/*
 * Holds a named, timestamped collection of Rule objects and string tags, and converts it to and
 * from an org.json JSONObject. toJSON writes the tags array, the rules array (each entry from
 * Rule.toJSON), the name and updatedAt under keys produced by decode. fromJSON reads the same keys
 * back and copies only those present, so a missing key leaves the empty list, empty name or zero
 * timestamp. Both conversions pass any exception to a handler class looked up through
 * ClassResolver and then throw. Two static counters are shared by every instance and rewritten on
 * most calls.
 */
package com.velvetec.core;

import com.velvetec.client.ClassResolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RuleSet {
    /**
     * Backed by mutable ArrayLists that getRules and getTags return directly, so a caller that
     * adds to a returned list changes this set. fromJSON fills these lists in place.
     */
    private List<Rule> rules = new ArrayList();
    private List<String> tags = new ArrayList();
    /**
     * Zero until set or read from JSON, and written and read as a long through put and getLong.
     */
    private long updatedAt;
    private String name = "";
    /**
     * Static and not synchronized, so every instance and thread updates the same pair of values.
     * Each update takes a sum modulo 128 of non-negative values, which keeps both values in
     * 0..127.
     */
    private static int flowIndex = 1;
    private static int flowCounter = 0;
    /**
     * Subtracted from every character in decode after the per-call offset has been added.
     */
    private static int charOffset = 158;

    public final List<Rule> getRules() {
        flowIndex = (flowCounter + 3) % 128;
        List<Rule> obj = this.rules;
        flowCounter = (flowIndex + 17) % 128;
        if (flowCounter % 2 != 0) {
            RuleSet ruleSet = null;
            ruleSet.hashCode();
        }
        return obj;
    }

    public final List<String> getTags() {
        flowCounter = (flowIndex + 41) % 128;
        List<String> obj = this.tags;
        flowCounter = (flowIndex + 95) % 128;
        return obj;
    }

    /**
     * Accepts null. toJSON then puts a null name, which JSONObject.put treats as removing the key,
     * and a later fromJSON leaves the name as the empty default.
     */
    public final void setName(String name) {
        flowIndex = (flowCounter + 29) % 128;
        this.name = name;
        flowCounter = (flowIndex + 103) % 128;
    }

    public final String getName() {
        flowIndex = (flowCounter + 17) % 128;
        String str = this.name;
        if (flowIndex % 2 == 0) {
            RuleSet ruleSet = null;
            ruleSet.hashCode();
        }
        flowIndex = (flowCounter + 113) % 128;
        return str;
    }

    public final long getUpdatedAt() {
        flowCounter = (flowIndex + 15) % 128;
        long obj = this.updatedAt;
        flowCounter = (flowIndex + 71) % 128;
        return obj;
    }

    public final void setUpdatedAt(long updatedAt) {
        flowIndex = (flowCounter + 99) % 128;
        this.updatedAt = updatedAt;
        flowIndex = (flowCounter + 63) % 128;
    }

    /**
     * Builds a fresh JSONObject. A null tags or rules field skips that key entirely, an empty list
     * writes an empty array, and name and updatedAt are written on every call.
     */
    public final JSONObject toJSON() throws Exception {
        try {
            JSONObject json = new JSONObject();
            JSONArray jSONArray;
            Iterator it;
            if (this.tags != null) {
                jSONArray = new JSONArray();
                it = this.tags.iterator();
                while (it.hasNext()) {
                    flowCounter = (flowIndex + 61) % 128;
                    jSONArray.put((String) it.next());
                    if (flowCounter % 2 != 0) {
                        RuleSet ruleSet = null;
                        ruleSet.hashCode();
                    }
                }
                // The key is rebuilt by decode on each call and interned, so the same decode
                // arguments give the same canonical String as the lookups in fromJSON.
                json.put(decode(262, 17, true, "", 17).intern(), jSONArray);
            }
            if (this.rules != null) {
                jSONArray = new JSONArray();
                it = this.rules.iterator();
                while (it.hasNext()) {
                    flowCounter = (flowIndex + 69) % 128;
                    // Each rule serializes itself, so a failure inside Rule.toJSON lands in the
                    // catch below.
                    jSONArray.put(((Rule) it.next()).toJSON());
                    if (flowCounter % 2 != 0) {
                        int length = ((Object[]) null).length;
                    }
                }
                json.put(decode(262, 8, false, "", 8).intern(), jSONArray);
            }
            json.put(decode(263, 1, true, "", 10).intern(), this.name);
            json.put(decode(259, 1, true, "", 19).intern(), this.updatedAt);
            return json;
        } catch (Exception cause) {
            // Handler message text. The cause's own message goes in a one-element array that is
            // passed as the handler's third argument.
            String message = decode(250, 42, false, "", 68).intern();
            Object[] objArr = new Object[1];
            objArr[0] = cause.getMessage();
            // Hand the failure to a handler resolved at runtime
            try {
                // Arguments follow the parameter order of the looked-up method: Throwable, String,
                // Object[]. A null receiver works only when that method is static.
                Object[] invokeArgs = new Object[3];
                invokeArgs[2] = objArr;
                invokeArgs[1] = message;
                invokeArgs[0] = cause;
                ((Class) ClassResolver.resolveClass(24, '\ud004', 4073))
                        .getMethod("", Throwable.class, String.class, Object[].class)
                        .invoke(null, invokeArgs);
            } catch (Throwable th) {
                // Method.invoke wraps an exception thrown by the handler in
                // InvocationTargetException. The inner cause is unwrapped and thrown unchecked in
                // place of the wrapper.
                Throwable inner = th.getCause();
                if (inner != null) {
                    throw sneakyThrow(inner);
                }
                throw sneakyThrow(th);
            }
            // Reached only when the handler returns normally, in which case the original exception
            // propagates to the caller.
            throw cause;
        }
    }

    /**
     * Starts from a new empty RuleSet and copies each known key only when has reports it. A wrong
     * value type makes getJSONArray, getJSONObject or getLong throw, and the exception goes
     * through the same handler path as in toJSON.
     */
    public static RuleSet fromJSON(JSONObject jSONObject) throws Exception {
        JSONArray jSONArray;
        int i;
        JSONObject jSONObject2;
        try {
            RuleSet ruleSet = new RuleSet();
            if (jSONObject.has(decode(262, 17, true, "", 17).intern())) {
                flowCounter = (flowIndex + 57) % 128;
                jSONArray = jSONObject.getJSONArray(decode(262, 17, true, "", 17).intern());
                if (jSONArray != null) {
                    flowIndex = (flowCounter + 39) % 128;
                    // Tags are appended in array order after any tags the new set already holds.
                    i = 0;
                    while (i < jSONArray.length()) {
                        ruleSet.tags.add(jSONArray.getString(i));
                        i++;
                    }
                }
            }
            if (jSONObject.has(decode(262, 8, false, "", 8).intern())) {
                flowIndex = (flowCounter + 83) % 128;
                if (flowIndex % 2 == 0) {
                    jSONArray = jSONObject.getJSONArray(decode(15649, 75, true, "", 69).intern());
                } else {
                    jSONArray = jSONObject.getJSONArray(decode(262, 8, false, "", 8).intern());
                }
                // Each element is read as an object, turned into a rule by Rule.fromJSON and
                // appended in array order.
                if (jSONArray != null) {
                    for (i = 0; i < jSONArray.length(); i++) {
                        jSONObject2 = jSONArray.getJSONObject(i);
                        ruleSet.rules.add(Rule.fromJSON(jSONObject2));
                        flowIndex = (flowCounter + 73) % 128;
                    }
                }
            }
            if (jSONObject.has(decode(263, 1, true, "", 10).intern())) {
                // Overwrites the empty default name only when the key exists.
                ruleSet.name = jSONObject.getString(decode(263, 1, true, "", 10).intern());
            }
            if (jSONObject.has(decode(259, 1, true, "", 19).intern())) {
                flowCounter = (flowIndex + 17) % 128;
                // A present timestamp replaces the default zero.
                ruleSet.updatedAt = jSONObject.getLong(decode(259, 1, true, "", 19).intern());
            }
            return ruleSet;
        } catch (Exception cause) {
            String message = decode(250, 17, false, "", 68).intern();
            Object[] objArr = new Object[1];
            objArr[0] = cause.getMessage();
            // Hand the failure to a handler resolved at runtime
            try {
                Object[] invokeArgs = new Object[3];
                invokeArgs[2] = objArr;
                invokeArgs[1] = message;
                invokeArgs[0] = cause;
                ((Class) ClassResolver.resolveClass(24, '\ud004', 4073))
                        .getMethod("", Throwable.class, String.class, Object[].class)
                        .invoke(null, invokeArgs);
            } catch (Throwable th) {
                Throwable inner = th.getCause();
                if (inner != null) {
                    throw sneakyThrow(inner);
                }
                throw sneakyThrow(th);
            }
            throw cause;
        }
    }

    // Decodes an obfuscated string: shifts each char, rotates the result and optionally reverses it
    private static String decode(int i, int i2, boolean z, String str, int i3) {
        char[] toCharArray;
        if (str != null) {
            flowIndex = (flowCounter + 69) % 128;
            toCharArray = str.toCharArray();
            flowIndex = (flowCounter + 107) % 128;
        } else {
            toCharArray = null;
        }
        int i4 = 0;
        // The result always has i3 characters, each derived from the character at the same index
        // of str.
        char[] cArr = new char[i3];
        for (int i5 = 0; i5 < i3; i5++) {
            // Each char is shifted by i minus charOffset and wraps within 16 bits through the char
            // cast. With i=262 that is a shift of +104.
            cArr[i5] = (char) (toCharArray[i5] + i);
            cArr[i5] = (char) (cArr[i5] - charOffset);
        }
        // Rotates left by i2 by moving the first i2 chars to the end. With i3=5 and i2=2, abcde
        // becomes cdeab.
        if (i2 > 0) {
            Object obj2 = new char[i3];
            System.arraycopy(cArr, 0, obj2, 0, i3);
            System.arraycopy(obj2, 0, cArr, i3 - i2, i2);
            System.arraycopy(obj2, i2, cArr, 0, i3 - i2);
        }
        if (z) {
            char[] cArr2;
            flowCounter = (flowIndex + 3) % 128;
            if (flowCounter % 2 != 0) {
                cArr2 = new char[i3];
                i4 = 1;
            } else {
                cArr2 = new char[i3];
            }
            flowCounter = (flowIndex + 93) % 128;
            // Copies cArr in reverse order into cArr2. For example, cdeab becomes baedc when the
            // loop starts at 0.
            while (i4 < i3) {
                cArr2[i4] = cArr[(i3 - i4) - 1];
                i4++;
            }
            cArr = cArr2;
        }
        return new String(cArr);
    }

    /**
     * Declared to return RuntimeException so callers can write throw sneakyThrow(...). The
     * unchecked cast lets any Throwable, checked or not, leave without being wrapped.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
