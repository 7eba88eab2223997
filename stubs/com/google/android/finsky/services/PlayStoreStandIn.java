// Stand-in for the Play Store app and its download server (a device app and Google's server, not
// to be had here): its package-update service answers updatePackage by opening and committing an
// install session for the package, and it serves the Play Store download over HTTP on this
// machine's loopback address; the host points the "dpcsupport.play_store_url" setting at it.
package com.google.android.finsky.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class PlayStoreStandIn extends IPackageUpdateService.Stub {

    private final Context context;
    private HttpServer server;

    public PlayStoreStandIn(Context context) {
        this.context = context;
    }

    @Override
    public Bundle updatePackage(String packageName, Bundle config) {
        Bundle result = new Bundle();
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        try {
            // The session is committed with no APK written into it, and success means only that
            // the commit call returned; the Play Store downloads the package before it installs.
            int sessionId = installer.createSession(params);
            PackageInstaller.Session session = installer.openSession(sessionId);
            Intent done = new Intent("com.android.vending.INSTALL_COMPLETE");
            session.commit(PendingIntent.getBroadcast(context, sessionId, done,
                    PendingIntent.FLAG_MUTABLE).getIntentSender());
            session.close();
            result.putBoolean("success", true);
        } catch (IOException e) {
            result.putBoolean("success", false);
        }
        return result;
    }

    /** Serves {@code apk} at a loopback address until {@link #stopServing()}; returns its URL. */
    public String serveDownload(final byte[] apk) throws IOException {
        server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/playstore.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(apk);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/playstore.apk";
    }

    public void stopServing() {
        server.stop(0);
    }
}
