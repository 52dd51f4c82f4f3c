/*
 * Holds a label and a long stamp and converts them to and from org.json objects under keys rebuilt
 * by decodeString on each use. toJson and fromJson share one failure path: the exception and its
 * message go to a static method found through ClassResolver and invoked reflectively, and then the
 * exception is rethrown. The static counters are shared by all instances and are advanced modulo
 * 128 inside each method, but what the methods return does not depend on them.
 */
package com.velvetec.core;

import com.velvetec.client.ClassResolver;
import com.velvetec.internal.KeyMixer;

import org.json.JSONObject;

/**
 * There is no declared constructor, so fromJson uses the implicit no-argument one, and a new
 * record starts with a null label and a zero stamp.
 */
public final class PayloadRecord {

    // Guard counters; their parity keeps the null dereferences below unreachable.
    private static int payloadSlotCounterA = 1;

    private static int payloadSlotCounterB = 0;

    /**
     * This is one of three fields XORed into every decoded character, together with decodeMaskInt
     * and decodeMaskChar.
     */
    private static long decodeMaskLong;

    private static char decodeMaskChar = '\u29c8';

    private static int decodeMaskInt;

    private String label;

    private long stamp;

    public final long getStamp() {
        int base = payloadSlotCounterA;
        int step = base + 99;
        payloadSlotCounterB = step % 128;
        int parity = step % 2;
        long r = this.stamp;
        int step2 = base + 43;
        payloadSlotCounterB = step2 % 128;
        if (step2 % 2 != 0) {
            int i2 = 60 / 0;
            return r;
        }
        return r;
    }

    public final void setStamp(long v) {
        int step = payloadSlotCounterA + 9;
        int next = payloadSlotCounterB = step % 128;
        int parity = step % 2;
        this.stamp = v;
        int step2 = next + 97;
        payloadSlotCounterA = step2 % 128;
        int parity2 = step2 % 2;
    }

    public final String getLabel() {
        int base = payloadSlotCounterB;
        int step = base + 53;
        payloadSlotCounterA = step % 128;
        int parity = step % 2;
        String l = this.label;
        int step2 = base + 59;
        payloadSlotCounterA = step2 % 128;
        int parity2 = step2 % 2;
        return l;
    }

    public final void setLabel(String l) {
        int step = payloadSlotCounterB + 87;
        int next = payloadSlotCounterA = step % 128;
        int parity = step % 2;
        this.label = l;
        int step2 = next + 73;
        payloadSlotCounterB = step2 % 128;
        if (step2 % 2 != 0) {
            int len = ((Object[]) null).length;
        }
    }

