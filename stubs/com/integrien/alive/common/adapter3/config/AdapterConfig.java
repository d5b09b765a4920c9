// Stand-in for the monitoring server's adapter SDK class of this name; the server supplies the real one.
package com.integrien.alive.common.adapter3.config;

public class AdapterConfig {
    private final ResourceConfig adapterInstResource;

    public AdapterConfig(ResourceConfig adapterInstResource) {
        this.adapterInstResource = adapterInstResource;
    }

    public ResourceConfig getAdapterInstResource() {
        return adapterInstResource;
    }
}
