// Stand-in for the monitoring server's adapter SDK class of this name; the server supplies the real one.
package com.integrien.alive.common.adapter3.config;

public class CertificateConfig {
    private String thumbprint;
    private boolean enforceHostnameVertification;
    private String certificateString;

    public String getThumbprint() {
        return thumbprint;
    }

    public void setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
    }

    public boolean getEnforceHostnameVertification() {
        return enforceHostnameVertification;
    }

    public void setEnforceHostnameVertification(boolean enforceHostnameVertification) {
        this.enforceHostnameVertification = enforceHostnameVertification;
    }

    public String getCertificateString() {
        return certificateString;
    }

    public void setCertificateString(String certificateString) {
        this.certificateString = certificateString;
    }
}
