/**
 * HTTP Basic {@code Authorization: Basic ...} value builder.
 *
 * <p>Given a {@code user:password} pair this Base64-encodes the
 * concatenation behind a {@code "Basic "} prefix in the internal
 * buffer.</p>
 *
 * <p>Base64 uses the standard RFC 4648 alphabet
 * {@code ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/}
 * lazily initialised to {@link Base64Tables#alphabet} on first
 * call. Output length is {@code 4 * ceil(n/3)} with {@code =}
 * padding.</p>
 *
 * <h2>Encoding algorithm</h2>
 * <pre>
 *   each 3-byte group is read as a 24-bit value and emitted as
 *   four 6-bit alphabet characters.
 *
 *   A trailing 1- or 2-byte group is emitted as two or three
 *   alphabet characters, padded with '=' to four.
 * </pre>
 */
public final class BasicAuthBuilder {

    /** Task runner; disabled on construction. */
    private final TaskRunner runner = new TaskRunner();

    /** Reusable scratch buffer for the {@code user:pass} staging. */
    private final StringBuffer buffer;

    public BasicAuthBuilder() {
        runner.enabled = false;
        buffer = new StringBuffer();
        buffer.ensureCapacity(64);
    }

    /**
     * Build the HTTP Basic auth value in the internal buffer.
     *
     * @param user     username (non-null)
     * @param password password (non-null, may be empty)
     */
    public final void setBasicAuth(String user, String password) {
        // ---- Stage "user:password" into the shared buffer ------------
        buffer.setLength(0);
        buffer.append(user).append(':').append(password);
        String pair = buffer.toString();
        buffer.setLength(0);
        buffer.append("Basic ");

        // getBytes uses the platform default charset, so non-ASCII credentials can encode
        // differently from device to device.
        byte[] bytes = pair.getBytes();   // platform default encoding
        int len;
        if ((len = bytes.length) != 0) {
            // ceil(len/3)*4: 5 bytes give ((4/3)+1)*4 = 8 characters.
            int outLen = (((len - 1) / 3) + 1) << 2;
            buffer.ensureCapacity(buffer.length() + outLen);

            // The tables are static and filled lazily without locking.
            if (Base64Tables.alphabet == null) {
                Base64Tables.alphabet = new byte[64];
                // copy the alphabet into the byte table
                byte[] tbl = Base64Tables.alphabet;
                String ALPH = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
                for (int j = 0; j < 64; j++) {
                    tbl[j] = (byte) ALPH.charAt(j);
                }
            }
            if (Base64Tables.outChars == null) {
                Base64Tables.outChars = new char[4];
            }

            // 3-byte groups
            int fullLen = (len / 3) * 3;
            int pos = 0;
            while (pos < fullLen) {
                int chunk =
                        ((bytes[pos++] & 0xFF) << 16) |
                                ((bytes[pos++] & 0xFF) << 8) |
                                ((bytes[pos++] & 0xFF));
                Base64Tables.outChars[0] = (char) Base64Tables.alphabet[(chunk >>> 18) & 63];
                Base64Tables.outChars[1] = (char) Base64Tables.alphabet[(chunk >>> 12) & 63];
                Base64Tables.outChars[2] = (char) Base64Tables.alphabet[(chunk >>> 6) & 63];
                Base64Tables.outChars[3] = (char) Base64Tables.alphabet[chunk & 63];
                // append(char[]) copies the characters, so reusing outChars for the next group is
                // fine.
                buffer.append(Base64Tables.outChars);
            }

            // trailing group (1 or 2 bytes left)
            int rem = len - fullLen;
            if (rem > 0) {
                // The remaining 8 or 16 bits are placed in an 18-bit value: the first byte goes to
                // bits 10..17 and an optional second byte to bits 2..9. The low 2 bits are 0, as
                // Base64 padding requires.
                int chunk =
                        ((bytes[fullLen] & 0xFF) << 10) |
                                (rem == 2
                                        ? ((bytes[len - 1] & 0xFF) << 2)
                                        : 0);
                // chunk >> 12 is at most 63, so no mask is needed.
                Base64Tables.outChars[0] = (char) Base64Tables.alphabet[chunk >> 12];
                Base64Tables.outChars[1] = (char) Base64Tables.alphabet[(chunk >>> 6) & 63];
                Base64Tables.outChars[2] = rem == 2
                        ? (char) Base64Tables.alphabet[chunk & 63]
                        : '=';
                Base64Tables.outChars[3] = '=';
                buffer.append(Base64Tables.outChars);
            }
        }

        // The built value goes out with every request as its Authorization header.
        HttpFetchTask.addHeader("Authorization", buffer.toString());
    }
}
