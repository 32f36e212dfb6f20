// Backend stand-in, realtime part: POST /api/realtime/access, which counts each call against the
// caller's quota and hands out a ticket, and the realtime model behind the call WebSocket
// (/realtime?ticket=...). The model is a plain stand-in: it speaks the events the app sends and
// reads, answers response.create with a reply built from what the client sent on that session
// (a text, plus PCM audio as long as the text), and detects speech in the appended input audio by
// loudness. It does not understand speech: it "hears" the practice phrase that a text-assist
// session of the same account last returned during the call, and fails the transcription when
// there is none. The counterpart answers with the next sentence in the call's language, from what
// the client sent it, that it has not said yet and that is no part of a learner's line.
package stub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Realtime {
    /** Loudness (RMS of 16-bit samples) above which an input chunk counts as speech. */
    static final double SPEECH_RMS = 500;
    static final int OUTPUT_RATE = 24000;

    /** What one access grant allows. */
    static final class Ticket {
        final Accounts.Account account;
        final String purpose;
        final int maxSeconds;
        final long issuedAtMs = System.currentTimeMillis();

        Ticket(Accounts.Account account, String purpose, int maxSeconds) {
            this.account = account;
            this.purpose = purpose;
            this.maxSeconds = maxSeconds;
        }
    }

    private final Backend backend;
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "realtime-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    /** The voiceId of every access request, in order ("" when none was sent); tests read it. */
    public final List<String> voiceIds = new ArrayList<>();
    /** While above 0, an access grant allows this many seconds instead of the plan's (tests of the time limit). */
    public volatile int callSeconds;
    /** Every event type the clients sent, in order, per session; tests read it. */
    public final List<Model> sessions = new CopyOnWriteArrayList<>();
    /** The practice phrase a text-assist session last returned to each account during its call. */
    final Map<Accounts.Account, String> shown = new java.util.concurrent.ConcurrentHashMap<>();

    Realtime(Backend backend) {
        this.backend = backend;
        backend.route("POST", "/api/realtime/access", call -> backend.accounts.withAccount(call, account -> {
            JSONObject body = call.json();
            String purpose = body.optString("purpose");
            if ("voice_call".equals(purpose) && !account.useCall()) {
                return Backend.Reply.json(403, Backend.obj("ok", false, "code", "FREE_LIMIT_REACHED",
                        "message", "", "billing", account.billing()));
            }
            if ("voice_call".equals(purpose)) {
                shown.remove(account);
            }
            int seconds = callSeconds > 0 ? callSeconds : account.isPaid() ? Accounts.PAID_CALL_SECONDS : Accounts.FREE_CALL_SECONDS;
            String ticket = backend.newToken("rt_");
            synchronized (this) {
                tickets.put(ticket, new Ticket(account, purpose, seconds));
            }
            String renVoice = body.optString("voiceId");
            synchronized (this) {
                voiceIds.add(renVoice);
            }
            return Backend.Reply.json(200, Backend.obj("ok", true, "host", "backend.example",
                    "path", "/realtime?ticket=" + ticket, "maxSeconds", seconds, "mikaVoice", "mika",
                    "renVoice", renVoice.isEmpty() ? "ren" : renVoice, "billing", account.billing()));
        }));
    }

    /** While set, the model turns every WebSocket down (403), as a realtime service that refuses the connection. */
    public volatile boolean refusing;
    /** While set, a new session accepts the connection but never speaks, as a model that hangs. */
    public volatile boolean silent;

    synchronized Model open(String ticketId) {
        Ticket ticket = tickets.get(ticketId);
        if (ticket == null || refusing) {
            return null;
        }
        Model model = new Model(ticket);
        sessions.add(model);
        return model;
    }

    /** One WebSocket session with the model. */
    public final class Model implements Session.Listener.AutoDemanding {
        final Ticket ticket;
        Session socket;
        /** The event types the client sent, in order. */
        public final List<String> received = new CopyOnWriteArrayList<>();
        public volatile JSONObject config = new JSONObject();
        /** Texts the client put into the conversation, in order. */
        public final List<String> items = new CopyOnWriteArrayList<>();
        /** The texts of the replies it gave, in order. */
        public final List<String> replies = new CopyOnWriteArrayList<>();
        public volatile long audioBytes;
        boolean speaking;
        long silentSamples;
        int counter;
        String itemId = "";

        final boolean hung = silent;

        Model(Ticket ticket) {
            this.ticket = ticket;
        }

        @Override
        public void onWebSocketOpen(Session session) {
            socket = session;
            // A quiet channel stays open until the call's time limit (the server's default would drop it after 30 s).
            session.setIdleTimeout(java.time.Duration.ofSeconds(ticket.maxSeconds + 10L));
            if (hung) {
                return;
            }
            send(Backend.obj("type", "session.created", "session", config));
            long left = ticket.issuedAtMs + ticket.maxSeconds * 1000L - System.currentTimeMillis();
            timers.schedule(() -> socket.close(1000, "MAX_CALL_DURATION_REACHED", Callback.NOOP), Math.max(0, left), TimeUnit.MILLISECONDS);
        }

        @Override
        public synchronized void onWebSocketText(String text) {
            JSONObject event;
            try {
                event = new JSONObject(text);
            } catch (Exception e) {
                send(Backend.obj("type", "error", "error", Backend.obj("code", "invalid_event", "message", "not JSON")));
                return;
            }
            String type = event.optString("type");
            received.add(type);
            switch (type) {
                case "session.update":
                    JSONObject session = event.optJSONObject("session");
                    if (session != null) {
                        config = session;
                    }
                    send(Backend.obj("type", "session.updated", "session", config));
                    break;
                case "conversation.item.create":
                    JSONObject item = event.optJSONObject("item");
                    JSONArray content = item == null ? null : item.optJSONArray("content");
                    JSONObject part = content == null ? null : content.optJSONObject(0);
                    if (part != null) {
                        items.add(part.optString("text"));
                    }
                    break;
                case "input_audio_buffer.append":
                    listen(Base64.getDecoder().decode(event.optString("audio")));
                    break;
                case "input_audio_buffer.clear":
                    speaking = false;
                    silentSamples = 0;
                    break;
                case "response.create":
                    respond();
                    break;
                default:
                    break;
            }
        }

        /** Detects speech by loudness; the end of speech is a silence as long as turn detection asks. */
        private void listen(byte[] pcm) {
            audioBytes += pcm.length;
            JSONObject detection = config.optJSONObject("turn_detection");
            if (detection == null) {
                return;
            }
            ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
            double sum = 0;
            int count = pcm.length / 2;
            for (int i = 0; i < count; i++) {
                double value = samples.getShort();
                sum += value * value;
            }
            boolean loud = count > 0 && Math.sqrt(sum / count) > SPEECH_RMS;
            if (loud) {
                silentSamples = 0;
                if (!speaking) {
                    speaking = true;
                    itemId = "item_" + (++counter);
                    send(Backend.obj("type", "input_audio_buffer.speech_started", "item_id", itemId));
                }
            } else if (speaking) {
                silentSamples += count;
                if (silentSamples * 1000 / 16000 >= detection.optInt("silence_duration_ms", 500)) {
                    speaking = false;
                    send(Backend.obj("type", "input_audio_buffer.speech_stopped", "item_id", itemId));
                    String heard = shown.get(ticket.account);
                    send(heard != null ? Backend.obj("type", "conversation.item.input_audio_transcription.completed", "item_id", itemId,
                            "transcript", heard, "language", config.optJSONObject("input_audio_transcription").optString("language"))
                            : Backend.obj("type", "conversation.item.input_audio_transcription.failed", "item_id", itemId,
                            "error", Backend.obj("message", "no line shown to the learner")));
                }
            }
        }

        /**
         * The reply: the newest text the client sent, its director marker dropped. A session that
         * does not transcribe the learner (the counterpart) speaks the call's language, the one the
         * client asked to transcribe on its other session: it answers with the first sentence in
         * that language's script, from the newest text down to its instructions, that it has not
         * said yet and that no learner's line it was sent (an item without the marker) contains.
         */
        String replyText() {
            String language = config.has("input_audio_transcription") ? "" : callLanguage();
            List<String> texts = new ArrayList<>();
            for (int i = items.size() - 1; i >= 0; i--) {
                texts.add(items.get(i).replace("[DIRECTOR] ", "").trim());
            }
            texts.add(config.optString("instructions").trim());
            for (String text : texts) {
                for (String reply : language.isEmpty() ? List.of(text) : inLanguage(text, language)) {
                    if (!reply.isEmpty() && (language.isEmpty() || !replies.contains(reply)
                            && items.stream().noneMatch(item -> !item.startsWith("[DIRECTOR] ") && item.contains(reply)))) {
                        return reply;
                    }
                }
            }
            return texts.get(0);
        }

        /** The transcription language the client set on a session of the same call, or "". */
        String callLanguage() {
            for (Model model : sessions) {
                JSONObject transcription = model.ticket == ticket ? model.config.optJSONObject("input_audio_transcription") : null;
                if (transcription != null && !transcription.optString("language").isEmpty()) {
                    return transcription.optString("language");
                }
            }
            return "";
        }

        private void respond() {
            String id = "resp_" + (++counter);
            String text = replyText();
            replies.add(text);
            JSONArray modalities = config.optJSONArray("modalities");
            boolean audio = modalities == null || modalities.toString().contains("audio");
            if (!audio && !items.isEmpty()) {
                // A text-assist session: the answer to its newest task (TextAssist).
                JSONObject answer = TextAssist.reply(config.optString("instructions"), items.get(items.size() - 1));
                text = answer != null ? answer.toString() : text;
                if (answer != null && !answer.optString("phrase").isEmpty()) {
                    shown.put(ticket.account, answer.optString("phrase"));
                }
            }
            send(Backend.obj("type", "response.created", "response", Backend.obj("id", id, "status", "in_progress")));
            if (audio) {
                send(Backend.obj("type", "response.audio_transcript.delta", "delta", text, "response_id", id));
                byte[] pcm = tone(text.length() * OUTPUT_RATE / 12);
                for (int offset = 0; offset < pcm.length; offset += 4800) {
                    byte[] chunk = java.util.Arrays.copyOfRange(pcm, offset, Math.min(pcm.length, offset + 4800));
                    send(Backend.obj("type", "response.audio.delta", "delta", Base64.getEncoder().encodeToString(chunk), "response_id", id));
                }
                send(Backend.obj("type", "response.audio_transcript.done", "transcript", text, "response_id", id));
            } else {
                send(Backend.obj("type", "response.text.delta", "delta", text, "response_id", id));
                send(Backend.obj("type", "response.text.done", "text", text, "response_id", id));
            }
            send(Backend.obj("type", "response.done", "response", Backend.obj("id", id, "status", "completed")));
        }

        private void send(JSONObject event) {
            socket.sendText(event.toString(), Callback.NOOP);
        }
    }

    /** The sentences of the text whose letters are mostly in the language's script. */
    static List<String> inLanguage(String text, String language) {
        List<String> out = new ArrayList<>();
        for (String sentence : text.split("(?<=[.!?:\u3002\uff01\uff1f\uff1a\n])")) {
            int own = 0;
            int other = 0;
            for (int i = 0; i < sentence.length(); i++) {
                char c = sentence.charAt(i);
                if (Character.isLetter(c)) {
                    if (writtenIn(Character.UnicodeScript.of(c), language)) {
                        own++;
                    } else {
                        other++;
                    }
                }
            }
            if (own > 0 && own >= other) {
                out.add(sentence.trim());
            }
        }
        return out;
    }

    static boolean writtenIn(Character.UnicodeScript script, String language) {
        switch (language) {
            case "ko":
                return script == Character.UnicodeScript.HANGUL;
            case "ja":
                return script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA
                        || script == Character.UnicodeScript.HAN;
            case "zh":
                return script == Character.UnicodeScript.HAN;
            case "ru":
                return script == Character.UnicodeScript.CYRILLIC;
            default:
                return script == Character.UnicodeScript.LATIN;
        }
    }

    /** A soft 220 Hz tone of the given number of 16-bit samples. */
    static byte[] tone(int samples) {
        ByteBuffer out = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            out.putShort((short) (3000 * Math.sin(2 * Math.PI * 220 * i / OUTPUT_RATE)));
        }
        return out.array();
    }
}