    public final JSONObject toJson() throws Exception {
        JSONObject o = new JSONObject();
        try {
            // Each key string is decoded again on every call and then interned, so equal keys
            // resolve to one shared String instance, and the stamp is stored as a JSON number.
            o.put(decodeString("", 259470975, "\0\0\0\0", "", '\0').intern(), this.label);
            o.put(decodeString("", 505913991, "\0\0\0\0", "", '\ue62e').intern(), this.stamp);
        } catch (Exception e) {
            String message = decodeString("", -1687316367, "\0\0\0\0", "", '\0').intern();
            Object[] args = {e.getMessage()};
            // Reports the failure through a reflectively resolved handler, then rethrows it.
            try {
                Class<?> clazz = (Class) ClassResolver.resolve(24, '\ud004', 4073);
                // The handler is invoked with a null receiver, so it must be static and take
                // (Throwable, String, Object[]), and the array carries only the original
                // exception's message.
                clazz.getMethod("", new Class[]{Throwable.class, String.class, Object[].class}).invoke(null, new Object[]{e, message, args});
            } catch (Throwable t) {
                // A failure inside the handler arrives wrapped in InvocationTargetException, so
                // its cause is rethrown in preference to the wrapper, and a lookup failure that
                // has no cause is rethrown as it is.
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw rethrow(cause);
                }
                throw rethrow(t);
            }
            // This is reached only when the handler returns normally, and the caller then sees the
            // original exception.
            throw e;
        }
        int step = payloadSlotCounterB + 105;
        int next = payloadSlotCounterA = step % 128;
        int parity = step % 2;
        int step2 = next + 65;
        payloadSlotCounterB = step2 % 128;
        int parity2 = step2 % 2;
        return o;
    }

    public static PayloadRecord fromJson(JSONObject o) throws Exception {
        PayloadRecord r = new PayloadRecord();
        try {
            // Both keys are optional, so a missing key leaves the label null or the stamp 0.
            if (o.has(decodeString("", 259470975, "\0\0\0\0", "", '\0').intern())) {
                r.label = o.getString(decodeString("", 259470975, "\0\0\0\0", "", '\0').intern());
            }
            if (o.has(decodeString("", 505913991, "\0\0\0\0", "", '\ue62e').intern())) {
                int step = payloadSlotCounterB + 25;
                payloadSlotCounterA = step % 128;
                int parity = step % 2;
                // org.json's getLong accepts numbers and numeric strings and throws JSONException
                // for anything else, and that exception lands in the catch below.
                r.stamp = o.getLong(decodeString("", 505913991, "\0\0\0\0", "", '\ue62e').intern());
                int step2 = payloadSlotCounterB + 97;
                payloadSlotCounterA = step2 % 128;
                int parity2 = step2 % 2;
            }
            return r;
        } catch (Exception e) {
            String message = decodeString("", 0, "\0\0\0\0", "", '\0').intern();
            Object[] args = {e.getMessage()};
            // Reports the failure through a reflectively resolved handler, then rethrows it.
            try {
                Class<?> clazz = (Class) ClassResolver.resolve(24, '\ud004', 4073);
                clazz.getMethod("", new Class[]{Throwable.class, String.class, Object[].class}).invoke(null, new Object[]{e, message, args});
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw rethrow(cause);
                }
                throw rethrow(t);
            }
            throw e;
        }
    }

    /**
     * Returns a string as long as data. It works on copies of sv (state k0) and key (state ks),
     * XORs km into k0[0] and adds p to ks[2], with char arithmetic wrapping modulo 65536. The key
     * must hold at least three characters for ks[2], and k0 is read at index (q + 3) % 4.
     */
    private static String decodeString(String sv, int p, String key, String data, char km) {
        int step = payloadSlotCounterA + 39;
        payloadSlotCounterB = step % 128;
        if (step % 2 != 0) {
            ((PayloadRecord) null).hashCode();
        }
        char[] e = null;
        if (data != null) {
            int step2 = payloadSlotCounterB + 103;
            payloadSlotCounterA = step2 % 128;
            int parity = step2 % 2;
            e = data.toCharArray();
        }
        char[] k = null;
        if (key != null) {
            int step3 = payloadSlotCounterA + 47;
            payloadSlotCounterB = step3 % 128;
            k = key.toCharArray();
            if (step3 % 2 != 0) {
                int len = ((Object[]) null).length;
            }
        }
        char[] k0 = (sv != null ? sv.toCharArray() : null).clone();
        char[] ks = k.clone();
        k0[0] = (char) (km ^ k0[0]);
        ks[2] += (char) p;
        int n = e.length;
        char[] r = new char[n];
        for (int q = 0; q < n; q++) {
            // Advances the key state, then masks each character with it.
            KeyMixer.mix(k0, ks, q);
            // The index cycles through 3, 0, 1, 2, so q = 0 reads k0[3] and q = 5 reads k0[0],
            // each value as it stands after that step's mix.
            char ek = k0[(q + 3) % 4];
            // The XOR with a long widens the result to long, and the (char)(int) casts keep only
            // its low 16 bits.
            r[q] = (char) (int) (e[q] ^ ek ^ decodeMaskLong ^ decodeMaskInt ^ decodeMaskChar);
        }
        String result = new String(r);
        int step4 = payloadSlotCounterB + 123;
        payloadSlotCounterA = step4 % 128;
        if (step4 % 2 == 0) {
            int len = ((Object[]) null).length;
            return result;
        }
        return result;
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the throwable leaves unchanged whether or not it is
        // checked, and the return type lets callers write throw rethrow(x) so the compiler treats
        // that branch as ending.
        throw (T) thrown;
    }
}
