import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/**
 * Hierarchical HTTP cookie store persisted through {@link BaseCanvas}
 * under record -6.
 *
 * <h2>Storage shape</h2>
 * <pre>
 *   cookieStore
 *     ("S" or "H") + host     //  "S" for secure / "H" for insecure
 *       (cookie path)         //  longest-prefix match
 *         (cookie name -> value)   //  literal pairs from Set-Cookie
 * </pre>
 *
 * {@link #sendCookies} applies the best-matching cookies to the
 * outgoing request. {@link #receiveCookies} parses {@code Set-Cookie}
 * headers on the response and persists them.
 *
 * <h2>Record layout</h2>
 * <pre>
 *   int nHosts
 *   repeated nHosts times:
 *     UTF host key
 *     int nPaths
 *     repeated nPaths times:
 *       UTF path
 *       int nCookies
 *       repeated nCookies times:
 *         UTF name
 *         UTF value
 * </pre>
 */
public final class CookieJar {

    /**
     * Cookie store keyed by {@code "S"} or {@code "H"} plus host.
     * Each host slot maps cookie-path to the {@code Hashtable} of
     * name-&gt;value cookies.
     */
    private static final Hashtable cookieStore = new Hashtable(0);

    /** Set on the first call of {@link #load()}. */
    private static boolean loaded = false;

    /**
     * Add the matching cookies for the URL as a {@code cookie}
     * request header. The matcher tries, in order:
     * <ol>
     *   <li>secure subdomain + host (secure URLs only),</li>
     *   <li>secure host (secure URLs only),</li>
     *   <li>plain subdomain + host,</li>
     *   <li>plain host,</li>
     * </ol>
     * each with the longest matching path prefix.
     */
    public static void sendCookies(UrlParser url) {
        // One buffer is reused for building keys across the up to four lookups.
        StringBuffer scratch = new StringBuffer();
        Hashtable namePairs = null;
        if (url.isSecure()) {
            namePairs = findCookies(scratch, true, url.getSubdomain(), url.getHost(), url.getPath());
            if (namePairs == null) {
                namePairs = findCookies(scratch, true, null, url.getHost(), url.getPath());
            }
        }
        // The first table found wins; cookies from lower-ranked tables are not merged into it.
        if (namePairs == null) {
            namePairs = findCookies(scratch, false, url.getSubdomain(), url.getHost(), url.getPath());
        }
        if (namePairs == null) {
            namePairs = findCookies(scratch, false, null, url.getHost(), url.getPath());
        }
        if (namePairs != null) {
            StringBuffer header = new StringBuffer();
            Enumeration keys = namePairs.keys();
            while (keys.hasMoreElements()) {
                if (header.length() > 0) {
                    header.append(";");
                }
                String name = (String) keys.nextElement();
                String value = (String) namePairs.get(name);
                // An empty value, as stored for a valueless attribute, sends the bare name. The ==
                // compares references, so it only matches the "" literal stored by receiveCookies;
                // values read back from storage take the name=value form.
                if (value == "") {
                    header.append(name);
                } else {
                    header.append(name).append("=").append(value);
                }
            }
            HttpFetchTask.addHeader("cookie", header.toString());
        } else {
            // No cookie for this URL: the header set for an earlier request is emptied, and an
            // empty header is not sent.
            HttpFetchTask.addHeader("cookie", "");
        }
    }

    /**
     * Look up the cookie table for a host + (subdomain) combination
     * and return the best path-prefix match.
     *
     * @param scratch   buffer for key assembly (reused across calls)
     * @param secure    {@code true} to consult the secure store
     * @param subdomain leading subdomain segment or {@code null}
     * @param host      target host
     * @param path      request path
     */
    private static Hashtable findCookies(StringBuffer scratch, boolean secure,
                                         String subdomain, String host, String path) {
        scratch.setLength(0);
        if (secure) {
            scratch.append("S");
        } else {
            scratch.append("H");
        }
        if (subdomain != null) {
            scratch.append(subdomain);
        }
        scratch.append(host);
        Hashtable pathMap = (Hashtable) cookieStore.get(scratch.toString());
        if (pathMap == null) {
            return null;
        }

        Enumeration paths = pathMap.keys();
        String bestKey = null;
        while (paths.hasMoreElements()) {
            String candidate = (String) paths.nextElement();
            // The stored path keys end in "/", so "/a/" matches "/a/b" but not "/ab".
            if (path.startsWith(candidate)
                    && (bestKey == null || bestKey.length() < candidate.length())) {
                bestKey = candidate;
            }
        }
        return bestKey != null ? (Hashtable) pathMap.get(bestKey) : null;
    }

