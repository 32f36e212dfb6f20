/*
 * Builds the JSON strings a realtime client sends: session configuration, audio buffer clearing,
 * user text items, and response creation and cancellation. Each event takes its id from one shared
 * atomic counter, so ids stay distinct across threads. Any failure while building is rethrown
 * unchecked through sneakyThrow, so callers need no throws clauses. optString reads a field from
 * received JSON as text, with a fallback.
 */
package app.callflow.signal;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RealtimeEvents {

	/**
	 * Shared by every builder and never reset, so the first id issued has the number 1.
	 */
	public static final AtomicLong eventCounter = new AtomicLong( 0L );

	/**
	 * Joins the prefix to the next counter value; if the first call made is with "resp", it yields
	 * "resp_1".
	 */
	public static String nextEventId( String prefix ) {
		return prefix + "_" + eventCounter.incrementAndGet();
	}

	// turnMode 1 disables turn detection; 3 selects server VAD, anything else semantic VAD
	public static String sessionUpdateEvent( String voice, String instructions, int turnMode, int silenceMs, String languageHint ) {
		try {
			JSONObject inputFormat = new JSONObject();
			inputFormat.put( "type", "pcm" );
			// Input is declared as 16 kHz signed 16-bit little-endian mono PCM, while output is
			// requested at 24 kHz.
			inputFormat.put( "sample_rate", 16000 );
			inputFormat.put( "sample_format", "s16le" );
			inputFormat.put( "channels", 1 );
			inputFormat.put( "packing", "interleaved" );
			inputFormat.put( "channel_layout", "mono" );
			JSONObject input = new JSONObject();
			input.put( "format", inputFormat );
			JSONObject outputFormat = new JSONObject();
			outputFormat.put( "type", "pcm" );
			outputFormat.put( "sample_rate", 24000 );
			JSONObject output = new JSONObject();
			output.put( "voice", voice );
			output.put( "format", outputFormat );
			JSONObject audio = new JSONObject();
			audio.put( "input", input );
			audio.put( "output", output );
			JSONObject session = new JSONObject();
			session.put( "modalities", new JSONArray().put( "text" ).put( "audio" ) );
			session.put( "audio", audio );
			session.put( "instructions", instructions );
			// Transcription settings are sent only when turn detection is on; for turnMode 1,
			// turn_detection is an explicit JSON null rather than left out.
			if ( turnMode != 1 ) {
				JSONObject turn = new JSONObject();
				String type = switch ( turnMode ) {
					case 3	: yield "server_vad";
					default	: yield "semantic_vad_ec";
				};
				double threshold = switch ( turnMode ) {
					case 3	: yield 0.2;
					default	: yield 0.5;
				};
				turn.put( "type", type );
				turn.put( "threshold", threshold );
				turn.put( "silence_duration_ms", silenceMs );
				session.put( "turn_detection", turn );
				JSONObject transcription = new JSONObject();
				transcription.put( "model", "qwen3-asr-flash-realtime" );
				if ( languageHint != null && !languageHint.isBlank() ) {
					// Trimmed and lowercased with Locale.ROOT, so " EN " becomes "en" whatever the
					// device locale.
					transcription.put( "language", languageHint.trim().toLowerCase( Locale.ROOT ) );
				}
				session.put( "input_audio_transcription", transcription );
			} else {
				session.put( "turn_detection", JSONObject.NULL );
			}
			JSONObject msg = new JSONObject();
			msg.put( "event_id", nextEventId( "sess" ) );
			msg.put( "type", "session.update" );
			msg.put( "session", session );
			return msg.toString();
		} catch ( Throwable __ ) {
			// Any Throwable, including JSONException, is rethrown unchanged.
			throw sneakyThrow( __ );
		}
	}

	public static String clearAudioBufferEvent() {
		try {
			return new JSONObject().put( "event_id", nextEventId( "aud_clear" ) ).put( "type", "input_audio_buffer.clear" ).toString();
		} catch ( Throwable __ ) {
			throw sneakyThrow( __ );
		}
	}

	public static String textItemEvent( String text ) {
		try {
			JSONObject msg = new JSONObject().put( "type", "input_text" ).put( "text", text );
			// The text becomes the only input_text part of a user message item.
			JSONObject item = new JSONObject().put( "type", "message" ).put( "role", "user" ).put( "content", new JSONArray().put( msg ) );
			return new JSONObject().put( "event_id", nextEventId( "text" ) ).put( "type", "conversation.item.create" ).put( "item", item )
					.toString();
		} catch ( Throwable __ ) {
			throw sneakyThrow( __ );
		}
	}

	public static String directorText( String text ) {
		// Sent as an ordinary user message, marked only by the prefix.
		return textItemEvent( "[DIRECTOR] " + text );
	}

	public static String createResponseEvent() {
		try {
			JSONObject msg = new JSONObject();
			msg.put( "event_id", nextEventId( "resp" ) );
			msg.put( "type", "response.create" );
			return msg.toString();
		} catch ( Throwable __ ) {
			throw sneakyThrow( __ );
		}
	}

	public static String cancelResponseEvent() {
		try {
			JSONObject msg = new JSONObject();
			msg.put( "event_id", nextEventId( "cancel" ) );
			msg.put( "type", "response.cancel" );
			return msg.toString();
		} catch ( Throwable __ ) {
			throw sneakyThrow( __ );
		}
	}

	public static String optString( String key, String defaultValue, JSONObject obj ) {
		// isNull is true both for a missing key and for JSON null, so either returns defaultValue;
		// other non-string values are stringified, so 42 becomes "42".
		if ( obj.isNull( key ) ) {
			return defaultValue;
		}
		Object value = obj.opt( key );
		return value instanceof String str ? str : String.valueOf( value );
	}

	// Rethrows the given throwable unchanged without declaring checked exceptions
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
		// The cast to T is erased, so the original throwable propagates as is; the
		// RuntimeException return type lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
