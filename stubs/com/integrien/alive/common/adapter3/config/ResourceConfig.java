// Stand-in for the monitoring server's adapter SDK class of this name; the server supplies the real one.
package com.integrien.alive.common.adapter3.config;

import java.util.ArrayList;
import java.util.List;

/** An adapter instance. */
public class ResourceConfig {
    private final String name;
    private List<CertificateConfig> trustedCertificates = new ArrayList<>();

    public ResourceConfig(String name) {
        this.name = name;
    }

    public List<CertificateConfig> getTrustedCertificates() {
        return trustedCertificates;
    }

    public void setTrustedCertificates(List<CertificateConfig> trustedCertificates) {
        this.trustedCertificates = trustedCertificates;
    }

    @Override
    public String toString() {
        return name;
    }
}
