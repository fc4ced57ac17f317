/*
 * Downloads an app update package from a restricted HTTPS address into the cache, checks it, and
 * hands it to the system installer, exposing each step to the web layer as plugin calls. The size,
 * SHA-256 digest, package name, version and signing certificates are all checked. download streams
 * the file on a background worker into update.part and renames it to update.apk only after every
 * check passes, then records the digest, version and size in private preferences. install hashes
 * the stored file again against those records before opening the installer. A static busy flag
 * keeps download and install from overlapping, and cancel and destruction set a volatile flag and
 * disconnect the shared connection.
 */
package cn.ralvanex.parkingmaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    /**
     * Static, so the cleanup in load runs once per process even when the plugin is created again.
     */
    private static final AtomicBoolean cacheChecked = new AtomicBoolean(false);
    /**
     * Taken by download and install with compareAndSet and released when their work ends; status
     * reports it and cancel reads it.
     */
    private static final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * A single thread, so download and install work runs one job at a time in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean cancelled;
    /**
     * Volatile so cancel, running on another thread, sees the open connection and can disconnect
     * it to unblock a pending read.
     */
    private volatile HttpURLConnection connection;
    private File apk() { return new File(getContext().getCacheDir(), "updates/update.apk"); }
    private SharedPreferences prefs() { return getContext().getSharedPreferences("app-update", Context.MODE_PRIVATE); }
    /**
     * Below API 26 there is no per-app install permission, so this returns true.
     */
    private boolean permitted() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getContext().getPackageManager().canRequestPackageInstalls(); }
    private void progress(String stage, long received, long total) { JSObject o = new JSObject(); o.put("stage", stage); o.put("received", received); o.put("total", total); notifyListeners("progress", o); }
    /**
     * Removing the file and every stored record makes status and install treat no package as
     * ready.
     */
    private void clear() { apk().delete(); prefs().edit().clear().apply(); }
    /**
     * Masking with 255 turns a signed byte into 0..255, so -1 becomes "ff"; output is lowercase,
     * two characters per byte, giving 64 characters for a SHA-256 digest.
     */
    private static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte v : b) s.append(String.format("%02x", v & 255)); return s.toString(); }
    // Only plain https URLs on the known release hosts with the exact release path are accepted
    private URL trustedUrl(String raw, String version) throws Exception {
        // For version 1.2.3 the only accepted path is
        // /parking-master/releases/1.2.3/Parking-Master-Pro-1.2.3-android.apk; a port of -1 means
        // none was written.
        URI u = new URI(raw); String path = "/parking-master/releases/" + version + "/Parking-Master-Pro-" + version + "-android.apk";
        if (!"https".equals(u.getScheme()) || u.getUserInfo() != null || u.getPort() != -1 || u.getQuery() != null || u.getFragment() != null || !path.equals(u.getRawPath()) || (!"cdn.releases.example".equals(u.getHost()) && !"mirror.releases.example".equals(u.getHost()))) throw new IOException("更新地址不受信任");
        return u.toURL();
    }

    @PluginMethod
    public void exitApp(PluginCall call) {
        Activity activity = getActivity();
        // Resolving first lets the JavaScript call receive its answer before the task is finished
        // and the process is killed.
        activity.runOnUiThread(() -> { call.resolve(); activity.finishAndRemoveTask(); android.os.Process.killProcess(android.os.Process.myPid()); });
    }

    @Override
    public void load() {
        // Once per process: drop a partial download and a stored package of the version already running
        if (cacheChecked.compareAndSet(false, true)) { new File(apk().getParentFile(), "update.part").delete(); if (BuildConfig.VERSION_NAME.equals(prefs().getString("version", ""))) clear(); }
    }

    @PluginMethod
    public void status(PluginCall call) {
        // The installed size adds the base APK to every split APK.
        ApplicationInfo info = getContext().getApplicationInfo(); long installed = new File(info.sourceDir).length();
        if (info.splitSourceDirs != null) for (String split : info.splitSourceDirs) installed += new File(split).length();
        JSObject o = new JSObject(); o.put("installedSize", installed);
        Map<String, ?> stored = prefs().getAll();
        boolean isBusy = busy.get();
        o.put("busy", isBusy); o.put("ready", !isBusy && stored.containsKey("sha256") && apk().isFile()); o.put("permission", permitted()); o.put("version", stored.containsKey("version") ? stored.get("version") : ""); call.resolve(o);
    }

    @PluginMethod
    public void download(PluginCall call) {
        String urlText = call.getString("url", ""); String version = call.getString("version", ""); String digest = call.getString("sha256", ""); int declaredSize = call.getInt("size", 0); URL parsed;
        // Accepted sizes run from 1024 bytes to 262,144,000 bytes; a missing size defaults to 0
        // and is rejected. These checks run before busy is taken, so a rejection changes no state.
        if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+") || !digest.matches("[a-fA-F0-9]{64}") || declaredSize < 1024 || declaredSize > 250 * 1024 * 1024) { call.reject("更新信息不完整，请重试检查更新"); return; }
        try { parsed = trustedUrl(urlText, version); } catch (Exception e) { call.reject(e.getMessage()); return; }
        if (!busy.compareAndSet(false, true)) { call.reject("已有下载或校验正在进行"); return; }
        cancelled = false;
        worker.execute(() -> {
            // The error starts as the cancel message and becomes null only on success, so a
            // cancelled run rejects with that message.
            File temp = new File(apk().getParentFile(), "update.part"); String error = "已取消下载";
            try {
                // Clearing the old package and records first means a failed download leaves
                // nothing marked ready.
                apk().getParentFile().mkdirs(); clear(); temp.delete(); connection = (HttpURLConnection) parsed.openConnection();
                // Redirects are off so only the checked address is contacted; identity encoding
                // keeps the byte count comparable to the declared size.
                connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(15000); connection.setRequestProperty("Accept-Encoding", "identity");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("下载失败，请重新检查更新"); long known = connection.getContentLengthLong(); if (known > 0 && known != declaredSize) throw new IOException("安装包大小与版本信息不符");
                MessageDigest md = MessageDigest.getInstance("SHA-256"); long received = 0, lastTick = 0; byte[] buffer = new byte[64 * 1024];
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temp)) {
                    // The running total is checked on every chunk, so an oversized stream stops
                    // early; progress events go out at most once per 200 ms.
                    int read; while ((read = input.read(buffer)) != -1) { if (cancelled) throw new IOException("已取消下载"); received += read; if (received > declaredSize) throw new IOException("安装包大小异常"); md.update(buffer, 0, read); output.write(buffer, 0, read); long now = System.currentTimeMillis(); if (now - lastTick > 200) { progress("download", received, declaredSize); lastTick = now; } }
                    // Flushes the bytes to storage before the checks and the rename.
                    output.getFD().sync();
                }
                // The comparison ignores case because the caller may send uppercase hex.
                if (cancelled) throw new IOException("已取消下载"); if (received != declaredSize || !hex(md.digest()).equalsIgnoreCase(digest)) throw new IOException("安装包校验失败，未安装，请重试");
                // The rename happens only after every check, so update.apk never holds an
                // unverified file; cancel is checked again after the slow package inspection.
                progress("verify", received, declaredSize); verifyPackage(temp, version); if (cancelled) throw new IOException("已取消下载"); if (!temp.renameTo(apk())) throw new IOException("无法保存安装包，请检查存储空间");
                // commit writes synchronously before resolve; the digest is lowercased to match
                // hex() in install's exact comparison.
                prefs().edit().putString("sha256", digest.toLowerCase()).putString("version", version).putLong("size", declaredSize).commit(); error = null;
            } catch (Exception e) { temp.delete(); clear(); if (!cancelled) error = e.getMessage() != null ? e.getMessage() : "下载失败，请重新检查更新"; }
            finally { if (connection != null) connection.disconnect(); connection = null; busy.set(false); }
            // Runs after finally has released busy, so the caller may start another call at once.
            if (error == null) { JSObject o = new JSObject(); o.put("ready", true); call.resolve(o); progress("ready", declaredSize, declaredSize); } else call.reject(error);
        });
    }

    /**
     * The archive must have the installed app's package name, exactly the expected version name, a
     * higher version code and matching signers; API 28+ reads signing certificates.
     */
    private void verifyPackage(File file, String expectedVersion) throws Exception {
        PackageManager pm = getContext().getPackageManager(); int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags), current = pm.getPackageInfo(getContext().getPackageName(), flags);
        if (archive == null || !current.packageName.equals(archive.packageName) || !expectedVersion.equals(archive.versionName)) throw new IOException("安装包应用或版本不匹配");
        long archiveCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode, currentCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? current.getLongVersionCode() : current.versionCode;
        // An equal code is refused: archive 8035 against installed 8035 throws.
        if (archiveCode <= currentCode) throw new IOException("安装包不是更新版本");
        Signature[] newSigs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.signingInfo.getApkContentsSigners() : archive.signatures, oldSigs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? current.signingInfo.getApkContentsSigners() : current.signatures;
        // The counts must match and every installed signer must appear among the archive's
        // signers.
        if (newSigs == null || oldSigs == null || newSigs.length != oldSigs.length) throw new IOException("应用签名不匹配"); for (Signature sig : oldSigs) if (!Arrays.asList(newSigs).contains(sig)) throw new IOException("应用签名不匹配");
    }

    @PluginMethod
    public void cancel(PluginCall call) { cancelled = true; HttpURLConnection open = connection; if (open != null) open.disconnect(); if (!busy.get()) clear(); call.resolve(); }

    @PluginMethod
    public void install(PluginCall call) {
        if (!apk().isFile() || !prefs().contains("sha256")) { call.reject("请先下载更新"); return; }
        // A missing permission opens the system settings and resolves with permissionRequired, so
        // the caller must call install again after granting it.
        if (!permitted()) { try { getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()))); JSObject o = new JSObject(); o.put("permissionRequired", true); call.resolve(o); } catch (Exception e) { call.reject("请在系统设置中允许此应用安装更新后重试"); } return; }
        if (!busy.compareAndSet(false, true)) { call.reject("正在处理安装包，请稍后重试"); return; }
        // The stored file is hashed again and compared with the recorded size, then its package is
        // inspected, before the installer opens. Any failure clears the package so it must be
        // downloaded again. busy is released in the UI callback's finally or in the catch.
        worker.execute(() -> { try { MessageDigest md = MessageDigest.getInstance("SHA-256"); try (InputStream input = new FileInputStream(apk())) { byte[] buffer = new byte[65536]; int read; while ((read = input.read(buffer)) != -1) md.update(buffer, 0, read); } if (!hex(md.digest()).equals(prefs().getString("sha256", "")) || apk().length() != prefs().getLong("size", 0)) throw new IOException("安装包校验失败，请重新下载"); verifyPackage(apk(), prefs().getString("version", "")); Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk()); Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); getActivity().runOnUiThread(() -> { try { getActivity().startActivity(intent); JSObject o = new JSObject(); o.put("installerOpened", true); call.resolve(o); } catch (Exception e) { call.reject("系统安装器无法打开，请使用下载页面"); } finally { busy.set(false); } }); } catch (Exception e) { clear(); busy.set(false); call.reject(e.getMessage()); } });
    }

    /**
     * A running download sees the flag and aborts; shutdown lets queued work finish but accepts no
     * new jobs.
     */
    @Override protected void handleOnDestroy() { cancelled = true; HttpURLConnection open = connection; if (open != null) open.disconnect(); worker.shutdown(); }
}
