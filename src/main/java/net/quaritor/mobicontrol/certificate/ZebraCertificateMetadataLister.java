/*
 * Lists installed certificates by asking the Zebra CertInstaller service for CA certificates in
 * the "KeyStore" store, then for client certificates. Each one's raw bytes are fetched by alias,
 * and those that parse as X509 become MANAGED metadata. Entries whose bytes are null or not X509
 * are dropped, and any exception yields an empty list.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.google.common.base.Optional;
import com.symbol.proxyapi.bridge.CertInstaller;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;

public class ZebraCertificateMetadataLister implements CertificateLister {

    private final Logger logger;
    private final Context context;

    @Inject
    public ZebraCertificateMetadataLister(final Logger logger, final Context context) {
        this.logger = logger;
        this.context = context;
    }

    @Override
    public List<CertificateMetadata> getCertificates(){
        logger.warn("[ZebraCertificateMetadataLister][getCertificates] Fetching installed CERTs ");
        // Filled in order, CA entries first and then client entries, and the result is wrapped as
        // unmodifiable.
        final List<CertificateMetadata> metaDataList = new ArrayList<>();
        try {
            // getCertInstaller runs again for every list and info call, so each call re-checks
            // service readiness.
            final String[] caCertListInKeyStore = getCertInstaller().getCACertificateList("KeyStore");
            for (int i = 0; i < caCertListInKeyStore.length; i++) {
                final String alias = caCertListInKeyStore[i];
                final byte[] caCertRawData = getCertInstaller().getCACertificateInfo(alias, "KeyStore");
                // Each alias is parsed on its own; a failed parse only skips that alias.
                final Optional<CertificateMetadata> metaData = fromRawData(alias, caCertRawData, "");
                if (metaData.isPresent()) {
                    metaDataList.add(metaData.orNull());
                }
            }
            final String[] clientCertList = getCertInstaller().getClientCertificateList();
            for (int i = 0; i < clientCertList.length; i++) {
                final String alias = clientCertList[i];
                final byte[] certRawData = getCertInstaller().getClientCertificateInfo(alias);
                final Optional<CertificateMetadata> metaData = fromRawData(alias, certRawData, "");
                if (metaData.isPresent()) {
                    metaDataList.add(metaData.orNull());
                }
            }
            // Returning inside the try means a failure anywhere discards the entries already
            // collected.
            return Collections.unmodifiableList(metaDataList);
        } catch (RemoteException e) {
            logger.info("[ZebraCertificateMetadataLister][getCertificates()] failed", e);
        } catch(Exception e) {
            logger.info("[ZebraCertificateMetadataLister][getCertificates] NullPointerException", e);
        }
        return Collections.emptyList();
    }

    /**
     * Public and static so callers can build metadata from raw bytes without an instance. Null
     * bytes, or a parse result that is not X509 (null included), give absent.
     */
    public static Optional<CertificateMetadata> fromRawData(final String alias, final byte[] rawData, final String password) {
        Optional<CertificateMetadata> certMetada;
        if (rawData == null) {
            certMetada = Optional.absent();
        } else {
            final Certificate rawCertData = CertificateUtils.parseCertificate(rawData, password);
            X509Certificate certificate = null;
            if(rawCertData instanceof X509Certificate) {
                certificate = (X509Certificate) rawCertData;
                Log.i("soti", "[ZebraCertificateMetadataLister][fromRawData]CERT raw data determined to be X509 type");
            }
            if (certificate == null) {
                certMetada = Optional.absent();
            } else {
                // The given alias is kept as is; it is not read from the certificate.
                certMetada = Optional.of(new CertificateMetadata(alias, certificate, CertificateOrigin.MANAGED));
            }
        }
        return certMetada;
    }

    private CertInstaller getCertInstaller() throws RemoteException {
        // getInstanceBlocking waits for the service using the given 1000L argument. A service that
        // is not ready becomes a RemoteException, which getCertificates catches.
        final CertInstaller certInstaller = CertInstaller.getInstanceBlocking(context, 1000L);
        if(!certInstaller.isServiceReady()) {
            logger.error("ZebraCertificateMetadataLister][getCertInstaller] failed to initialize");
            throw new RemoteException();
        } else {
            return certInstaller;
        }
    }


}