    /**
     * Process every {@code Set-Cookie} header on the response and
     * persist the new cookies. Stops after three consecutive missing
     * header keys.
     */
    public static void receiveCookies(UrlParser url, HttpConnection conn)
            throws IOException {
        int misses = 0;
        // Header indexes are probed past null keys. Three null keys in a row end the scan, which
        // allows gaps in the header numbering.
        for (int i = 0; misses < 3; ++i) {
            String key = conn.getHeaderFieldKey(i);
            if (key == null) {
                ++misses;
                continue;
            }
            // Any found key resets the miss count.
            misses = 0;
            if (StringTable.equalsIgnoreCase(key, "set-cookie")) {
                String value = conn.getHeaderField(i);
                String[] tokens = StringTable.split(value, ";");
                Hashtable<String, String> attrs = new Hashtable<String, String>(1);
                int j = 0;
                while (j < tokens.length) {
                    // Split at the first "=" only, so a value that itself contains "=" stays whole.
                    int eq = tokens[j].indexOf('=');
                    String[] pair = eq < 0 ? new String[] {tokens[j]}
                            : new String[] {tokens[j].substring(0, eq), tokens[j].substring(eq + 1)};
                    // Attribute names, after the first name=value pair, are lower-cased, which
                    // makes the removals in storeCookie match regardless of case. The cookie's own
                    // name keeps its case.
                    String name = j == 0 ? pair[0].trim() : pair[0].trim().toLowerCase();
                    if (pair.length == 1) {
                        attrs.put(name, "");
                    } else {
                        attrs.put(name, pair[1].trim());
                    }
                    ++j;
                }
                storeCookie(url, attrs);
            }
        }
        // Saving happens even when no Set-Cookie header was seen. save() calls load() first, so
        // the persisted cookies are merged before they are overwritten.
        save();
    }

    /**
     * Persist a single parsed cookie into the matching host -&gt;
     * path -&gt; name=value slot.
     */
    private static void storeCookie(UrlParser url, Hashtable attrs) {
        String domain = (String) attrs.remove("domain");
        String path = (String) attrs.remove("path");
        boolean secure = attrs.remove("secure") != null;
        // expires, max-age, httponly and samesite are dropped, so cookies never expire here.
        // Whatever remains is taken as the name=value pairs.
        attrs.remove("expires");
        attrs.remove("max-age");
        attrs.remove("httponly");
        attrs.remove("samesite");
        // A header carrying only attributes stores nothing.
        if (attrs.isEmpty()) {
            return;
        }
        if (domain != null) {
            String requestHost = url.getSubdomain() != null
                    ? url.getSubdomain() + url.getHost()
                    : url.getHost();
            // A domain that does not match the request host is rejected, so a response cannot
            // plant cookies for an unrelated host.
            if (!domainMatches(requestHost, domain)) {
                return;
            }
        }
        StringBuffer scratch = new StringBuffer();
        if (secure) {
            scratch.append("S");
        } else {
            scratch.append("H");
        }
        if (domain != null) {
            // The domain is keyed as lookups build a key, subdomain + host, from the domain read
            // as a URL: Domain=.example.com is found under the host ".example.com" of any of its
            // subdomains.
            UrlParser d = new UrlParser(domain.startsWith(".") ? domain.substring(1) : domain);
            if (d.getSubdomain() != null) {
                scratch.append(d.getSubdomain());
            }
            scratch.append(d.getHost());
        } else {
            if (url.getSubdomain() != null) {
                scratch.append(url.getSubdomain());
            }
            scratch.append(url.getHost());
        }
        String hostKey = scratch.toString();
        Hashtable hostBucket;
        hostBucket = (Hashtable) cookieStore.get(hostKey);
        if (hostBucket == null) {
            hostBucket = new Hashtable(1);
            cookieStore.put(hostKey, hostBucket);
        }

        scratch.setLength(0);
        // Paths are normalised to end in "/". A missing path or one without a leading slash
        // becomes the root "/".
        if (path != null && path.startsWith("/")) {
            scratch.append(path);
            if (!path.endsWith("/")) {
                scratch.append("/");
            }
        } else {
            scratch.append("/");
        }
        String pathKey = scratch.toString();
        Hashtable namePairs = (Hashtable) hostBucket.get(pathKey);
        if (namePairs == null) {
            // The attrs table itself becomes the stored name map.
            hostBucket.put(pathKey, attrs);
            return;
        }
        Enumeration newKeys = attrs.keys();
        while (newKeys.hasMoreElements()) {
            Object key = newKeys.nextElement();
            // Names that already exist are overwritten, and older names under the same path are
            // kept.
            namePairs.put(key, attrs.get(key));
        }
    }

