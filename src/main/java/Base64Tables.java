/**
 * Lazy, shared Base64 encoding tables used by
 * {@link BasicAuthBuilder}. The tables are initialised on demand the
 * first time a Base64-encoded value is built.
 */
public final class Base64Tables {
    /** 64-entry Base64 alphabet lookup, lazily initialised. */
    public static byte[] alphabet;

    /** Scratch output buffer for 4 Base64 chars per 3 input bytes. */
    public static char[] outChars;

    /**
     * Only static fields are used, so instances are never needed.
     */
    private Base64Tables() {}
}
