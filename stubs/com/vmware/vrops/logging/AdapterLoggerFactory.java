// Stand-in for the monitoring server's adapter SDK class of this name; the server supplies the real one.
package com.vmware.vrops.logging;

import com.integrien.alive.common.adapter3.Logger;

public class AdapterLoggerFactory {
    public Logger getLogger(Class<?> forClass) {
        return new Logger(forClass.getName());
    }
}
