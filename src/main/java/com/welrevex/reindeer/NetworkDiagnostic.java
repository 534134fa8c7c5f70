/*
 * Builds a plain-text network report for the app by running a fixed sequence of blocking checks
 * and appending each result as a line. The checks cover device network state, general internet
 * reachability, the discovery URLs, each relay root host, the root API and the saved route.
 * buildReport first fixes totalSteps, then every check calls step, which reports a percentage
 * through the ProgressListener before the work runs. The TCP and HTTP probes return Result values
 * whose toString gives the text of each report line, and HTTPS probes trust a CA bundled in the
 * app assets.
 */
package com.welrevex.reindeer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.ProgressListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class NetworkDiagnostic {

    /**
     * Timeout in milliseconds for socket connects and for HTTP connect and read, so a silently
     * dropped probe costs about 8 s per phase rather than hanging.
     */
    private static final int TIMEOUT = 8000;
    /**
     * Each pattern matches a key with its leading ampersand up to, but not including, the next
     * ampersand, so removing a match leaves the parameters around it joined.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("&username_encoded=[^&]*");
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("&password_encrypted=[^&]*");

    public final Context context;
    public final ProgressListener progress;
    /**
     * Starts at 1 so step cannot divide by zero before buildReport sets the real count.
     */
    public int totalSteps = 1;
    public int doneSteps = 0;
    /**
     * Filled by the DNS lookup for each root in turn and reset to empty when a lookup fails, so
     * the later loops over it add no lines for an unresolved root.
     */
    public InetAddress[] lastAddresses = new InetAddress[0];

    /**
     * Blocks for the whole run, because every probe is synchronous and a dropped connection can
     * take up to TIMEOUT per phase.
     */
    public static String buildReport(AppCompatActivity activity, ProgressListener progress) {
        NetworkDiagnostic d = new NetworkDiagnostic(activity.getApplicationContext(), progress);
        StringBuilder sb = new StringBuilder();

        // LinkedHashSet keeps insertion order and drops duplicates, so the current root is probed
        // first and a fallback host equal to it is probed only once.
        LinkedHashSet<String> roots = new LinkedHashSet<>();
        addHost(roots, Const.getRootIp(d.context));
        // A null app name becomes an empty string, so neither keyword matches and the last pair of
        // hosts is used.
        String appName = Const.APP_NAME == null ? "" : Const.APP_NAME.toLowerCase();
        if (appName.contains("xdeer")) {
            addHost(roots, "xrt1.relay.example");
            addHost(roots, "xrt2.relay.example");
        } else if (appName.contains("ladder")) {
            addHost(roots, "lrt1.relay.example");
            addHost(roots, "lrt2.relay.example");
        } else {
            addHost(roots, "root.relay.example");
            addHost(roots, "rrt2.relay.example");
        }
        String dnsDefaultUrl = d.context.getString(R.string.DNS_URL_DEFAULT);
        // A malformed discovery URL throws here and is skipped, so it adds no root.
        try {
            addHost(roots, new URL(dnsDefaultUrl).getHost());
        } catch (Exception ignored) {
        }
        ArrayList<String> rootList = new ArrayList<>(roots);
        // Counts the step calls made below: 3 TCP plus 2 discovery checks, 6 per root, 3 root API
        // fetches and the route checks. With 3 roots and no saved profile the total is 5 + 18 + 3
        // = 26.
        d.totalSteps = 5 + rootList.size() * 6 + 3 + getRouteSteps(d.context);

        sb.append(Const.APP_NAME).append(" network diagnostic\n");
        sb.append("client: ").append(d.safeClientParameters()).append("\n");
        sb.append("network: ").append(Tools.getNetworkType(d.context)).append(",")
                .append(Tools.getLocalIpAddress()).append("\n");
        sb.append("current root: ").append(Const.getRootIp(d.context)).append("\n\n");

        sb.append("== device network ==\n");
        // One try covers the whole block, so an exception midway keeps the lines already written
        // and adds a failure line with 0 ms.
        try {
            ConnectivityManager cm = (ConnectivityManager) d.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network active = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
            LinkProperties props = active == null ? null : cm.getLinkProperties(active);
            sb.append("active transports: ");
            if (caps == null) {
                sb.append("unknown");
            } else {
                StringBuilder transports = new StringBuilder();
                addTransport(transports, caps, NetworkCapabilities.TRANSPORT_WIFI, "wifi");
                addTransport(transports, caps, NetworkCapabilities.TRANSPORT_CELLULAR, "cellular");
                addTransport(transports, caps, NetworkCapabilities.TRANSPORT_VPN, "vpn");
                addTransport(transports, caps, NetworkCapabilities.TRANSPORT_ETHERNET, "ethernet");
                sb.append(transports.length() == 0 ? "none" : transports.toString());
            }
            sb.append("\n");
            sb.append("vpn active: ").append(caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)).append("\n");
            sb.append("dns servers: ").append(props == null ? "unknown" : dnsServers(props)).append("\n");
            // Settings.Global.getString returns null for an unset key, which StringBuilder writes
            // as "null".
            sb.append("private dns mode: ").append(Settings.Global.getString(d.context.getContentResolver(), "private_dns_mode")).append("\n");
            sb.append("private dns specifier: ").append(Settings.Global.getString(d.context.getContentResolver(), "private_dns_specifier")).append("\n");
        } catch (Exception e) {
            sb.append("network properties: ").append(Result.fail(0, e)).append("\n");
        }

        sb.append("proxy: ");
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        // Only the JVM proxy properties are read, and the port is shown as it stands, even when it
        // is null.
        sb.append(proxyHost == null ? "system none" : "system " + proxyHost + ":" + proxyPort).append(", ");
        try {
            // Shows which proxies the default selector would pick for an HTTPS URL to the relay
            // domain.
            List<Proxy> selected = ProxySelector.getDefault().select(new URI("https://root.relay.example"));
            sb.append("selector ").append(selected);
        } catch (Exception e) {
            sb.append("selector ").append(Result.fail(0, e));
        }
        sb.append("\n\n");

        sb.append("== internet ==\n");
        d.appendTcp(sb, "internet tcp www.baidu.com:80", "www.baidu.com", 80);
        d.appendTcp(sb, "internet tcp www.baidu.com:443", "www.baidu.com", 443);
        d.appendTcp(sb, "internet tcp " + Const.getInternetCheckIp() + ":53", Const.getInternetCheckIp(), 53);
        sb.append("\n");

        sb.append("== discovery ==\n");
        // A fetch counts as OK whenever any HTTP status arrives, including 4xx or 5xx, so the
        // status code in the detail has to be read to judge the reply.
        d.appendFetch(sb, "discovery default", d.context.getString(R.string.DNS_URL_DEFAULT) + "?" + d.safeClientParameters(), true);
        d.appendFetch(sb, "discovery vip", d.context.getString(R.string.DNS_URL_VIP) + "?" + d.safeClientParameters(), true);
        sb.append("\n");

        for (String root : rootList) {
            sb.append("== root ").append(root).append(" ==\n");
            d.step("dns " + root);
            long t = System.currentTimeMillis();
            Result dns;
            try {
                // All addresses are kept, so a host with both IPv4 and IPv6 records is probed on
                // each of them below.
                d.lastAddresses = InetAddress.getAllByName(root);
                StringBuilder ipText = new StringBuilder();
                for (InetAddress address : d.lastAddresses) {
                    if (ipText.length() > 0) ipText.append(",");
                    ipText.append(address.getHostAddress());
                }
                dns = new Result(System.currentTimeMillis() - t, ipText.toString(), true);
            } catch (Exception e) {
                d.lastAddresses = new InetAddress[0];
                dns = Result.fail(System.currentTimeMillis() - t, e);
            }
            // A local copy is taken so the checks below use this root's lookup result.
            InetAddress[] addresses = d.lastAddresses;
            d.step("tcp " + root + ":80");
            // Connecting by host name resolves the name again inside InetSocketAddress, so the
            // time reported includes that lookup.
            Result tcp80 = tcp(d, root, 80);
            d.step("tcp " + root + ":443");
            Result tcp443 = tcp(d, root, 443);
            d.step("http " + root);
            Result http = fetch(d, "http://" + root + "/echo_ip", true);
            d.step("https " + root);
            Result https = fetch(d, "https://" + root + "/echo_ip", true);

            sb.append("dns: ").append(dns).append("\n");
            boolean hasIpv4 = false;
            boolean hasIpv6 = false;
            for (InetAddress address : addresses) {
                // Textual IPv6 addresses always contain a colon and IPv4 ones never do, which is
                // enough to sort them by family.
                if (address.getHostAddress().indexOf(':') >= 0) {
                    hasIpv6 = true;
                } else {
                    hasIpv4 = true;
                }
            }
            sb.append("address family: ipv4=").append(hasIpv4).append(", ipv6=").append(hasIpv6).append("\n");
            sb.append("tcp 80: ").append(tcp80).append("\n");
            sb.append("tcp 443: ").append(tcp443).append("\n");
            d.step("direct ip tcp " + root);
            // Two connects per resolved address are made here, but only one step was counted for
            // the whole loop, so the progress bar stalls while these run.
            for (InetAddress address : addresses) {
                sb.append("ip tcp ").append(address.getHostAddress()).append(":80: ").append(tcp(address, 80)).append("\n");
                sb.append("ip tcp ").append(address.getHostAddress()).append(":443: ").append(tcp(address, 443)).append("\n");
            }
            sb.append("http: ").append(http).append("\n");
            sb.append("https: ").append(https).append("\n");
            sb.append("diagnosis: ");
            // The first matching case wins. For example, DNS OK with port 80 open and 443 closed
            // reports the 443 message. DNS OK with 80 closed, 443 open and HTTPS OK, but HTTP
            // failing, matches no case and reports unknown.
            if (!dns.ok) {
                sb.append(d.context.getString(R.string.network_diagnostic_dns_blocked));
            } else if (tcp80.ok && !tcp443.ok) {
                sb.append(d.context.getString(R.string.network_diagnostic_443_blocked));
            } else if (!tcp80.ok && !tcp443.ok) {
                sb.append(d.context.getString(R.string.network_diagnostic_ip_blocked));
            } else if (tcp443.ok && !https.ok) {
                sb.append(d.context.getString(R.string.network_diagnostic_tls_failed));
            } else if (http.ok && https.ok) {
                sb.append(d.context.getString(R.string.network_diagnostic_ok));
            } else {
                sb.append(d.context.getString(R.string.network_diagnostic_unknown));
            }
            sb.append("\n\n");
        }

        sb.append("== root api ==\n");
        String rootIp = Const.getRootIp(d.context);
        // These URLs put the bare root address in the host part, and they still connect because
        // fetch's hostname verifier accepts every name.
        d.appendFetch(sb, "root api app_version", "https://" + rootIp + "/account/app_version.json?" + d.safeClientParameters(), false);
        d.appendFetch(sb, "root api routes", "https://" + rootIp + "/routes.json?" + d.safeClientParameters(), false);
        String uuid;
        try {
            // Falls back to the literal "unknown" so the third API fetch still runs and the step
            // count stays as planned.
            uuid = Tools.getDeviceUUID(d.context);
        } catch (Exception ignored) {
            uuid = "unknown";
        }
        d.appendFetch(sb, "root api ssc", "https://" + rootIp + "/ssc/" + uuid + ".json?" + d.safeClientParameters(), false);
        sb.append("\n");

        JSONObject profile = Tools.getPrefJson(d.context, "current_profile");
        // With no saved profile, getRouteSteps counted zero route steps, so the progress report
        // can jump straight to 100 here.
        if (profile == null) {
            sb.append("== route ==\n");
            sb.append(d.context.getString(R.string.network_diagnostic_no_route)).append("\n\n");
            progress.onProgress(100, d.context.getString(R.string.done));
            return sb.toString();
        }

        JSONObject server = profile.optJSONObject("server");
        // optString with a null default yields null for a missing key, and the server line then
        // shows "null".
        String serverIp = server == null ? null : server.optString("ip", null);
        int port = profile.optInt("port", 0);
        sb.append("== route ==\n");
        sb.append("server: ").append(serverIp).append(":").append(port).append("\n");
        // These two conditions must stay identical to the ones in getRouteSteps, or the planned
        // step total will not match the steps actually run.
        if (serverIp != null && serverIp.length() > 0 && port > 0) {
            d.appendTcp(sb, "route tcp " + serverIp + ":" + port, serverIp, port);
        }
        String simuse = profile.optString("simuse_control_server", null);
        if (simuse != null && simuse.length() > 0) {
            d.appendTcp(sb, "route simuse " + simuse + ":80", simuse, 80);
        }
        sb.append("\n");
        progress.onProgress(100, d.context.getString(R.string.done));
        return sb.toString();
    }

    public static void addHost(LinkedHashSet<String> roots, String host) {
        // Null and blank hosts are skipped, and names are trimmed before the set compares them, so
        // " a " and "a" count as one root.
        if (host != null && host.trim().length() > 0) {
            roots.add(host.trim());
        }
    }

    // Number of route checks the current profile will add to the report.
    private static int getRouteSteps(Context context) {
        // Repeats buildReport's route checks without running them, returning 0, 1 or 2.
        JSONObject profile = Tools.getPrefJson(context, "current_profile");
        if (profile == null) {
            return 0;
        }
        int steps = 0;
        JSONObject server = profile.optJSONObject("server");
        String serverIp = server == null ? null : server.optString("ip", null);
        int port = profile.optInt("port", 0);
        if (serverIp != null && serverIp.length() > 0 && port > 0) {
            steps++;
        }
        String simuse = profile.optString("simuse_control_server", null);
        if (simuse != null && simuse.length() > 0) {
            steps++;
        }
        return steps;
    }

    public static void addTransport(StringBuilder sb, NetworkCapabilities caps, int transport, String name) {
        // Appends the label only when the network has that transport, comma-separated. A VPN over
        // Wi-Fi, for example, gives "wifi,vpn".
        if (caps.hasTransport(transport)) {
            if (sb.length() > 0) sb.append(",");
            sb.append(name);
        }
    }

    public static String dnsServers(LinkProperties props) {
        // Joins the DNS server addresses of the active link with commas, or returns "none" when
        // the list is empty.
        StringBuilder sb = new StringBuilder();
        for (InetAddress address : props.getDnsServers()) {
            if (sb.length() > 0) sb.append(",");
            sb.append(address.getHostAddress());
        }
        return sb.length() == 0 ? "none" : sb.toString();
    }

    public String safeClientParameters() {
        // Strips the encoded username and encrypted password from the client query string before
        // it is printed or sent. For example, "a=1&username_encoded=x&b=2" becomes "a=1&b=2".
        String parameters = Tools.getClientParameters(context);
        parameters = USERNAME_PATTERN.matcher(parameters).replaceAll("");
        parameters = PASSWORD_PATTERN.matcher(parameters).replaceAll("");
        return parameters;
    }

    public void appendFetch(StringBuilder sb, String name, String url, boolean captureFirstLine) {
        // The URL goes into the report, while name is shown only as the progress label.
        sb.append(url).append(": ");
        step(name);
        sb.append(fetch(this, url, captureFirstLine)).append("\n");
    }

    public void appendTcp(StringBuilder sb, String name, String host, int port) {
        // The host and port are written before the probe runs, so the result lands on the same
        // line.
        sb.append(host).append(":").append(port).append(": ");
        step(name);
        sb.append(tcp(this, host, port)).append("\n");
    }

    public NetworkDiagnostic(Context context, ProgressListener progress) {
        this.context = context;
        this.progress = progress;
    }

    // Reports progress for the step about to run, capped below 100 until the end.
    private void step(String name) {
        // Uses the count of steps finished before this one. For example, with 26 steps, the 14th
        // call shows 13*100/26 = 50. The cap at 99 leaves 100 for buildReport's final call.
        int p = Math.min(99, doneSteps * 100 / totalSteps);
        progress.onProgress(p, name);
        doneSteps++;
    }

    private static Result fetch(NetworkDiagnostic d, String url, boolean captureFirstLine) {
        long t = System.currentTimeMillis();
        HttpURLConnection c = null;
        try {
            // A URL without an http or https scheme would make this cast throw ClassCastException,
            // which is caught and reported as a failure.
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(TIMEOUT);
            c.setReadTimeout(TIMEOUT);
            if (c instanceof HttpsURLConnection) {
                HttpsURLConnection hc = (HttpsURLConnection) c;
                // The SSL context is rebuilt from the asset on every HTTPS fetch, so a missing or
                // unreadable ca.crt turns each HTTPS probe into a failure.
                hc.setSSLSocketFactory(d.sslContext().getSocketFactory());
                hc.setHostnameVerifier((host, session) -> true);
            }
            // getResponseCode performs the request, so the elapsed time covers connect, TLS and
            // the response headers.
            int code = c.getResponseCode();
            return new Result(System.currentTimeMillis() - t, code + (captureFirstLine ? " " + readFirstLine(c) : ""), true);
        } catch (Exception e) {
            return Result.fail(System.currentTimeMillis() - t, e);
        } finally {
            // Runs on success and failure, after readFirstLine has already consumed the body.
            if (c != null) c.disconnect();
        }
    }

    public static String readFirstLine(HttpURLConnection c) {
        try {
            // HttpURLConnection throws here for error statuses, and the catch then returns an
            // empty line, so a 404 shows only its code.
            BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
            String line = br.readLine();
            br.close();
            // Caps the captured line at 160 characters to keep report lines short.
            if (line != null && line.length() > 160) return line.substring(0, 160);
            return line == null ? "" : line;
        } catch (Exception e) {
            return "";
        }
    }

    private static Result tcp(NetworkDiagnostic d, String host, int port) {
        long t = System.currentTimeMillis();
        Socket s = new Socket();
        try {
            // An unresolvable host leaves the InetSocketAddress unresolved, and connect then
            // throws, giving a failed Result.
            s.connect(new InetSocketAddress(host, port), TIMEOUT);
            return new Result(System.currentTimeMillis() - t, "connected", true);
        } catch (Exception e) {
            return Result.fail(System.currentTimeMillis() - t, e);
        } finally {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static Result tcp(InetAddress address, int port) {
        long t = System.currentTimeMillis();
        Socket s = new Socket();
        try {
            // Skips name resolution, so it tests reachability of one specific address.
            s.connect(new InetSocketAddress(address, port), TIMEOUT);
            return new Result(System.currentTimeMillis() - t, "connected", true);
        } catch (Exception e) {
            return Result.fail(System.currentTimeMillis() - t, e);
        } finally {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }

    public SSLContext sslContext() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Reads a single X.509 certificate from the app assets. The stream is closed even when
        // parsing fails.
        InputStream is = context.getAssets().open("ca.crt");
        Certificate ca;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            ca = factory.generateCertificate(is);
        } finally {
            is.close();
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null makes an empty in-memory store, so the bundled certificate becomes the
        // only trust anchor for these connections.
        store.load(null, null);
        store.setCertificateEntry("root", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null key managers and a null random source tell SSLContext to use its defaults, so no
        // client certificate is offered.
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    /**
     * Immutable outcome of one probe: whether it succeeded, the elapsed milliseconds and a text
     * detail.
     */
    public static final class Result {
        public final boolean ok;
        public final long ms;
        public final String detail;

        public Result(long ms, String detail, boolean ok) {
            this.ok = ok;
            this.ms = ms;
            this.detail = detail;
        }

        public static Result fail(long ms, Exception e) {
            // The detail is the exception's simple class name and message, and a null message
            // prints as "null".
            return new Result(ms, e.getClass().getSimpleName() + ": " + e.getMessage(), false);
        }

        @Override
        public String toString() {
            // Formats as status, time and detail, for example "OK 42ms connected".
            return (ok ? "OK " : "FAIL ") + ms + "ms " + detail;
        }
    }
}
