/*
 * Handles the result of a purchase query callback: each purchased item in a successful result is
 * passed to the BillingManager, and if none was restored the user may be shown a message. Whether
 * a message appears depends on the acknowledge and busy flags fixed at construction. Its text
 * comes either from a built-in twelve-language table looked up through UiUtil.localize or from
 * UiUtil.fallbackMessage.
 */
package app.billing;

import com.android.billingclient.api.Purchase;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.callflow.state.MapPutHelper;

import app.actions.MiscUtil;

import app.callflow.text.UiUtil;


public final class RestorePurchasesListener implements m.m_2 {
    public final BillingManager restorer;
    /**
     * Forwarded to processPurchase and also required for the no-result message to appear.
     */
    public final boolean acknowledge;
    /**
     * When true, the no-result message is suppressed.
     */
    public final boolean busy;
    public final boolean showLocalized;
    public final String locale;

    public RestorePurchasesListener(
            BillingManager restorer,
            boolean acknowledge,
            boolean busy,
            boolean showLocalized,
            String locale) {
        this.restorer = restorer;
        this.acknowledge = acknowledge;
        this.busy = busy;
        this.showLocalized = showLocalized;
        this.locale = locale;
    }

    @Override
    public final void a(m.h_2 billingResult, List purchases) {
        // A result code of 0 counts as success; any other code skips the purchase loop and, if a
        // message is shown, selects the fallback text.
        boolean isSuccess = billingResult.a == 0;
        BillingManager restorer = this.restorer;
        boolean acknowledge = this.acknowledge;

        boolean hasRestored = false;
        // A null list is treated like an empty one, leaving hasRestored false.
        if (isSuccess && purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                // Only purchases in the PURCHASED state are processed, always as type "inapp";
                // others such as pending ones are skipped and do not count as restored.
                if (purchase.b() == Purchase.PurchaseState.PURCHASED) {
                    restorer.processPurchase(purchase, "inapp", acknowledge);
                    hasRestored = true;
                }
            }
        }

        if (acknowledge && !this.busy && !hasRestored) {
            String message;
            if (this.showLocalized && isSuccess) {
                Map.Entry[] entries = {
                        new AbstractMap.SimpleImmutableEntry<>("ko", "복원할 활성 구독 또는 미사용 패스가 없습니다."),
                        new AbstractMap.SimpleImmutableEntry<>("en", "No active subscription or unused pass found to restore."),
                        new AbstractMap.SimpleImmutableEntry<>("ja", "復元できる有効な定期購読や未使用パスが見つかりませんでした。"),
                        new AbstractMap.SimpleImmutableEntry<>("zh", "未找到可恢复的有效订阅或未使用通话卡。"),
                        new AbstractMap.SimpleImmutableEntry<>("es", "No hay suscripciones activas ni pases sin usar para restaurar."),
                        new AbstractMap.SimpleImmutableEntry<>("fr", "Aucun abonnement actif ni pass inutilisé à restaurer."),
                        new AbstractMap.SimpleImmutableEntry<>("de", "Kein aktives Abo oder ungenutzter Pass zum Wiederherstellen gefunden."),
                        new AbstractMap.SimpleImmutableEntry<>("pt", "Nenhuma assinatura ativa ou passe não utilizado encontrado."),
                        new AbstractMap.SimpleImmutableEntry<>("it", "Nessun abbonamento attivo o pass inutilizzato da ripristinare."),
                        new AbstractMap.SimpleImmutableEntry<>("ru", "Не найдено активных подписок или неиспользованных пакетов."),
                        new AbstractMap.SimpleImmutableEntry<>("vi", "Không tìm thấy gói đăng ký hay lượt gọi nào để khôi phục."),
                        new AbstractMap.SimpleImmutableEntry<>("id", "Tidak ada langganan aktif atau paket tersisa untuk dipulihkan.")
                };
                // The loop bound 12 matches the entry count, so adding a language means updating
                // the array and the loop bound together.
                HashMap map = new HashMap<>(12);
                // Each key may appear only once
                for (int i = 0; i < 12; i++) {
                    Map.Entry entry = entries[i];
                    Object key = entry.getKey();
                    // A non-null return from putEntry is taken as a repeated key and aborts with
                    // an IllegalArgumentException naming that key.
                    if (MapPutHelper.putEntry(key, entry, map, key) != null) {
                        throw new IllegalArgumentException(MiscUtil.prefixed(key, "duplicate key: "));
                    }
                }
                message = UiUtil.localize(this.locale, Collections.unmodifiableMap(map));
            } else {
                // Used when localization is turned off or the query failed.
                message = UiUtil.fallbackMessage(this.locale);
            }
            restorer.showMessage(message);
        }
    }
}
