/*
 * Refreshes a subscription screen from a BillingState snapshot and the store product details:
 * run() writes one status line into statusView and rebuilds the purchase cards inside container.
 * The yearly and monthly product queries and the pass value from the BillingManager form a key
 * that is compared with lastState[0]; when it matches the previous run, no view is touched. On a
 * change, the status text is chosen from BillingState by a fixed priority, then the container is
 * cleared and refilled with an optional notice, either a manage card or the yearly and monthly
 * cards, the pass card, and an optional renewal note. Buttons get a DialogActionTask built on the
 * ActivityHolder, or no action when the matching product is not purchasable. Because it changes
 * views directly, run() has to execute on Android's main thread.
 */
package app.billing;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteto.app.MainActivity;

import java.util.Map;

import app.holder.ActivityHolder;
import app.callflow.state.Languages;
import app.actions.ActivityAction;
import app.actions.DialogActionTask;
import app.callflow.text.UiUtil;

/**
 * Holds everything one refresh needs; every field is final and set once by the constructor, so an
 * instance always renders the same BillingState snapshot and language tag.
 */
public final class SubscriptionStatusUpdater implements Runnable {
    /**
     * Source of product details and the pass value. It may be null, in which case both plans fall
     * back to BillingApi.EMPTY and the pass value to an empty string.
     */
    public final BillingManager account;
    /**
     * Array owned by the caller whose slot 0 keeps the key of the last rendered product state, so
     * separate updaters given the same array share it; it needs at least one element. A null slot
     * never equals a key, so the first run always renders.
     */
    public final String[] lastState;
    public final TextView statusView;
    /**
     * Usage snapshot behind the status text. Apart from plusActive, it is read only after the key
     * check, so a usage change with unchanged products does not reach the screen.
     */
    public final BillingState usage;
    /**
     * Raw tag: it is normalized before the ja/ko comparisons but passed unchanged to
     * UiUtil.localize and the other UiUtil text helpers.
     */
    public final String languageTag;
    /**
     * Cleared and refilled on every redraw; all cards, the notice and the note are created against
     * it.
     */
    public final LinearLayout container;
    public final MainActivity activity;
    /**
     * Handed to every DialogActionTask so the yearly, monthly and pass buttons act through the
     * same holder.
     */
    public final ActivityHolder billing;

    /**
     * Stores references only; lastState keeps the caller's array rather than a copy, which is what
     * lets successive runs share the saved key.
     */
    public SubscriptionStatusUpdater(BillingManager account, String[] lastState, TextView statusView, BillingState usage, String languageTag, LinearLayout container, MainActivity activity, ActivityHolder billing) {
        this.account = account;
        this.lastState = lastState;
        this.statusView = statusView;
        this.usage = usage;
        this.languageTag = languageTag;
        this.container = container;
        this.activity = activity;
        this.billing = billing;
    }

