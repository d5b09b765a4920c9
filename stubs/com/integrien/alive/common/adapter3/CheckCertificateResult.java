// Stand-in for the monitoring server's adapter SDK class of this name; the server supplies the real one.
package com.integrien.alive.common.adapter3;

import com.vmware.vcops.common.l10n.LocalizedMsg;
import java.security.cert.Certificate;

public class CheckCertificateResult {
    public enum CheckCertificateResultState { SUCCESS, FAILURE, UNKNOWN_CERTIFICATE }

    private CheckCertificateResultState state;
    private String message;
    private LocalizedMsg localizedMessage;
    private boolean passesHostnameVerification;
    private boolean skipHostNameVerification;
    private Certificate[] certificateChain;

    public CheckCertificateResultState getState() {
        return state;
    }

    public void setState(CheckCertificateResultState state) {
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public LocalizedMsg getLocalizedMessage() {
        return localizedMessage;
    }

    public void setLocalizedMessage(LocalizedMsg localizedMessage) {
        this.localizedMessage = localizedMessage;
    }

    public boolean isPassesHostnameVerification() {
        return passesHostnameVerification;
    }

    public void setPassesHostnameVerification(boolean passesHostnameVerification) {
        this.passesHostnameVerification = passesHostnameVerification;
    }

    public void setSkipHostNameVerification(boolean skipHostNameVerification) {
        this.skipHostNameVerification = skipHostNameVerification;
    }

    public Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public void setCertificateChain(Certificate[] certificateChain) {
        this.certificateChain = certificateChain;
    }
}
