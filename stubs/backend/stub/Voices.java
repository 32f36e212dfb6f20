// Backend stand-in, voices: stands in for the backend's voice catalog (GET /api/voices?lang=), the
// voice portraits and the voice samples. It holds three voices for each app language; a portrait
// is a placeholder PNG (one solid circle in the voice's colour) and a sample a short WAV tone at
// the voice's pitch, both made in code.
package stub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Voices {
    /** Language, then its voices' names: female, male, female. */
    private static final String[][] NAMES = {
        {"ko", "Jiwoo", "Minjun", "Seoyeon"}, {"en", "Emma", "Liam", "Olivia"}, {"ja", "Aoi", "Haruto", "Yui"},
        {"zh", "Mei", "Hao", "Lin"}, {"es", "Lucia", "Mateo", "Sofia"}, {"fr", "Camille", "Louis", "Chloe"},
        {"de", "Mia", "Lukas", "Hanna"}, {"pt", "Ana", "Joao", "Beatriz"}, {"it", "Giulia", "Marco", "Sara"},
        {"ru", "Anna", "Ivan", "Olga"}, {"vi", "Linh", "Minh", "Mai"}, {"id", "Sari", "Budi", "Putri"},
    };
    private static final int[] COLOURS = {
        0xE11D48, 0x2563EB, 0x16A34A, 0xD97706, 0x7C3AED, 0x0891B2,
        0xDB2777, 0x4F46E5, 0x65A30D, 0xEA580C, 0x9333EA, 0x0D9488,
    };

    /** One voice: id is "{lang}-{name}" in lower case. */
    public static final class Voice {
        public final String id;
        public final String lang;
        public final String name;
        public final String gender;
        public final int colour;
        public final int pitchHz;

        Voice(String lang, String name, String gender, int colour, int pitchHz) {
            this.id = lang + "-" + name.toLowerCase();
            this.lang = lang;
            this.name = name;
            this.gender = gender;
            this.colour = colour;
            this.pitchHz = pitchHz;
        }

        public JSONObject toJson() {
            return Backend.obj("id", id, "name", name, "gender", gender,
                    "portraitUrl", "/api/voices/" + id + "/portrait.png", "samplePath", "/api/voices/" + id + "/sample.wav");
        }
    }

    /** Every voice by id, in catalog order. */
    public final Map<String, Voice> voices = new LinkedHashMap<>();

    Voices(Backend backend) {
        for (int l = 0; l < NAMES.length; l++) {
            for (int v = 1; v < NAMES[l].length; v++) {
                boolean female = v != 2;
                Voice voice = new Voice(NAMES[l][0], NAMES[l][v], female ? "female" : "male",
                        COLOURS[(l + (v - 1) * 4) % COLOURS.length], female ? 200 + 20 * v : 120);
                voices.put(voice.id, voice);
            }
        }
        backend.route("GET", "/api/voices", this::catalog);
        backend.route("GET", "/api/voices/", this::file);
    }

    /** The voice with this id, or null (the realtime access can check the voiceId the app sends). */
    public Voice find(String id) {
        return id == null ? null : voices.get(id);
    }

    /** GET /api/voices?lang=: the language's voices; the first is the default. */
    private Backend.Reply catalog(Backend.Call call) {
        String lang = call.query.getValue("lang");
        JSONArray list = new JSONArray();
        String defaultId = null;
        for (Voice voice : voices.values()) {
            if (voice.lang.equals(lang)) {
                list.put(voice.toJson());
                defaultId = defaultId == null ? voice.id : defaultId;
            }
        }
        if (defaultId == null) {
            return Backend.Reply.error(400, "UNSUPPORTED_LANGUAGE");
        }
        return Backend.Reply.json(200, Backend.obj("ok", true, "lang", lang, "defaultVoiceId", defaultId,
                "sampleLanguage", lang, "voices", list));
    }

    /** GET /api/voices/{id}/portrait.png or /api/voices/{id}/sample.wav. */
    private Backend.Reply file(Backend.Call call) throws Exception {
        String[] parts = call.path.substring("/api/voices/".length()).split("/");
        Voice voice = parts.length == 2 ? find(parts[0]) : null;
        if (voice != null && parts[1].equals("portrait.png")) {
            return Backend.Reply.bytes("image/png", portrait(voice.colour));
        }
        if (voice != null && parts[1].equals("sample.wav")) {
            return Backend.Reply.bytes("audio/wav", tone(voice.pitchHz));
        }
        return Backend.Reply.error(404, "NOT_FOUND");
    }

    /** A 64x64 PNG: a filled circle of the colour on a light grey ground. */
    static byte[] portrait(int colour) throws Exception {
        int size = 64;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            pixels.write(0); // filter: none
            for (int x = 0; x < size; x++) {
                double dx = x + 0.5 - size / 2.0;
                double dy = y + 0.5 - size / 2.0;
                int rgb = dx * dx + dy * dy <= 28 * 28 ? colour : 0xF3F4F6;
                pixels.write(rgb >> 16 & 0xFF);
                pixels.write(rgb >> 8 & 0xFF);
                pixels.write(rgb & 0xFF);
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(pixels.toByteArray());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // width, height, bit depth 8, colour type 2 (RGB), compression, filter, interlace
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws Exception {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(name);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** One second of 16 kHz mono 16-bit PCM in a WAV file: a tone at the pitch, faded in and out. */
    static byte[] tone(int pitchHz) {
        int rate = 16000;
        int samples = rate;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            double fade = Math.min(1.0, Math.min(i, samples - i) / (rate * 0.05));
            wav.putShort((short) (Math.sin(2 * Math.PI * pitchHz * i / rate) * 8000 * fade));
        }
        return wav.array();
    }
}
