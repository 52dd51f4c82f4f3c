/*
 * Holds a label, a long stamp and two ints, count and index, and converts them to and from
 * org.json objects under keys rebuilt by decodeString on each use. When a conversion fails, the
 * exception and its message are passed to a static handler found through ClassResolver and
 * reflection, and then the exception is rethrown. The static counters trackedStateIndex and
 * trackedGuardMirror are shared by all instances and advanced modulo 128 by the accessors and by
 * decodeString, but what the methods return does not depend on them.
 */
package com.velvetec.core;

import com.velvetec.client.ClassResolver;

import org.json.JSONObject;

/**
 * Instances come from the implicit no-argument constructor and start with a null label and zeros,
 * and fromJson keeps those defaults for any key its input lacks.
 */
public final class TrackedRecord {

    // Guard counters; their parity keeps the null dereferences below unreachable.
    private static int trackedStateIndex;

    /**
     * This salt is XORed into every decoded character, and only its low 16 bits survive the cast
     * to char.
     */
    private static long trackedSalt = 5483827783629199172L;

    private static int trackedGuardMirror = 1;

    private String label;

    private long stamp;

    private int count;

    private int index;

    public final long getStamp() {
        int step = trackedGuardMirror + 97;
        int next = trackedStateIndex = step % 128;
        int parity = step % 2;
        long r = this.stamp;
        int step2 = next + 7;
        trackedGuardMirror = step2 % 128;
        int parity2 = step2 % 2;
        return r;
    }

    public final void setStamp(long v) {
        int step = trackedGuardMirror + 85;
        int next = trackedStateIndex = step % 128;
        int parity = step % 2;
        this.stamp = v;
        int step2 = next + 119;
        trackedGuardMirror = step2 % 128;
        if (step2 % 2 == 0) {
            int len = ((Object[]) null).length;
        }
    }

    public final String getLabel() {
        int step = trackedGuardMirror + 63;
        int next = trackedStateIndex = step % 128;
        int parity = step % 2;
        String l = this.label;
        int step2 = next + 107;
        trackedGuardMirror = step2 % 128;
        int parity2 = step2 % 2;
        return l;
    }

    public final void setLabel(String l) {
        int step = trackedGuardMirror + 101;
        int next = trackedStateIndex = step % 128;
        int parity = step % 2;
        this.label = l;
        int step2 = next + 99;
        trackedGuardMirror = step2 % 128;
        if (step2 % 2 == 0) {
            ((TrackedRecord) null).hashCode();
        }
    }

    public final int getCount() {
        int step = trackedStateIndex + 35;
        int next = trackedGuardMirror = step % 128;
        int parity = step % 2;
        int c = this.count;
        int step2 = next + 87;
        trackedStateIndex = step2 % 128;
        int parity2 = step2 % 2;
        return c;
    }

    public final void setCount(int v) {
        int step = trackedGuardMirror + 3;
        int next = trackedStateIndex = step % 128;
        int parity = step % 2;
        this.count = v;
        int step2 = next + 67;
        trackedGuardMirror = step2 % 128;
        if (step2 % 2 == 0) {
            int len = ((Object[]) null).length;
        }
    }

    public final int getIndex() {
        int step = trackedGuardMirror + 107;
        int next = trackedStateIndex = step % 128;
        int parity = step % 2;
        int idx = this.index;
        int step2 = next + 55;
        trackedGuardMirror = step2 % 128;
        int parity2 = step2 % 2;
        return idx;
    }

    public final void setIndex(int v) {
        int step = trackedGuardMirror + 65;
        trackedStateIndex = step % 128;
        boolean odd = step % 2 != 0;
        this.index = v;
        if (odd) {
            int len = ((Object[]) null).length;
        }
    }

