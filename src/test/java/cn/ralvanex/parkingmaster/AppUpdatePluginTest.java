/*
 * Tests the AppUpdate plugin through the Capacitor bridge against a local HTTPS server that serves
 * a fixed 4096-byte package. Before each test the server sends the whole package without pausing,
 * install permission is off, and the installed app and the downloaded archive share one signer,
 * with the archive reporting this app's package name and version code 8036. Tests call status,
 * download, cancel, install or exitApp, then check the answer, the progress events, the files in
 * the cache's updates folder and the "app-update" preferences. Single tests change the served
 * bytes, pause the server mid-response or alter the archive's reported info to reach each
 * rejection.
 */
package cn.ralvanex.parkingmaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Process;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AppUpdatePluginTest extends BridgeTest {
    private static final String VERSION = "0.8.36";
    private static final String URL = "https://cdn.releases.example/parking-master/releases/0.8.36/Parking-Master-Pro-0.8.36-android.apk";
    /**
     * Filled once from a seeded Random, so every run serves and hashes the same content.
     */
    private static final byte[] PACKAGE = new byte[4096];
    /**
     * Static and started on the first setup only, so all tests in the class share one server and
     * port.
     */
    private static HttpsServer server;
    /** What the server sends; when hold is set it sends the first 1024 bytes, counts down sent, then waits. */
    private static volatile byte[] served;
    /**
     * Only the cancel test sets these; sent lets the test know a download is under way, and hold
     * decides when the server finishes.
     */
    private static volatile CountDownLatch hold, sent;

    private ShadowPackageManager packages;
    private File updates;

    /** Serves the update over HTTPS on 127.0.0.1:443 with a certificate for the release hosts, which the hosts file points here. */
    private static void startServer() throws Exception {
        // Later setups return here, so the package bytes and TLS setup are made once.
        if (server != null) return;
        new Random(8036).nextBytes(PACKAGE);
        File store = File.createTempFile("releases", ".p12");
        // Only the temporary name is kept, so keytool creates the keystore file itself.
        store.delete();
        java.lang.Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "releases",
                "-keyalg", "RSA", "-dname", "CN=cdn.releases.example", "-ext", "SAN=dns:cdn.releases.example,dns:mirror.releases.example",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
        // A nonzero keytool exit would leave no key to load, so setup stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, "changeit".toCharArray()); }
        // The client trust store holds just the generated certificate, built in memory rather than
        // loaded from a file.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("releases", keys.getCertificate("releases"));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext serverSide = SSLContext.getInstance("TLS"), clientSide = SSLContext.getInstance("TLS");
        serverSide.init(keyManagers.getKeyManagers(), null, null);
        clientSide.init(null, trustManagers.getTrustManagers(), null);
        // HttpsURLConnection connections opened afterwards in this JVM use this factory by
        // default, so they accept the generated certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientSide.getSocketFactory());
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverSide));
        server.createContext("/", exchange -> {
            // Both volatile fields are read once per request, so a test changing them mid-request
            // does not mix two settings in one response.
            byte[] body = served;
            CountDownLatch wait = hold;
            // The declared length is the full body even when held, so a client sees a short body
            // if it stops reading early.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Held path: the first 1024 bytes are flushed so the client has started reading,
                // then the server waits up to 20 seconds for the test to release it.
                if (wait != null) { out.write(body, 0, 1024); out.flush(); sent.countDown(); wait.await(20, TimeUnit.SECONDS); }
                // The offset is 0 when not held and 1024 when held, so together the writes send
                // each byte once; e.g. 4096 bytes held go as 1024 then 3072.
                out.write(body, wait == null ? 0 : 1024, body.length - (wait == null ? 0 : 1024));
            } catch (Exception ignored) {
                // The client went away.
            }
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() { if (server != null) server.stop(0); }

    @Before
    public void start() throws Exception {
        startServer();
        // These statics persist between tests, so the normal package and no pause are restored
        // each time.
        served = PACKAGE;
        hold = null;
        startBridge();
        packages = shadowOf(activity.getPackageManager());
        // Robolectric keeps this across tests; a device starts without it.
        packages.setCanRequestPackageInstalls(false);
        // Signer 0a0b0c matches the default archive signer below, so the signature check passes
        // unless a test changes the archive.
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signing("0a0b0c");
        updates = new File(activity.getCacheDir(), "updates");
        // Registered before any test calls download, so the plugin's archive checks see this app's
        // package by default.
        archive(activity.getPackageName(), VERSION, 8036, "0a0b0c");
    }

    /**
     * Builds SigningInfo holding the one given signature, set through its Robolectric shadow.
     */
    private static SigningInfo signing(String signer) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {new Signature(signer)});
        return info;
    }

    /** What the package manager reads from the downloaded archive, before and after its rename. */
    private void archive(String packageName, String versionName, long versionCode, String signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.setLongVersionCode(versionCode);
        info.signingInfo = signing(signer);
        packages.setPackageArchiveInfo(new File(updates, "update.part").getAbsolutePath(), info);
        packages.setPackageArchiveInfo(new File(updates, "update.apk").getAbsolutePath(), info);
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Masking makes each byte two lowercase hex digits, 00 to ff, so a SHA-256 digest gives 64
        // characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }

    private static String options(String url, String version, String sha256, int size) {
        // The JSON is joined without escaping, so the values must not contain quotes or
        // backslashes; size goes in unquoted as a number.
        return "{\"url\":\"" + url + "\",\"version\":\"" + version + "\",\"sha256\":\"" + sha256 + "\",\"size\":" + size + "}";
    }

    private JSObject download() throws Exception {
        // Sends the correct digest and a size of 4096 for the served package, so with default
        // setup it succeeds.
        return call("AppUpdate", "download", options(URL, VERSION, sha256(PACKAGE), PACKAGE.length));
    }

    private SharedPreferences records() { return activity.getSharedPreferences("app-update", Context.MODE_PRIVATE); }

    private static void assertRejected(String message, JSObject answer) throws Exception {
        assertFalse(answer.getBool("success"));
        assertEquals(message, answer.getJSObject("error").getString("message"));
    }

    /**
     * Checks both the status answer and the disk, so neither a finished nor a partial file may
     * remain.
     */
    private void assertNothingReady() throws Exception {
        assertFalse(call("AppUpdate", "status", "{}").getJSObject("data").getBool("ready"));
        assertFalse(new File(updates, "update.apk").exists());
        assertFalse(new File(updates, "update.part").exists());
    }

    @Test
    public void statusReportsNothingThenTheDownloadedVersion() throws Exception {
        JSObject before = call("AppUpdate", "status", "{}").getJSObject("data");
        assertFalse(before.getBool("ready"));
        assertFalse(before.getBool("busy"));
        assertFalse(before.getBool("permission"));
        assertEquals("", before.getString("version"));
        // Only the key's presence is checked, since its value depends on the host.
        assertTrue(before.has("installedSize"));
        download();
        JSObject after = call("AppUpdate", "status", "{}").getJSObject("data");
        assertTrue(after.getBool("ready"));
        assertEquals(VERSION, after.getString("version"));
    }

    @Test
    public void downloadKeepsCheckedPackageWithProgress() throws Exception {
        // The listener's callback id then receives each progress event as another answer.
        String listener = post("AppUpdate", "addListener", "{\"eventName\":\"progress\"}");
        JSObject answer = download();
        assertTrue(answer.getBool("success"));
        assertTrue(answer.getJSObject("data").getBool("ready"));
        List<String> stages = new ArrayList<>();
        // answers returns every message for the id in order, so the stages show the order in which
        // progress was reported.
        for (JSObject event : answers(listener)) stages.add(event.getJSObject("data").getString("stage"));
        assertEquals(List.of("download", "verify", "ready"), stages);
        assertArrayEquals(PACKAGE, Files.readAllBytes(new File(updates, "update.apk").toPath()));
        assertEquals(sha256(PACKAGE), records().getString("sha256", ""));
        assertEquals(VERSION, records().getString("version", ""));
        assertEquals(PACKAGE.length, records().getLong("size", 0));
    }

    @Test
    public void cancelStopsDownloadOrDiscardsStoredPackage() throws Exception {
        hold = new CountDownLatch(1);
        sent = new CountDownLatch(1);
        // Posted without waiting, since the answer only comes after the server is released.
        String running = post("AppUpdate", "download", options(URL, VERSION, sha256(PACKAGE), PACKAGE.length));
        // Waiting for the first 1024 bytes ensures cancel hits a download already in progress.
        assertTrue(sent.await(20, TimeUnit.SECONDS));
        assertTrue(call("AppUpdate", "cancel", "{}").getBool("success"));
        // The server is released only after cancel, so the download cannot have finished first.
        hold.countDown();
        assertRejected("已取消下载", answer(running));
        assertNothingReady();

        // Without this reset the second download would pause again, because sent is already
        // counted down and nothing would release hold.
        hold = null;
        assertTrue(download().getBool("success"));
        // Cancel with no download running discards the stored package and its records.
        assertTrue(call("AppUpdate", "cancel", "{}").getBool("success"));
        assertNothingReady();
        assertFalse(records().contains("sha256"));
    }

    @Test
    public void installAsksForPermissionThenOpensInstaller() throws Exception {
        download();
        // Permission was turned off in setup, so the first install opens the unknown-sources
        // settings for this package.
        assertTrue(call("AppUpdate", "install", "{}").getJSObject("data").getBool("permissionRequired"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:cn.ralvanex.parkingmaster", settings.getDataString());

        packages.setCanRequestPackageInstalls(true);
        // With permission the installer gets a content URI from the file provider, the package
        // MIME type and a read grant.
        assertTrue(call("AppUpdate", "install", "{}").getJSObject("data").getBool("installerOpened"));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://cn.ralvanex.parkingmaster.fileprovider/updates/update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void exitAppResolvesThenEndsTask() throws Exception {
        assertTrue(call("AppUpdate", "exitApp", "{}").getBool("success"));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void firstLoadRemovesPartialDownloadAndRunningVersion() throws Exception {
        updates.mkdirs();
        new File(updates, "update.part").createNewFile();
        new File(updates, "update.apk").createNewFile();
        // The records name the running version, which the first load treats as already installed.
        records().edit().putString("sha256", sha256(PACKAGE)).putString("version", BuildConfig.VERSION_NAME).putLong("size", 0).commit();
        // A new process: the once-per-process flag starts unset.
        ((AtomicBoolean) ReflectionHelpers.getStaticField(AppUpdatePlugin.class, "cacheChecked")).set(false);
        // A second bridge start runs the plugin's first load against the planted files.
        startBridge();
        assertNothingReady();
        assertTrue(records().getAll().isEmpty());
    }

    @Test
    public void downloadRejectsBadInputAndUntrustedAddress() throws Exception {
        String sha = sha256(PACKAGE);
        // A two-part version, a three-character digest and a 1023-byte size each get the
        // incomplete-information message.
        assertRejected("更新信息不完整，请重试检查更新", call("AppUpdate", "download", options(URL, "0.8", sha, 4096)));
        assertRejected("更新信息不完整，请重试检查更新", call("AppUpdate", "download", options(URL, VERSION, "abc", 4096)));
        assertRejected("更新信息不完整，请重试检查更新", call("AppUpdate", "download", options(URL, VERSION, sha, 1023)));
        // Only the host differs from the good URL, and that alone is rejected.
        assertRejected("更新地址不受信任", call("AppUpdate", "download", options(URL.replace("cdn.releases", "cdn.other"), VERSION, sha, 4096)));
        assertNothingReady();
    }

    @Test
    public void downloadRejectsDigestOrSizeMismatch() throws Exception {
        // The digest of one zero byte differs from the package's, so verification fails after the
        // download.
        assertRejected("安装包校验失败，未安装，请重试", call("AppUpdate", "download", options(URL, VERSION, sha256(new byte[1]), PACKAGE.length)));
        assertNothingReady();
        served = new byte[2048];
        // The 2048 bytes match the given digest but not the declared 4096-byte size, and the size
        // message is returned.
        assertRejected("安装包大小与版本信息不符", call("AppUpdate", "download", options(URL, VERSION, sha256(served), PACKAGE.length)));
        assertNothingReady();
    }

    @Test
    public void downloadRejectsOtherPackageVersionOrSigners() throws Exception {
        // Each case changes one field of the archive info while the other two stay valid.
        archive("com.example.other", VERSION, 8036, "0a0b0c");
        assertRejected("安装包应用或版本不匹配", download());
        assertNothingReady();
        // Version code 8035 is one lower than the default archive's 8036 and is refused with the
        // not-an-update message.
        archive(activity.getPackageName(), VERSION, 8035, "0a0b0c");
        assertRejected("安装包不是更新版本", download());
        assertNothingReady();
        archive(activity.getPackageName(), VERSION, 8036, "0d0e0f");
        assertRejected("应用签名不匹配", download());
        assertNothingReady();
    }

    @Test
    public void installRejectsMissingOrChangedPackage() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        assertRejected("请先下载更新", call("AppUpdate", "install", "{}"));
        download();
        // RandomAccessFile.write keeps the low 8 bits, so the first byte gets every bit flipped
        // and the stored digest no longer matches.
        try (RandomAccessFile file = new RandomAccessFile(new File(updates, "update.apk"), "rw")) { file.write(~PACKAGE[0]); }
        // Install checks the stored file again and deletes it on mismatch, as the next check
        // shows.
        assertRejected("安装包校验失败，请重新下载", call("AppUpdate", "install", "{}"));
        assertNothingReady();
    }
}