    /**
     * {@code true} when {@code domain} (leading dot ignored) equals
     * {@code requestHost} or is a parent domain of it.
     */
    private static boolean domainMatches(String requestHost, String domain) {
        String d = domain.startsWith(".") ? domain.substring(1) : domain;
        // The request host is null-checked here, but the lower-casing below relies on domain not
        // being null.
        if (d.length() == 0 || requestHost == null) {
            return false;
        }
        String h = requestHost.toLowerCase();
        d = d.toLowerCase();
        return h.equals(d) || h.endsWith("." + d);
    }

    /**
     * Read the persisted cookies from record -6. Only the first call
     * does anything; no-op when no store is open or the record is
     * missing.
     */
    static void load() {
        if (loaded) {
            return;
        }
        // The flag is set before the store checks, so a failed first load is never retried.
        loaded = true;
        if (BaseCanvas.instance == null) {
            return;
        }
        byte[] data = BaseCanvas.loadRecords(-6);
        if (data == null) {
            return;
        }
        // The record is parsed through BaseCanvas's shared read cursor, which this call replaces.
        BaseCanvas.inputBytes = data;
        BaseCanvas.readPos = 0;

        // read nHosts
        int nHosts = BaseCanvas.readInt();
        while (nHosts-- > 0) {
            String host = BaseCanvas.readUTF();
            int nPaths;
            Hashtable pathMap = new Hashtable(nPaths = BaseCanvas.readInt());
            // The order of reads must match save() exactly: count, then key, then the nested
            // counts. Tables already in the jar are kept and filled in, so cookies received
            // before this load are merged, not replaced.
            if (cookieStore.containsKey(host)) {
                pathMap = (Hashtable) cookieStore.get(host);
            }
            cookieStore.put(host, pathMap);

            while (nPaths-- > 0) {
                String pathKey = BaseCanvas.readUTF();
                int nCookies;
                Hashtable nameMap = new Hashtable(nCookies = BaseCanvas.readInt());
                if (pathMap.containsKey(pathKey)) {
                    nameMap = (Hashtable) pathMap.get(pathKey);
                }
                pathMap.put(pathKey, nameMap);

                while (nCookies-- > 0) {
                    String name = BaseCanvas.readUTF();
                    String value = BaseCanvas.readUTF();
                    // A cookie received since is newer than the stored one and stays.
                    if (!nameMap.containsKey(name)) {
                        nameMap.put(name, value);
                    }
                }
            }
        }
    }

    /**
     * Serialise {@link #cookieStore} and overwrite record -6, or
     * delete the record when the store is empty.
     * See the class javadoc for the binary layout.
     */
    private static void save() {
        load();
        if (BaseCanvas.instance == null) {
            return;
        }
        if (cookieStore.isEmpty()) {
            // An empty jar removes the record instead of writing a zero host count.
            BaseCanvas.deleteRecords(-6);
            return;
        }
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(raw);
            out.writeInt(cookieStore.size());

            Enumeration hosts = cookieStore.keys();
            while (hosts.hasMoreElements()) {
                String host = (String) hosts.nextElement();
                out.writeUTF(host);
                Hashtable pathMap = (Hashtable) cookieStore.get(host);
                out.writeInt(pathMap.size());

                Enumeration paths = pathMap.keys();
                while (paths.hasMoreElements()) {
                    String pathKey = (String) paths.nextElement();
                    out.writeUTF(pathKey);
                    Hashtable nameMap = (Hashtable) pathMap.get(pathKey);
                    out.writeInt(nameMap.size());

                    Enumeration names = nameMap.keys();
                    while (names.hasMoreElements()) {
                        String name = (String) names.nextElement();
                        out.writeUTF(name);
                        out.writeUTF((String) nameMap.get(name));
                    }
                }
            }
            BaseCanvas.saveRecords(-6, raw.toByteArray());
        } catch (IOException ignored) {
            // Nothing is written when serialisation fails; the
            // in-memory store stays as it is.
        }
    }
}
