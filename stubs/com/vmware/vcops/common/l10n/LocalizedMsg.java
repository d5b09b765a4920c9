// Stand-in for the monitoring server's adapter SDK class of this name; the server supplies the real one.
package com.vmware.vcops.common.l10n;

public class LocalizedMsg {
    private final String text;

    private LocalizedMsg(String text) {
        this.text = text;
    }

    public static LocalizedMsg _tr(String text) {
        return new LocalizedMsg(text);
    }

    public String getText() {
        return text;
    }
}