    /**
     * Reads the product state and, only when its key differs from the saved one, redraws the
     * status line and the cards; otherwise it returns without touching any view.
     */
    @Override
    public final void run() {
        BillingState usage = this.usage;
        // Read before the key check because it decides both the status text and whether the manage
        // card replaces the plan cards.
        boolean active = usage.plusActive;
        BillingManager account = this.account;
        ProductQuery yearly;
        if (account != null) {
            // Parsed product details for the yearly plan: the subscription flag marks it
            // purchasable, productId is shown as the card price and offerCount is treated as the
            // number of free-trial days.
            yearly = BillingManager.parseSubscriptionPeriod(account.findProductDetails("yearly"));
        } else {
            yearly = BillingApi.EMPTY;
        }
        boolean yearlyAvailable = yearly.subscription;
        ProductQuery monthly;
        if (account != null) {
            monthly = BillingManager.parseSubscriptionPeriod(account.findProductDetails("monthly"));
        } else {
            monthly = BillingApi.EMPTY;
        }
        boolean monthlyAvailable = monthly.subscription;
        String passPrice;
        if (account != null) {
            // This value is both the price text on the pass card and the switch for the pass
            // purchase: when it is empty, the pass button gets no action.
            passPrice = account.getCurrentOfferToken();
        } else {
            passPrice = "";
        }
        // Rebuild the views only when the product state changed since the last run.
        String stateKey = yearly + "|" + monthly + "|" + passPrice;
        // The key uses the string forms of both ProductQuery values plus the pass value;
        // BillingState and languageTag are not part of it, so changing only usage or language,
        // with the same products, leaves the old text and cards in place.
        if (!stateKey.equals(this.lastState[0])) {
            // Saved before any view work, so if building the views throws, a later run with the
            // same products will not try again.
            this.lastState[0] = stateKey;
            // True when any purchase path exists; it matters only for the last two status
            // branches, which pick between the daily-limit text and an upsell.
            boolean purchasesOpen = yearlyAvailable || monthlyAvailable || !passPrice.isEmpty();
            String planId = usage.plusPlanId;
            int remaining = usage.plusRemainingToday;
            int cap = usage.plusDailyCap;
            int pass = usage.passRemaining;
            int free = usage.freeRemainingToday;
            boolean hasBonusAvailable = usage.canUnlockBonusToday;
            boolean requiresAuth = usage.requiresAuth;
            String languageTag = this.languageTag;
            String lang = Languages.normalizeLanguage(languageTag);
            String plusStr;
            // Status branches in priority order: active Plus, pass balance, sign-in needed, free
            // calls left, bonus available, nothing purchasable, purchases open. The first match
            // wins, so with pass 5 and free 2 the pass line is shown and the free calls are not
            // mentioned.
            if (active) {
                String billLabel;
                // Calling equals on the literal tolerates a null planId; any value other than
                // "yearly", null included, gets the monthly label.
                if ("yearly".equals(planId)) {
                    // These hard-coded texts exist only in Japanese, Korean and English, so every
                    // other normalized language, such as "de" or "zh", falls through to the
                    // English wording here.
                    if (!lang.equals("ja")) {
                        if (!lang.equals("ko")) {
                            billLabel = "Yearly";
                        } else {
                            billLabel = "연간 플랜";
                        }
                    } else {
                        billLabel = "年間プラン";
                    }
                } else if (!lang.equals("ja")) {
                    if (!lang.equals("ko")) {
                        billLabel = "Monthly";
                    } else {
                        billLabel = "월간 플랜";
                    }
                } else {
                    billLabel = "月額プラン";
                }
                if (!lang.equals("ja")) {
                    if (!lang.equals("ko")) {
                        // For example, remaining 4 and cap 15 on the monthly plan give "TELTETO PLUS
                        // (Monthly) · 4/15 calls left today (max 3 min)".
                        plusStr = "TELTETO PLUS (" + billLabel + ") · " + remaining + "/" + cap + " calls left today (max 3 min)";
                    } else {
                        plusStr = "현재 왁자 플러스(" + billLabel + ") 이용 중 · 오늘 남은 통화 " + remaining + "/" + cap + "회 (회당 최대 3분)";
                    }
                } else {
                    plusStr = "現在 TELTETO PLUS（" + billLabel + "）利用中 · 本日あと " + remaining + "/" + cap + "回（最大3分/回）";
                }
                // With Plus active, a pass balance goes on a second line instead of replacing the
                // Plus line; pass 0 or below adds nothing.
                if (pass > 0) {
                    if (!lang.equals("ja")) {
                        if (!lang.equals("ko")) {
                            plusStr = plusStr + "\n30-Call Pass balance: " + pass;
                        } else {
                            plusStr = plusStr + "\n보유 실전 패스: " + pass + "회";
                        }
                    } else {
                        plusStr = plusStr + "\n保有30回パス: " + pass + "回";
                    }
                }
            } else if (pass > 0) {
                if (!lang.equals("ja")) {
                    if (!lang.equals("ko")) {
                        plusStr = "30-Call Pass · " + pass + " calls left (max 3 min each)";
                    } else {
                        plusStr = "실전 패스 남은 통화 " + pass + "회 (회당 최대 3분)";
                    }
                } else {
                    plusStr = "実戦パス残り " + pass + "回（最大3分/回）";
                }
            } else if (requiresAuth) {
                if (!lang.equals("ja")) {
                    if (!lang.equals("ko")) {
                        plusStr = "Trial call used. Sign in with Google or Apple to unlock daily free calls & bonuses.";
                    } else {
                        plusStr = "무료 체험 1회를 마쳤어요. Google 또는 Apple로 로그인하면 매일 무료 통화와 복습 보너스가 계속 열립니다.";
                    }
                } else {
                    plusStr = "初回お試し通話が完了しました。GoogleまたはAppleでログインすると毎日の無料通話が使えます。";
                }
            } else if (free > 0) {
                String str3;
                // The bonus hint is only a suffix here; when no free calls remain, the same flag
                // picks a full sentence in a later branch.
                if (hasBonusAvailable) {
                    if (!lang.equals("ja")) {
                        if (!lang.equals("ko")) {
                            str3 = " · Review for +1 more today";
                        } else {
                            str3 = " · 복습 완료 시 오늘 +1회 추가 가능";
                        }
                    } else {
                        str3 = " · 復習完了で今日さらに+1回獲得可";
                    }
                } else {
                    str3 = "";
                }
                if (!lang.equals("ja")) {
                    if (!lang.equals("ko")) {
                        // English picks singular or plural from the count: free 1 gives "Free tier
                        // · 1 call left today (max 60s)", free 2 gives "2 calls left today".
                        plusStr = "Free tier · " + free + (free == 1 ? " call left today (max 60s)" : " calls left today (max 60s)") + str3;
                    } else {
                        plusStr = "무료 플랜 · 오늘 무료 통화 " + free + "회 남음 (최대 60초)" + str3;
                    }
                } else {
                    plusStr = "無料プラン · 本日の無料通話 あと " + free + "回（最大60秒）" + str3;
                }
            } else if (hasBonusAvailable) {
                if (!lang.equals("ja")) {
                    if (!lang.equals("ko")) {
                        plusStr = "You've used today's free call. Finish a quick review for +1 bonus call today.";
                    } else {
                        plusStr = "오늘 기본 무료 통화를 사용했어요. 표현 복습을 끝내면 오늘 +1회 더 통화할 수 있어요.";
                    }
                } else {
                    plusStr = "本日の基本通話を使い切りました。表現を3つ復習するともう1回話せます。";
                }
            } else if (!purchasesOpen) {
                // Japanese and Chinese sentences are joined with no space and every other language
                // with one space, so the two UiUtil texts read as one sentence in each script.
                String separator = !"ja".equals(lang) && !"zh".equals(lang) ? " " : "";
                plusStr = UiUtil.dailyLimitMessage(languageTag) + separator + UiUtil.resetHint(languageTag, false);
            } else if (!lang.equals("ja")) {
                if (!lang.equals("ko")) {
                    plusStr = "Daily free calls completed. Resets tomorrow at midnight, or unlock 3-min calls with Plus or Pass.";
                } else {
                    plusStr = "오늘 무료 통화(2회)를 모두 완료했어요. 내일 자정에 다시 열리거나 플러스·패스로 바로 3분간 이어갈 수 있어요.";
                }
            } else {
                plusStr = "本日の無料通話（2回）をすべて完了しました。明日また1回開くか、PLUSで今すぐ3分間話せます。";
            }
            // The status text is set before the container is rebuilt, so it already shows the new
            // state if building the cards fails.
            this.statusView.setText(plusStr);
            LinearLayout container = this.container;
            // Clearing first keeps cards from piling up across redraws; every view added below is
            // new for this state.
            container.removeAllViews();
            // The renewal note is shown only to non-subscribers who can buy at least one
            // subscription.
            boolean showTrialNote = !active && (yearlyAvailable || monthlyAvailable);
            MainActivity activity = this.activity;
            // The notice appears when there is no pass value and either Plus is active or neither
            // subscription is available; for example, an active subscriber with no pass offer sees
            // it above the manage card.
            if (!showTrialNote && passPrice.isEmpty()) {
                // The bottom-margin cast below relies on createLabel having given the label
                // LinearLayout layout params inside the container.
                TextView notice = BillingApi.createLabel(activity, container, 12.5F, -11642520, false);
                int horizontalPadding = UiUtil.dp(activity, 12);
                notice.setPadding(horizontalPadding, UiUtil.dp(activity, 10), horizontalPadding, UiUtil.dp(activity, 10));
                notice.setBackground(UiUtil.roundedBackground(activity, -723208, 12, false));
                // UiUtil.localize picks the entry for the language tag from this twelve-language
                // table.
                notice.setText(UiUtil.localize(languageTag, Map.ofEntries(
                        Map.entry("ko", "결제는 Google Play 정식 출시 후에 열려요. 지금은 각 플랜에 무엇이 포함되는지 미리 볼 수 있어요."),
                        Map.entry("en", "Purchases open after the Google Play release. For now you can see what each plan includes."),
                        Map.entry("ja", "購入はGoogle Playでの正式リリース後に始まります。今は各プランの内容を確認できます。"),
                        Map.entry("zh", "购买将在 Google Play 正式上架后开放。现在可以先了解各方案包含的内容。"),
                        Map.entry("es", "Las compras se abrirán con el lanzamiento en Google Play. Por ahora puedes ver qué incluye cada plan."),
                        Map.entry("fr", "Les achats ouvriront avec la sortie sur Google Play. Pour l’instant, vous pouvez voir ce que comprend chaque formule."),
                        Map.entry("de", "Käufe sind ab dem Start bei Google Play möglich. Bis dahin siehst du hier, was jeder Tarif enthält."),
                        Map.entry("pt", "As compras serão liberadas com o lançamento no Google Play. Por enquanto, veja o que cada plano inclui."),
                        Map.entry("it", "Gli acquisti saranno disponibili dopo l’uscita su Google Play. Per ora puoi vedere cosa include ogni piano."),
                        Map.entry("ru", "Покупки откроются после выхода в Google Play. Пока можно посмотреть, что входит в каждый план."),
                        Map.entry("vi", "Tính năng mua sẽ mở sau khi phát hành trên Google Play. Hiện bạn có thể xem trước mỗi gói gồm những gì."),
                        Map.entry("id", "Pembelian dibuka setelah rilis di Google Play. Untuk sekarang kamu bisa melihat isi setiap paket."))));
                ((LinearLayout.LayoutParams) notice.getLayoutParams()).bottomMargin = UiUtil.dp(activity, 10);
            }
            // Subscribers get a single manage card in place of the yearly and monthly offers; the
            // pass card is still added after it.
            if (active) {
                String activeTitle = UiUtil.localize(languageTag, Map.ofEntries(
                        Map.entry("ko", "왁자 플러스 이용 중"),
                        Map.entry("en", "TELTETO PLUS · Active"),
                        Map.entry("ja", "TELTETO PLUS 利用中"),
                        Map.entry("zh", "TELTETO PLUS 会员生效中"),
                        Map.entry("es", "TELTETO PLUS · Activo"),
                        Map.entry("fr", "TELTETO PLUS · Actif"),
                        Map.entry("de", "TELTETO PLUS · Aktiv"),
                        Map.entry("pt", "TELTETO PLUS · Ativo"),
                        Map.entry("it", "TELTETO PLUS · Attivo"),
                        Map.entry("ru", "TELTETO PLUS · Активна"),
                        Map.entry("vi", "TELTETO PLUS · Đang hoạt động"),
                        Map.entry("id", "TELTETO PLUS · Aktif")));
                String activeDescription = UiUtil.localize(languageTag, Map.ofEntries(
                        Map.entry("ko", "이 계정은 이미 플러스를 구독 중이에요. 플랜 변경이나 해지는 Google Play 구독 관리에서 할 수 있어요."),
                        Map.entry("en", "This account already has TELTETO Plus. Change or cancel your plan in Google Play subscriptions."),
                        Map.entry("ja", "このアカウントはすでにPLUSを購読中です。プランの変更や解約はGoogle Playの定期購読から行えます。"),
                        Map.entry("zh", "此账号已开通 TELTETO Plus。如需更换或取消方案，请前往 Google Play 订阅管理。"),
                        Map.entry("es", "Esta cuenta ya tiene TELTETO Plus. Cambia o cancela tu plan en las suscripciones de Google Play."),
                        Map.entry("fr", "Ce compte a déjà TELTETO Plus. Modifiez ou résiliez votre forfait dans les abonnements Google Play."),
                        Map.entry("de", "Dieses Konto hat bereits TELTETO Plus. Tarif ändern oder kündigen kannst du in den Google Play-Abos."),
                        Map.entry("pt", "Esta conta já tem o TELTETO Plus. Altere ou cancele seu plano nas assinaturas do Google Play."),
                        Map.entry("it", "Questo account ha già TELTETO Plus. Cambia o annulla il piano negli abbonamenti di Google Play."),
                        Map.entry("ru", "На этом аккаунте уже есть TELTETO Plus. Сменить или отменить план можно в подписках Google Play."),
                        Map.entry("vi", "Tài khoản này đã có TELTETO Plus. Đổi hoặc hủy gói trong mục đăng ký của Google Play."),
                        Map.entry("id", "Akun ini sudah memiliki TELTETO Plus. Ubah atau batalkan paket di langganan Google Play.")));
                // The manage button runs ActivityAction with code 9 on the activity rather than a
                // purchase action on the holder.
                BillingApi.addCard(activity, container, true, activeTitle, "", activeDescription, UiUtil.manageButtonLabel(languageTag), new ActivityAction(activity, 9));
            } else {
                // The yearly query's productId is shown as the card price and its offerCount as
                // free-trial days; both also drive the title line and the button label below.
                String bestPrice = yearly.productId;
                int freeDays = yearly.offerCount;
                String titleLang = Languages.normalizeLanguage(languageTag);
                String yearlyTitle;
                if (!titleLang.equals("ja")) {
                    if (!titleLang.equals("ko")) {
                        yearlyTitle = "TELTETO PLUS Yearly (Save 35% · Best)";
                    } else {
                        yearlyTitle = "왁자 플러스 연간 (35% 할인 · 추천)";
                    }
                } else {
                    yearlyTitle = "TELTETO PLUS 年間（35%OFF · おすすめ）";
                }
                String yearlyDescription;
                // A trial line is put before the feature list only when offerCount is positive;
                // zero or negative values show the features alone.
                if (freeDays > 0) {
                    // A blank price becomes empty so the shorter wording without a price is
                    // chosen; otherwise surrounding spaces are trimmed, so " 29.99 " shows as
                    // "29.99".
                    String trimmedPrice = bestPrice.isBlank() ? "" : bestPrice.trim();
                    String trialLine;
                    // Eleven language codes have their own wording; English and any unlisted tag
                    // use the default. For example, 7 days with price "29.99" gives "• 7-day free
                    // trial, then 29.99/year" in English and "• 7 Tage gratis, danach 29.99/Jahr"
                    // in German.
                    switch (Languages.normalizeLanguage(languageTag)) {
                        case "de":
                            if (trimmedPrice.isEmpty()) {
                                trialLine = "• " + freeDays + " Tage kostenlos testen";
                            } else {
                                trialLine = "• " + freeDays + " Tage gratis, danach " + trimmedPrice + "/Jahr";
                            }
                            break;
                        case "es":
                            if (trimmedPrice.isEmpty()) {
                                trialLine = "• Prueba gratis de " + freeDays + " días";
                            } else {
                                trialLine = "• " + freeDays + " días gratis, luego " + trimmedPrice + "/año";
                            }
                            break;
                        case "fr":
                            if (trimmedPrice.isEmpty()) {
                                trialLine = "• Essai gratuit de " + freeDays + " jours";
                            } else {
                                trialLine = "• " + freeDays + " jours gratuits puis " + trimmedPrice + "/an";
                            }
                            break;
                        case "id":
                            if (trimmedPrice.isEmpty()) {
                                trialLine = "• Uji coba gratis " + freeDays + " hari";
                            } else {
                                trialLine = "• Gratis " + freeDays + " hari, lalu " + trimmedPrice + "/tahun";
                            }
                            break;
                        case "it":
                            if (trimmedPrice.isEmpty()) {
                                trialLine = "• Prova gratuita di " + freeDays + " giorni";
                            } else {
                                trialLine = "• " + freeDays + " giorni gratis, poi " + trimmedPrice + "/anno";
                            }
                            break;
                        case "ja":
                            if (trimmedPrice.isEmpty()) {
                                trialLine = "• " + freeDays + "日間無料トライアル付き";
                            } else {
                                trialLine = "• " + freeDays + "日間無料体験後 " + trimmedPrice + "/年";
                            }
                            break;
                        case "ko":
                            if (trimmedPrice.isEmpty()) {
                                trialLine = "• " + freeDays + "일 무료 체험 포함";
                            } else {
                                trialLine = "• " + freeDays + "일 무료 체험 후 " + trimmedPrice + "/년";
                            }
                            break;
                        case "pt":
                            if (trimmedPrice.isEmpty()) {
                                trialLine = "• Teste grátis de " + freeDays + " dias";
                            } else {
                                trialLine = "• " + freeDays + " dias grátis, depois " + trimmedPrice + "/ano";
                            }
                            break;
                        case "ru":
                            if (trimmedPrice.isEmpty()) {
                                trialLine = "• Бесплатный период " + freeDays + " дн.";
                            } else {
                                trialLine = "• " + freeDays + " дн. бесплатно, затем " + trimmedPrice + "/год";
                            }
                            break;
                        case "vi":
                            if (trimmedPrice.isEmpty()) {
                                trialLine = "• Dùng thử miễn phí " + freeDays + " ngày";
                            } else {
                                trialLine = "• Miễn phí " + freeDays + " ngày, sau đó " + trimmedPrice + "/năm";
                            }
                            break;
                        case "zh":
                            if (trimmedPrice.isEmpty()) {
                                trialLine = "• 含 " + freeDays + " 天免费试用";
                            } else {
                                trialLine = "• 免费试用 " + freeDays + " 天后 " + trimmedPrice + "/年";
                            }
                            break;
                        default:
                            if (trimmedPrice.isEmpty()) {
                                trialLine = "• " + freeDays + "-day free trial included";
                            } else {
                                trialLine = "• " + freeDays + "-day free trial, then " + trimmedPrice + "/year";
                            }
                            break;
                    }
                    // The trial line and the shared yearly feature text are joined with a newline,
                    // so the trial terms sit on the first line of the card body.
                    yearlyDescription = trialLine + "\n" + UiUtil.yearlyPlanFeatures(languageTag);
                } else {
                    yearlyDescription = UiUtil.yearlyPlanFeatures(languageTag);
                }
                String yearlyButton;
                // Same threshold as the description: a positive trial count puts the number of
                // days in the button, and anything else uses the generic start label.
                if (freeDays <= 0) {
                    yearlyButton = UiUtil.localize(languageTag, Map.ofEntries(
                            Map.entry("ko", "연간으로 시작하기"),
                            Map.entry("en", "Start Yearly Plan"),
                            Map.entry("ja", "年間プランを始める"),
                            Map.entry("zh", "开通年度会员"),
                            Map.entry("es", "Elegir plan anual"),
                            Map.entry("fr", "Choisir le forfait annuel"),
                            Map.entry("de", "Jahresabo starten"),
                            Map.entry("pt", "Assinar plano anual"),
                            Map.entry("it", "Attiva piano annuale"),
                            Map.entry("ru", "Выбрать годовой план"),
                            Map.entry("vi", "Chọn gói năm"),
                            Map.entry("id", "Mulai Paket Tahunan")));
                } else {
                    switch (Languages.normalizeLanguage(languageTag)) {
                        case "de":
                            yearlyButton = freeDays + " Tage gratis testen";
                            break;
                        case "es":
                            yearlyButton = "Probar " + freeDays + " días gratis";
                            break;
                        case "fr":
                            yearlyButton = "Essayer " + freeDays + " j gratuits";
                            break;
                        case "id":
                            yearlyButton = "Coba Gratis " + freeDays + " Hari";
                            break;
                        case "it":
                            yearlyButton = "Prova " + freeDays + " giorni gratis";
                            break;
                        case "ja":
                            yearlyButton = freeDays + "日間無料で試す";
                            break;
                        case "ko":
                            yearlyButton = freeDays + "일 무료 체험 시작";
                            break;
                        case "pt":
                            yearlyButton = "Testar " + freeDays + " dias grátis";
                            break;
                        case "ru":
                            yearlyButton = "Пробные " + freeDays + " дн. бесплатно";
                            break;
                        case "vi":
                            yearlyButton = "Dùng thử " + freeDays + " ngày";
                            break;
                        case "zh":
                            yearlyButton = "开启 " + freeDays + " 天免费试用";
                            break;
                        default:
                            yearlyButton = "Start " + freeDays + "-Day Free Trial";
                            break;
                    }
                }
                DialogActionTask yearlyAction;
                // The yearly card is always added, but it gets a purchase action (code 1) only
                // when the yearly product is purchasable; otherwise null is passed as the action.
                if (yearlyAvailable) {
                    yearlyAction = new DialogActionTask(this.billing, 1);
                } else {
                    yearlyAction = null;
                }
                // Card arguments in order are title, price, description, button label and action;
                // the price here is the yearly productId, which may be empty.
                BillingApi.addCard(activity, container, true, yearlyTitle, bestPrice, yearlyDescription, yearlyButton, yearlyAction);
                String monthlyLang = Languages.normalizeLanguage(languageTag);
                String monthlyTitle;
                if (!monthlyLang.equals("ja")) {
                    if (!monthlyLang.equals("ko")) {
                        monthlyTitle = "TELTETO PLUS Monthly";
                    } else {
                        monthlyTitle = "왁자 플러스 월간";
                    }
                } else {
                    monthlyTitle = "TELTETO PLUS 月額";
                }
                // The monthly card takes its price text from the monthly query's productId, while
                // its description and button come from fixed tables and ignore any trial count.
                String monthlyPrice = monthly.productId;
                String monthlyDescription = UiUtil.localize(languageTag, Map.ofEntries(
                        Map.entry("ko", "• 하루 15회 · 통화당 최대 3분 (하루 최대 45분 넉넉하게 대화)\n• 12개 전 언어 자유 전환 · 언제든 해지 가능"),
                        Map.entry("en", "• Up to 15 calls/day (max 3 min each)\n• Switch across all 12 languages · Cancel anytime"),
                        Map.entry("ja", "• 1日15回まで（1回最大3分）\n• 全12言語自由切替 · いつでも解約可能"),
                        Map.entry("zh", "• 每天最多 15 次通话（每次最长 3 分钟）\n• 12 种语言自由切换 · 随时取消"),
                        Map.entry("es", "• Hasta 15 llamadas/día (máx. 3 min c/u)\n• Cambia entre 12 idiomas · Cancela cuando quieras"),
                        Map.entry("fr", "• Jusqu’à 15 appels/jour (3 min max)\n• 12 langues au choix · Résiliation à tout moment"),
                        Map.entry("de", "• Bis zu 15 Gespräche/Tag (je max. 3 Min.)\n• Alle 12 Sprachen · Jederzeit kündbar"),
                        Map.entry("pt", "• Até 15 chamadas/dia (máx. 3 min cada)\n• Alterne entre 12 idiomas · Cancele quando quiser"),
                        Map.entry("it", "• Fino a 15 chiamate/giorno (max 3 min)\n• 12 lingue disponibili · Annulla quando vuoi"),
                        Map.entry("ru", "• До 15 звонков в день (до 3 мин каждый)\n• Все 12 языков · Отмена в любое время"),
                        Map.entry("vi", "• Tối đa 15 cuộc gọi/ngày (3 phút/lần)\n• Đổi tự do 12 ngôn ngữ · Hủy bất cứ lúc nào"),
                        Map.entry("id", "• Hingga 15 panggilan/hari (maks. 3 mnt)\n• Bebas pilih 12 bahasa · Batalkan kapan saja")));
                String monthlyButton = UiUtil.localize(languageTag, Map.ofEntries(
                        Map.entry("ko", "월간 구독하기"),
                        Map.entry("en", "Subscribe Monthly"),
                        Map.entry("ja", "月額プランを始める"),
                        Map.entry("zh", "开通月度会员"),
                        Map.entry("es", "Suscripción mensual"),
                        Map.entry("fr", "S’abonner au mois"),
                        Map.entry("de", "Monatsabo starten"),
                        Map.entry("pt", "Assinar mensal"),
                        Map.entry("it", "Abbonati mensilmente"),
                        Map.entry("ru", "Оформить на месяц"),
                        Map.entry("vi", "Đăng ký gói tháng"),
                        Map.entry("id", "Langganan Bulanan")));
                DialogActionTask monthlyAction;
                // Code 2 marks the monthly purchase; with no purchasable monthly product the card
                // is still shown and gets null as its action.
                if (monthlyAvailable) {
                    monthlyAction = new DialogActionTask(this.billing, 2);
                } else {
                    monthlyAction = null;
                }
                BillingApi.addCard(activity, container, false, monthlyTitle, monthlyPrice, monthlyDescription, monthlyButton, monthlyAction);
            }
            // The pass card is added in every state, after either the manage card or the two plan
            // cards.
            String passTitle = UiUtil.localize(languageTag, Map.ofEntries(
                    Map.entry("ko", "실전 30회 패스 (정기결제 없음)"),
                    Map.entry("en", "30-Call Pass (One-time · No renewal)"),
                    Map.entry("ja", "実戦30回パス（買い切り・自動更新なし）"),
                    Map.entry("zh", "实战 30 次通话卡（单次购买·无自动续费）"),
                    Map.entry("es", "Pase de 30 llamadas (Pago único)"),
                    Map.entry("fr", "Pass 30 appels (Achat unique)"),
                    Map.entry("de", "30er-Gesprächspass (Einmalig)"),
                    Map.entry("pt", "Passe 30 chamadas (Compra única)"),
                    Map.entry("it", "Pass 30 chiamate (Acquisto singolo)"),
                    Map.entry("ru", "Пакет на 30 звонков (Разовая покупка)"),
                    Map.entry("vi", "Gói 30 lượt gọi (Mua một lần)"),
                    Map.entry("id", "Paket 30 Panggilan (Sekali beli)")));
            String passDescription = UiUtil.localize(languageTag, Map.ofEntries(
                    Map.entry("ko", "• 구매일로부터 60일간 30회 통화 (회당 3분)\n• 자동 갱신 없이 여행·면접 전에만 집중 연습"),
                    Map.entry("en", "• 30 voice calls valid for 60 days (max 3 min each)\n• No subscription — great before trips or interviews"),
                    Map.entry("ja", "• 60日間 30回まで（1回最大3分）\n• 旅行・試験前の短期集中に最適"),
                    Map.entry("zh", "• 60 天内可用 30 次语音通话（每次 3 分钟）\n• 无自动续费，适合出行或面试前集中练习"),
                    Map.entry("es", "• 30 llamadas válidas por 60 días (3 min c/u)\n• Sin suscripción: ideal antes de viajar o entrevistas"),
                    Map.entry("fr", "• 30 appels valables 60 jours (3 min max)\n• Sans abonnement : idéal avant un voyage ou entretien"),
                    Map.entry("de", "• 30 Gespräche, 60 Tage gültig (je 3 Min.)\n• Kein Abo — ideal vor Reisen oder Interviews"),
                    Map.entry("pt", "• 30 chamadas válidas por 60 dias (3 min cada)\n• Sem assinatura — ótimo para viagens ou entrevistas"),
                    Map.entry("it", "• 30 chiamate valide 60 giorni (max 3 min)\n• Nessun rinnovo — ideale prima di viaggi o colloqui"),
                    Map.entry("ru", "• 30 звонков на 60 дней (до 3 мин каждый)\n• Без подписки — удобно перед поездкой"),
                    Map.entry("vi", "• 30 cuộc gọi trong 60 ngày (3 phút/lần)\n• Không tự gia hạn — hợp luyện trước chuyến đi"),
                    Map.entry("id", "• 30 panggilan berlaku 60 hari (maks. 3 mnt)\n• Tanpa langganan — cocok sebelum perjalanan")));
            String passButton = UiUtil.localize(languageTag, Map.ofEntries(
                    Map.entry("ko", "30회 패스 구매"),
                    Map.entry("en", "Buy 30-Call Pass"),
                    Map.entry("ja", "30回パスを購入"),
                    Map.entry("zh", "购买 30 次卡"),
                    Map.entry("es", "Comprar pase de 30"),
                    Map.entry("fr", "Acheter le pass 30"),
                    Map.entry("de", "30er-Pass kaufen"),
                    Map.entry("pt", "Comprar passe de 30"),
                    Map.entry("it", "Acquista pass 30"),
                    Map.entry("ru", "Купить пакет 30"),
                    Map.entry("vi", "Mua gói 30 lượt"),
                    Map.entry("id", "Beli Paket 30")));
            // The pass value doubles as the displayed price, and the button gets purchase code 3
            // only when that value is non-empty.
            BillingApi.addCard(activity, container, false, passTitle, passPrice, passDescription, passButton,
                    passPrice.isEmpty() ? null : new DialogActionTask(this.billing, 3));
            // The note is created last, after the pass card, so it follows every card in the
            // container.
            if (showTrialNote) {
                // When only monthly is purchasable, the trial days and price for the note are read
                // from BillingApi.EMPTY, not from the yearly details, so an unavailable yearly
                // offer cannot describe the trial.
                if (!yearlyAvailable) {
                    yearly = BillingApi.EMPTY;
                }
                TextView note = BillingApi.createLabel(activity, container, 11.5F, -7629407, false);
                note.setPadding(0, UiUtil.dp(activity, 8), 0, UiUtil.dp(activity, 6));
                int freeDays2 = yearly.offerCount;
                String bestPrice2 = yearly.productId;
                String noteText;
                // A renewal sentence appears only for a positive trial count; it is written out
                // for Japanese, Korean and Chinese, and every other language uses English.
                if (freeDays2 > 0) {
                    // Same trimming as the card: for example, 7 days with price "29.99" in English
                    // gives "After the 7-day free trial, the subscription automatically converts
                    // to 29.99 unless canceled...".
                    String trimmedPrice2 = bestPrice2.isBlank() ? "" : bestPrice2.trim();
                    String renewalLine;
                    switch (Languages.normalizeLanguage(languageTag)) {
                        case "ja":
                            if (trimmedPrice2.isEmpty()) {
                                renewalLine = freeDays2 + "日間の無料期間終了24時間前までにGoogle Playで解約しない場合、自動的に有料プランへ切り替わり課金されます。";
                            } else {
                                renewalLine = freeDays2 + "日間の無料期間終了24時間前までにGoogle Playで解約しない場合、" + trimmedPrice2 + " で自動更新・課金されます。";
                            }
                            break;
                        case "ko":
                            if (trimmedPrice2.isEmpty()) {
                                renewalLine = freeDays2 + "일 무료 체험 종료 24시간 전까지 Google Play에서 해지하지 않으면 유료 구독으로 자동 전환·청구됩니다.";
                            } else {
                                renewalLine = freeDays2 + "일 무료 체험 종료 24시간 전까지 Google Play에서 해지하지 않으면 " + trimmedPrice2 + " 요금으로 자동 전환·청구됩니다.";
                            }
                            break;
                        case "zh":
                            if (trimmedPrice2.isEmpty()) {
                                renewalLine = "如未在 " + freeDays2 + " 天免费试用结束前至少24小时于 Google Play 取消，将自动转为付费订阅。";
                            } else {
                                renewalLine = "如未在 " + freeDays2 + " 天免费试用结束前至少24小时于 Google Play 取消，将按 " + trimmedPrice2 + " 自动续费。";
                            }
                            break;
                        default:
                            if (trimmedPrice2.isEmpty()) {
                                renewalLine = "After the " + freeDays2 + "-day free trial, the subscription automatically converts and renews unless canceled in Google Play at least 24 hours before the trial ends.";
                            } else {
                                renewalLine = "After the " + freeDays2 + "-day free trial, the subscription automatically converts to " + trimmedPrice2 + " unless canceled in Google Play at least 24 hours before the trial ends.";
                            }
                            break;
                    }
                    // The renewal sentence and the shared UiUtil subscription terms are joined
                    // with one space, so both appear as a single paragraph.
                    noteText = renewalLine + " " + UiUtil.subscriptionTermsNote(languageTag);
                } else {
                    // With no trial days, only the shared subscription terms are shown, so the
                    // note is present even when there is no trial.
                    noteText = UiUtil.subscriptionTermsNote(languageTag);
                }
                note.setText(noteText);
            }
        }
    }
}