    public final JSONObject toJson() throws Exception {
        JSONObject o = new JSONObject();
        try {
            // The puts run in a fixed order: label, stamp, count, index. An exception from any of
            // them skips the remaining puts and goes to the handler.
            o.put(decodeString("").intern(), this.label);
            o.put(decodeString("").intern(), this.stamp);
            o.put(decodeString("").intern(), this.count);
            o.put(decodeString("").intern(), this.index);
        } catch (Exception e) {
            String message = decodeString("").intern();
            Object[] args = {e.getMessage()};
            // Reports the failure through a reflectively resolved handler, then rethrows it.
            try {
                Class<?> clazz = (Class) ClassResolver.resolve(24, '\ud004', 4073);
                // The handler is called on a null receiver, so it must be static and accept
                // (Throwable, String, Object[]), and the array carries only the original
                // exception's message.
                clazz.getMethod("", new Class[]{Throwable.class, String.class, Object[].class}).invoke(null, new Object[]{e, message, args});
            } catch (Throwable t) {
                // A failure inside the handler comes wrapped in InvocationTargetException, so its
                // cause is preferred, and a lookup error without a cause is rethrown directly.
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw rethrow(cause);
                }
                throw rethrow(t);
            }
            // The original exception propagates only after the handler returns normally.
            throw e;
        }
        int base = trackedStateIndex;
        int step = base + 85;
        trackedGuardMirror = step % 128;
        int parity = step % 2;
        int step2 = base + 41;
        trackedGuardMirror = step2 % 128;
        int parity2 = step2 % 2;
        return o;
    }

    /**
     * Reads each of the four fields only when its key is present, so an input with only some keys
     * yields a record with the rest left at null or 0. getString, getLong and getInt throw
     * JSONException for values they cannot convert, and that exception goes to the shared catch
     * below.
     */
    public static TrackedRecord fromJson(JSONObject o) throws Exception {
        TrackedRecord r = new TrackedRecord();
        try {
            if (o.has(decodeString("").intern())) {
                r.label = o.getString(decodeString("").intern());
                int step = trackedGuardMirror + 121;
                trackedStateIndex = step % 128;
                int parity = step % 2;
            }
            if (o.has(decodeString("").intern())) {
                int step = trackedStateIndex + 91;
                trackedGuardMirror = step % 128;
                int parity = step % 2;
                r.stamp = o.getLong(decodeString("").intern());
            }
            if (o.has(decodeString("").intern())) {
                int step = trackedStateIndex + 115;
                trackedGuardMirror = step % 128;
                int parity = step % 2;
                r.count = o.getInt(decodeString("").intern());
            }
            if (o.has(decodeString("").intern())) {
                r.index = o.getInt(decodeString("").intern());
            }
            return r;
        } catch (Exception e) {
            String message = decodeString("").intern();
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
     * Uses the first character of data as a key and returns the remaining characters, each XORed
     * with a mask that depends on its position, so the result is one character shorter than the
     * input.
     */
    private static String decodeString(String data) {
        char[] e = null;
        if (data != null) {
            int step = trackedGuardMirror + 109;
            trackedStateIndex = step % 128;
            int parity = step % 2;
            e = data.toCharArray();
        }
        // The first character is the key for the rest.
        char key = e[0];
        char[] r = new char[e.length - 1];
        int i = 1;
        while (i < e.length) {
            int ti = trackedStateIndex + 33;
            trackedGuardMirror = ti % 128;
            if (ti % 2 == 0) {
                int outIdx = i / 0;
                int shifted = i >> key;
                r[outIdx] = (char) (int) ((e[i] & shifted) / trackedSalt);
                i += 2;
                continue;
            }
            // On this path input index i maps to output index i - 1, and the mask grows with
            // position. With key k, index 1 uses k and index 2 uses 2k, so a three-character input
            // gives two output characters.
            int outIdx = i - 1;
            int mult = i * key;
            // trackedSalt widens the XOR to long, and the (char)(int) cast then keeps only the low
            // 16 bits, so the upper bits of both the product and the salt drop out.
            r[outIdx] = (char) (int) ((e[i] ^ mult) ^ trackedSalt);
            i += 1;
        }
        String result = new String(r);
        int step = trackedStateIndex + 117;
        trackedGuardMirror = step % 128;
        if (step % 2 == 0) {
            int len = ((Object[]) null).length;
            return result;
        }
        return result;
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets checked exceptions escape without a throws clause, and the
        // RuntimeException return type lets callers write throw rethrow(x) so the compiler sees
        // that branch end.
        throw (T) thrown;
    }
}
