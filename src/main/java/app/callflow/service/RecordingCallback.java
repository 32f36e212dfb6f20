/*
 * Watches recording configuration changes. When the platform reports that this app's AudioRecord
 * is being silenced, it sends a warning to the listener, chosen from twelve fixed translations by
 * the device's native language.
 */
package app.callflow.service;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.actions.MiscUtil;
import app.actions.ResultConsumer;
import app.callflow.dialog.AppUtil;
import app.callflow.state.MapPutHelper;
import app.callflow.text.UiUtil;

public final class RecordingCallback extends AudioManager.AudioRecordingCallback {
    public final VoiceAudioEngine session;
    public final AudioRecord record;
    public final ResultConsumer listener;

    public RecordingCallback(VoiceAudioEngine session, AudioRecord record, ResultConsumer listener) {
        this.session = session;
        this.record = record;
        this.listener = listener;
    }

    /**
     * The configs argument is ignored, and the state is read from the record itself.
     */
    @Override public void onRecordingConfigChanged(List configs) {
        VoiceAudioEngine session = this.session;
        // The identity check against session.recorder, together with inputRunning, makes a
        // callback tied to a replaced or stopped recorder do nothing.
        if (session.recorder == record && session.inputRunning.get()) {

            // getActiveRecordingConfiguration returns null when this record is not currently
            // recording, and that case is treated like not silenced.
            AudioRecordingConfiguration config = record.getActiveRecordingConfiguration();
            // isClientSilenced means the system is delivering silence to this client.
            if (config != null && config.isClientSilenced()) {
                String lang = AppUtil.getNativeLanguage(session.context);

                // Keys are two-letter language codes, looked up by UiUtil.localize with the native
                // language; the map is rebuilt on every silenced callback.
                Map.Entry[] entries = {
                        new AbstractMap.SimpleImmutableEntry<>("ko", "마이크가 차단되어 있습니다. 기기의 마이크 설정과 다른 앱의 사용 여부를 확인해 주세요."),
                        new AbstractMap.SimpleImmutableEntry<>("en", "The microphone is blocked. Check your device's microphone setting and whether another app is using it."),
                        new AbstractMap.SimpleImmutableEntry<>("ja", "マイクがブロックされています。端末のマイク設定と、ほかのアプリが使用していないか確認してください。"),
                        new AbstractMap.SimpleImmutableEntry<>("zh", "麦克风已被屏蔽。请检查设备的麦克风设置，以及是否有其他应用正在使用。"),
                        new AbstractMap.SimpleImmutableEntry<>("es", "El micrófono está bloqueado. Revisa el ajuste del micrófono y si otra app lo está usando."),
                        new AbstractMap.SimpleImmutableEntry<>("fr", "Le micro est bloqué. Vérifiez le réglage du micro de l’appareil et si une autre app l’utilise."),
                        new AbstractMap.SimpleImmutableEntry<>("de", "Das Mikrofon ist blockiert. Prüfe die Mikrofoneinstellung des Geräts und ob eine andere App es nutzt."),
                        new AbstractMap.SimpleImmutableEntry<>("pt", "O microfone está bloqueado. Verifique a configuração do microfone e se outro app o está usando."),
                        new AbstractMap.SimpleImmutableEntry<>("it", "Il microfono è bloccato. Controlla l’impostazione del microfono e se un’altra app lo sta usando."),
                        new AbstractMap.SimpleImmutableEntry<>("ru", "Микрофон заблокирован. Проверьте настройки микрофона и не использует ли его другое приложение."),
                        new AbstractMap.SimpleImmutableEntry<>("vi", "Micro đang bị chặn. Hãy kiểm tra cài đặt micro của thiết bị và xem có ứng dụng khác đang dùng không."),
                        new AbstractMap.SimpleImmutableEntry<>("id", "Mikrofon diblokir. Periksa pengaturan mikrofon perangkat dan apakah aplikasi lain sedang memakainya.")};
                // The capacity and the loop bound are both fixed at 12, matching the entry count,
                // so adding a translation means updating the array and the bound together.
                HashMap map = new HashMap<>(12);
                for (int i = 0; i < 12; i++) {
                    Map.Entry entry = entries[i];
                    Object key = entry.getKey();
                    // A non-null return from MapPutHelper.putEntry is treated as a duplicate
                    // language code and aborts with an IllegalArgumentException naming the key.
                    if (MapPutHelper.putEntry(key, entry, map, key) != null) {
                        throw new IllegalArgumentException(MiscUtil.prefixed(key, "duplicate key: "));
                    }
                }
                String message = UiUtil.localize(lang, Collections.unmodifiableMap(map));
// Nothing here suppresses repeats, so each silenced configuration change delivers the warning
// again.
listener.accept(message);
            }
        }
    }
}
