/*
 * Value object for one voice as accepted by VoiceCatalog.parse: an id, a display name, a gender
 * and two optional host-relative paths. equals, hashCode and toString cover all five fields
 * through null-tolerant Objects helpers. Voices parsed from identical JSON therefore compare
 * equal, which lets catalog equality detect an unchanged catalog.
 */
package app.voice;

import java.util.Objects;

import app.actions.MiscUtil;
import app.callflow.state.MapPutHelper;

public final class VoiceInfo extends MapPutHelper {
    /** Lowercase id matching {@link VoiceCatalog#ID_PATTERN}. */
    public final String id;
    /** Short display name, already trimmed and capped. */
    public final String name;
    /**
     * Either "female", "male" or empty when built by VoiceCatalog.parse.
     */
    public final String gender;
    /** Host-relative path of the portrait, or null. */
    public final String portraitUrl;
    /** Host-relative path of the voice sample, or null. */
    public final String samplePath;

    /**
     * Stores the arguments as given; the validation happens in VoiceCatalog.parse, not here.
     */
    public VoiceInfo(String id, String name, String gender, String portraitUrl, String samplePath) {
        this.id = id;
        this.name = name;
        this.gender = gender;
        this.portraitUrl = portraitUrl;
        this.samplePath = samplePath;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof VoiceInfo)
            && Objects.equals(id, ((VoiceInfo) obj).id)
            && Objects.equals(name, ((VoiceInfo) obj).name)
            && Objects.equals(gender, ((VoiceInfo) obj).gender)
            && Objects.equals(portraitUrl, ((VoiceInfo) obj).portraitUrl)
            && Objects.equals(samplePath, ((VoiceInfo) obj).samplePath);
    }

    @Override
    public int hashCode() {
        // Null fields add 0, consistent with the null-tolerant equals above.
        int hc = 0;
        hc = hc * 31 + Objects.hashCode(id);
        hc = hc * 31 + Objects.hashCode(name);
        hc = hc * 31 + Objects.hashCode(gender);
        hc = hc * 31 + Objects.hashCode(portraitUrl);
        hc = hc * 31 + Objects.hashCode(samplePath);
        return hc;
    }

    /**
     * Labels the fields a to e in the order id, name, gender, portraitUrl, samplePath.
     */
    @Override
    public String toString() {
        Object[] values = new Object[5];
        values[0] = id;
        values[1] = name;
        values[2] = gender;
        values[3] = portraitUrl;
        values[4] = samplePath;
        String[] names;
        if ("a;b;c;d;e".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e".split(";");
        }
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(VoiceInfo.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
