// Stand-in for the GMS API feature descriptor (name plus version data) that TelemetryConstants declares and
// TelemetryClient reports as its features.
package com.google.android.gms.common;

public final class Feature {
    public final String name;
    public final int id;
    public final long version;
    public final boolean required;

    public Feature(String name, int id, long version, boolean required) {
        this.name = name;
        this.id = id;
        this.version = version;
        this.required = required;
    }
}
