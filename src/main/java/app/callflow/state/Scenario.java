/*
 * Builds every practice scene once, when the class loads: the static block turns each row of id,
 * two titles, motive and twist into a Scenario, then fills two lookup maps keyed by id. Each scene
 * draws its English title, goals, persona and shared texts from SceneCatalog, partly in the
 * constructor, which precomputes the starter triples and the English direction, and partly in the
 * getters, which look them up again on every call. Every id is mapped to the same warm-up lists
 * and the same choice lists, built from SceneCatalog's English, Korean and Japanese texts.
 * readResource is a separate helper that loads classpath text as UTF-8.
 */
package app.callflow.state;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One practice scene. The English title, Ren's persona and the goal come from SceneCatalog by id;
 * a scene adds its Korean and Japanese titles, Ren's motive and a twist. ALL keeps the title order
 * of SceneCatalog, and its first scene is the default.
 */
public final class Scenario {
    /**
     * Unmodifiable view of the list the static block fills, in row order; add or set on it throws
     * UnsupportedOperationException.
     */
    public static final List<Scenario> ALL;
    /** Warm-up lines by scene id: first for Japanese learners, second for Korean and other learners. */
    public static final Map<String, ListPair> warmupsById;
    /** The two answer choices by scene id, in the same layout as warmupsById (used by CallSession.buildTurnPrompt). */
    public static final Map<String, ListPair> CHOICES;

    /**
     * Key into SceneCatalog.goals and SceneCatalog.personas and into warmupsById and CHOICES; a
     * repeated id in the rows would keep both scenes in ALL while the later row's map entry
     * replaced the earlier one's.
     */
    public final String id;
    public final String koTitle;
    public final String jaTitle;
    /** Starter lines (learning line, Korean line, Japanese line) for Korean and for Japanese learners. */
    public final Triple koStarter;
    /**
     * Built from the same two strings as koStarter with only the first slot swapped: koStarter is
     * (ko, ko, ja) and this is (ja, ko, ja), where ko and ja are the partA texts of those
     * languages in SceneCatalog.
     */
    public final Triple jaStarter;
    /** English scene direction for the prompts. */
    public final String directorContext;
    /**
     * Returned by getRenIntent whatever language is asked for; the rows give it in English.
     */
    public final String renIntent;
    public final String complication;

    /**
     * The five plain fields are set before any SceneCatalog call because getUserGoal reads id and
     * titleFor is handed this object; moving the assignments below the directorContext line would
     * pass those calls a half-filled scene.
     */
    public Scenario(String id, String koTitle, String jaTitle, String renIntent, String complication) {
        this.id = id;
        this.koTitle = koTitle;
        this.jaTitle = jaTitle;
        this.renIntent = renIntent;
        this.complication = complication;
        final String ko = SceneCatalog.forLanguage("ko").partA;
        final String ja = SceneCatalog.forLanguage("ja").partA;
        // Both forLanguage results are the same for every scene, so all scenes get identical
        // starters; of the derived fields only directorContext differs from scene to scene.
        this.koStarter = new Triple(ko, ko, ja);
        this.jaStarter = new Triple(ja, ko, ja);
        // The text is Scene, the English title in quotes, a colon and space, the English goal and
        // a full stop; a scene with no entry in SceneCatalog.goals gets the English partJ text
        // here.
        this.directorContext = "Scene \"" + SceneCatalog.titleFor(this, "en") + "\": " + getUserGoal("en") + ".";
    }

    /** Title shown in the given language; see SceneCatalog.titleFor. */
    public String getTitle(String language) {
        return SceneCatalog.titleFor(this, language);
    }

    /** The three warm-ups for the pair, or an empty list when they can't be resolved. */
    public List<Warmup> getWarmups(LanguagePair pair) {
        // A new ReadingLookup is made on every call and handed to SceneCatalog.buildOptions; a
        // null result becomes the shared immutable empty list, so callers can iterate without a
        // null check but can't add to what they get.
        final List<Warmup> warmups = SceneCatalog.buildOptions(this, pair, new ReadingLookup());
        return warmups != null ? warmups : Collections.emptyList();
    }

    /** The learner's goal in this scene; a scene without one gets the language's general goal. */
    public String getUserGoal(String language) {
        // The language matters only on the fallback path: a scene that has its own goal returns
        // the same text for every language.
        final String goal = SceneCatalog.goals.get(id);
        return goal != null ? goal : SceneCatalog.forLanguage(language).partJ;
    }

    /** Ren's persona in this scene. The prompts that read it are written in English. */
    public String getRenRole(String language) {
        // The language argument is not used; an id with no persona entry gives null.
        return SceneCatalog.personas.get(id);
    }

    /**
     * This getter and getComplication return the row's English text unchanged; the language
     * argument here is not used.
     */
    public String getRenIntent(String language) {
        return renIntent;
    }

    public String getComplication() {
        return complication;
    }

    /**
     * The scene told in the language: the Korean or Japanese title with that language's goal line,
     * otherwise the English direction.
     */
    public String getSceneDescription(String language) {
        // Normalization runs first, so any code Languages.normalizeLanguage turns into ko or ja
        // takes the localized branch.
        final String code = Languages.normalizeLanguage(language);
        if ("ko".equals(code) || "ja".equals(code)) {
            // Uses the language's general partJ goal, not getUserGoal, so in this method a scene's
            // own goal reaches only the English branch. For ko the result is the title, a full
            // stop and a space, then the Korean partJ text.
            return getTitle(code) + ". " + SceneCatalog.forLanguage(code).partJ;
        }
        // Every other code, en and unknown codes included, gets the English text built once in the
        // constructor.
        return directorContext;
    }

    /** Reads a classpath resource (path with a leading "/") as UTF-8 text. */
    public static String readResource(String path) throws IOException {
        // Class.getResourceAsStream looks up a path starting with / from the classpath root and
        // resolves any other path against this class's package; try-with-resources closes the
        // stream on return and on any exception.
        try (InputStream in = Scenario.class.getResourceAsStream(path)) {
            // A missing resource gives null instead of an exception, so it is turned into
            // FileNotFoundException carrying the path; a null resource is simply not closed, so
            // this branch is reached without error.
            if (in == null) {
                throw new FileNotFoundException(path);
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reading in 8192-byte chunks and decoding once at the end means a multi-byte UTF-8
            // character split across two reads is still decoded whole; an empty resource gives the
            // empty string.
            final byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at end of stream and may fill less than the buffer, so only the
            // first n bytes of each read are written.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static {
        // id, Korean title, Japanese title, Ren's motive, twist; in the title order of SceneCatalog.
        final String[][] rows = {
                {"last-pudding", "마지막 푸딩", "最後のプリン", "to eat the last pudding himself because he bought it last time", "the pudding's best-before date turns out to be today"},
                {"rainy-picnic", "비 오는 날의 피크닉", "雨のピクニック", "to keep the picnic outside because rain on the grass feels romantic", "the sandwiches start getting soggy"},
                {"wrong-tote", "바뀐 에코백", "入れ替わったトートバッグ", "to make sure nobody walks off with his bag by mistake", "both bags hold the same paperback book"},
                {"birthday-gift", "깜짝 생일 선물", "サプライズの誕生日プレゼント", "to buy a joke present because it is sure to get a laugh", "the shop closes in twenty minutes"},
                {"one-stop-too-far", "한 정거장 지나침", "ひと駅乗り過ごし", "to stay on and turn the mistake into a little detour", "the next train back is in twelve minutes"},
                {"moving-day-box", "정체불명의 이삿짐 상자", "謎の引っ越し箱", "to peek inside the unlabeled box before carrying it anywhere", "the box starts to rattle when it is lifted"},
                {"karaoke-first-song", "노래방 첫 곡", "カラオケの一曲目", "to sing the first song himself and keep the remote", "the room time is cut to thirty minutes"},
                {"dinner-substitute", "계란 없는 저녁", "卵のない晩ごはん", "to get dinner on the table fast with whatever is in the fridge", "the milk has run out too"},
                {"library-for-a-friend", "친구에게 줄 책 고르기", "友だちに本を選ぶ", "to pick the most highbrow book on the shelf", "the friend only has one week to read it"},
                {"photo-before-the-bus", "버스 타기 전 사진 한 장", "バスの前に写真一枚", "to take the perfect photo, however long it takes", "the bus is already turning the corner"},
                {"two-hours-free", "두 시간 늦어진 영화", "映画まで二時間", "to fill the two hours with as much sightseeing as possible", "it starts to drizzle"},
                {"plant-for-the-window", "집들이 화분 고르기", "新居祝いの鉢植え", "to give a strange rare cactus as the housewarming plant", "the window faces north and gets little sun"},
                {"window-seat-or-terrace", "바람 부는 테라스와 창가 자리", "風のテラスと窓際の席", "to sit outside on the patio and enjoy the breeze", "a napkin blows off the patio table"},
                {"iced-drink-in-winter", "보온병 속 아이스커피", "水筒のアイスコーヒー", "to bring iced coffee on the winter outing", "the forecast says it will snow this afternoon"},
                {"closing-time-bakery", "마감 시간 빵 묶음", "閉店前のパン詰め合わせ", "to fill the closing bundle with mint-chocolate bread only", "only four pastries are left on the tray"},
                {"matcha-or-hojicha-cake", "말차 케이크와 호지차 케이크", "抹茶ケーキかほうじ茶ケーキか", "to get the hojicha cake because it is the only proper choice", "one guest says they dislike bitter flavors"},
                {"study-cafe-whisper", "스피커 아래 자리", "スピーカーの下の席", "to stay in the seat under the loud speaker", "the cafe turns the music up"},
                {"waffle-topping-overload", "토핑 폭탄 와플", "トッピング盛りすぎワッフル", "to put every single topping on the waffle", "each extra topping costs more than expected"},
                {"latte-art-stir", "라테 아트 지키기", "ラテアートを守れ", "to stir the latte right away before it cools", "the barista is watching from the counter"},
                {"takeout-cup-carrier", "테이크아웃 음료 네 잔", "テイクアウトのドリンク四杯", "to carry all four drinks by hand without a carrier", "one lid is already loose"},
                {"bingsu-flavor-clash", "팥빙수와 과일빙수", "あずきかき氷とフルーツかき氷", "to order classic red bean bingsu and nothing else", "the fruit bingsu is on a limited-time sale"},
                {"cafe-stamp-card", "꽉 찬 카페 스탬프 카드", "いっぱいのスタンプカード", "to save the full stamp card for the most expensive drink", "the card expires at the end of the month"},
                {"decaf-after-nine", "밤 9시 이후 디카페인", "夜九時以降はデカフェ", "to order a double espresso even though it is late", "the cafe has a new caffeine-free tea"},
                {"spicy-level-three", "매운맛 3단계 도전", "辛さ三段階チャレンジ", "to order the hottest level to prove he can take it", "the table next to them is already crying from level two"},
                {"pizza-half-and-half", "반반 피자", "ハーフ&ハーフピザ", "to get pineapple on the whole pizza", "the half-and-half option costs extra"},
                {"midnight-ramen-pot", "밤 11시 라면의 유혹", "夜十一時のラーメンの誘惑", "to cook a big pot of ramen right now", "they have an early start tomorrow"},
                {"sushi-conveyor-plate", "예산 속 금색 접시", "予算内の金の皿", "to grab every gold plate that passes by", "the plate counter shows they are near the budget"},
                {"barbecue-flip-too-soon", "집게 쟁탈전", "トングの奪い合い", "to keep flipping the meat as often as he likes", "the grill flares up"},
                {"leftover-curry-transform", "남은 카레 변신", "残りカレーのアレンジ", "to just heat the leftover curry up again with no effort", "there is only a little rice left"},
                {"street-snack-queue", "겨울 길거리 간식 줄", "冬の屋台の行列", "to skip the snack line and walk straight home", "the stall is selling the last batch"},
                {"salad-or-fried-side", "감자튀김과 샐러드", "ポテトかサラダか", "to get a double order of fries", "the salad comes free with the set today"},
                {"shared-popcorn-flavor", "반반 영화관 팝콘", "ハーフ&ハーフのポップコーン", "to get caramel popcorn only", "the movie starts in five minutes"},
                {"convenience-store-combo", "편의점 야식 조합", "コンビニ夜食の組み合わせ", "to try a strange new snack combination", "the store is out of the usual snack"},
                {"last-dumpling-peace", "마지막 만두", "最後の餃子", "to claim the last dumpling", "another plate would take twenty minutes"},
                {"shortcut-alley-detour", "수상한 골목 지름길", "あやしい路地の近道", "to take the dark alley shortcut he swears he knows", "the map app shows the alley is a dead end"},
                {"taxi-or-last-subway", "막차냐 택시 합승이냐", "終電かタクシー相乗りか", "to sprint for the last train to save money", "the station clock says the last train leaves in four minutes"},
                {"train-window-shade", "기차 창문 블라인드", "電車の窓のブラインド", "to keep the window shade up for the view", "the sun shines straight onto their seats"},
                {"bike-or-walk-riverside", "바람 부는 강변 2인용 자전거", "風の川沿いタンデム自転車", "to ride the tandem bike along the windy river", "the rental shop has only one tandem left with a flat-looking tire"},
                {"bus-transfer-wait", "걸을까 20분 기다릴까", "歩くか二十分待つか", "to sit on the bench and wait for the bus", "the bus app now shows a longer delay"},
                {"luggage-locker-size", "코인 로커 욱여넣기", "コインロッカーに詰め込み", "to squeeze every bag into one small locker", "the locker door will not close"},
                {"escalator-or-stairs-bet", "짐 들고 계단 경주", "荷物を持って階段レース", "to race up the stairs with the heavy suitcase", "the escalator is right next to them with no line"},
                {"wrong-exit-meetup", "잘못 나온 역 출구", "駅の出口違い", "to stay at his exit and make everyone else come to him", "the phone battery is getting low"},
                {"ferry-deck-wind", "페리 갑판의 물보라", "フェリーデッキの波しぶき", "to stay out on the windy deck", "a big wave splashes over the rail"},
                {"portable-charger-ten-percent", "보조배터리 한 칸", "モバイルバッテリー残り一目盛り", "to charge his own phone first because it will surely be enough", "both phones need the map to get back"},
                {"umbrella-for-three", "세 명에 작은 우산 하나", "小さい傘ひとつに三人", "to squeeze three people under one tiny umbrella", "the rain gets heavier"},
                {"hotel-bunk-top", "게스트하우스 2층 침대 쟁탈", "ドミトリーの上段争い", "to keep the top bunk he already climbed into", "the top bunk is right under the air conditioner"},
                {"morning-market-alarm", "새벽 5시 아침시장 알람", "朝五時の朝市アラーム", "to wake everyone at 5 a.m. for the morning market", "the market opens later on weekends"},
                {"souvenir-magnet-limit", "캐리어 무게 제한", "スーツケースの重量制限", "to pack the heavy wooden carving as a souvenir", "the scale shows the suitcase is already at the limit"},
                {"onsen-towel-forgotten", "깜빡한 온천 수건", "温泉タオルの忘れ物", "to buy brand-new towels at the shop right away", "the inn might lend towels for free"},
                {"airport-gate-browse", "탑승까지 25분", "搭乗まで二十五分", "to keep browsing duty-free until the last minute", "the gate changes to one far away"},
                {"museum-audio-guide", "10분 만에 박물관 관람", "十分で美術館めぐり", "to rush through the whole museum in ten minutes", "the best piece is at the far end of the hall"},
                {"beach-parasol-spot", "파라솔과 밀물", "ビーチパラソルと満ち潮", "to set up the parasol right at the edge of the waves", "the tide is starting to come in"},
                {"postcard-stamp-choice", "엽서, 부칠까 직접 줄까", "はがきは郵送か手渡しか", "to carry the postcards home in the suitcase", "the post office is right across the street"},
                {"night-view-observatory", "90분 대기 전망대", "九十分待ちの展望台", "to wait in the ninety-minute line for the view", "a free rooftop nearby has almost the same view"},
                {"suitcase-space-puzzle", "터질 듯한 캐리어 지퍼", "はち切れそうなスーツケース", "to force the zipper shut by sitting on the suitcase", "the zipper pull starts to bend"},
                {"breakfast-buffet-round-one", "조식 뷔페 빵 산", "朝食ビュッフェのパンの山", "to pile the first plate with croissants only", "the omelet station is about to close"},
                {"vintage-jacket-size", "너무 짧은 빈티지 재킷", "短すぎる古着ジャケット", "to buy the vintage jacket even though the sleeves are short", "the shop does not accept returns"},
                {"grocery-cart-snacks", "과자는 두 봉지까지", "お菓子は二袋まで", "to load the cart with every snack on the shelf", "the total is over budget at the register"},
                {"matching-keyring-color", "형광색 커플 키링", "蛍光色のおそろいキーホルダー", "to get matching neon-yellow keyrings", "the neon color is the last one in stock"},
                {"stationery-pen-test", "형광펜 12색 세트냐 펜 한 자루냐", "十二色の蛍光ペンかペン一本か", "to buy the whole twelve-pack of highlighters", "the single pen is on sale today"},
                {"sofa-cushion-pattern", "호피 무늬 소파 쿠션", "ヒョウ柄のソファクッション", "to put a loud leopard-print cushion on the sofa", "the sofa is bright orange"},
                {"secondhand-board-game", "보드게임 상자 확인", "ボードゲームの箱を確認", "to buy the secondhand board game without opening the box", "the seller is packing up to leave"},
                {"umbrella-color-pick", "투명 비닐우산은 그만", "透明ビニール傘はやめよう", "to buy yet another clear vinyl umbrella", "the rack has only a few colors left"},
                {"mug-with-lid", "특이한 머그냐 씻기 쉬운 머그냐", "変わったマグか洗いやすいマグか", "to buy the quirky novelty mug", "the novelty mug is not dishwasher safe"},
                {"phone-case-bulk", "벽돌처럼 무거운 폰 케이스", "レンガみたいに重いスマホケース", "to buy the chunkiest, most sparkly phone case", "the case does not fit in a pocket"},
                {"candle-scent-vote", "시트러스 향초와 캐러멜 향초", "シトラスかキャラメルのキャンドル", "to pick the sweet caramel candle", "the candle is for a small room"},
                {"bulk-tangerine-box", "귤 한 상자 나누기", "みかん一箱を分けよう", "to buy the whole box of tangerines for himself", "some tangerines at the bottom look soft"},
                {"aircon-temp-war", "에어컨 온도 전쟁", "エアコン温度戦争", "to set the air conditioner to 18°C", "someone starts sneezing"},
                {"furniture-manual-skip", "조립 설명서 읽기", "組み立て説明書を読もう", "to build the furniture without reading the manual", "a few screws are left over"},
                {"laundry-sunny-window", "먹구름 속 빨래 구출", "雨雲から洗濯物を救え", "to leave the laundry outside because the sun will come back", "the first raindrops start to fall"},
                {"fridge-mystery-jar", "냉장고 속 정체불명 병", "冷蔵庫の謎の瓶", "to taste the mystery jar instead of throwing it out", "the jar lid is bulging"},
                {"recycling-day-sort", "분리수거 전 라벨 떼기", "リサイクル前にラベルをはがす", "to throw the bottles out without peeling the labels", "the recycling truck arrives soon"},
                {"wall-poster-crooked", "삐뚤어진 복도 포스터", "曲がった廊下のポスター", "to leave the poster crooked because it looks artistic", "guests are coming over this evening"},
                {"alarm-snooze-five", "5분 간격 알람 열 개", "五分おきのアラーム十個", "to keep ten snooze alarms set five minutes apart", "the alarms wake the neighbor"},
                {"lost-earbud-couch", "소파 속 잃어버린 이어폰", "ソファに消えたイヤホン", "to turn the whole couch upside down", "the earbud case starts beeping"},
                {"package-at-wrong-door", "잘못 온 이웃 택배", "隣の人の誤配達の荷物", "to leave the neighbor's package until tomorrow", "the box says it contains food"},
                {"spilled-coffee-rug", "커피 얼룩은 문지르지 마", "コーヒーのシミはこすらない", "to scrub the coffee stain as hard as he can", "the stain starts to spread"},
                {"balcony-herb-watering", "바질에 물 너무 주지 마", "バジルに水をあげすぎない", "to water the basil again even though the soil is wet", "the leaves are turning yellow"},
                {"arcade-claw-last-coin", "인형 뽑기 마지막 동전", "クレーンゲーム最後の一枚", "to put in just one more coin", "the prize slips from the claw again"},
                {"movie-seat-front-row", "맨 앞줄과 가운데 자리", "最前列か真ん中か", "to book the very front row", "the movie is a long action film"},
                {"bowling-bumper-lane", "볼링 거터 구조", "ボウリングのガター救出", "to bowl without bumpers out of pride", "he has thrown three gutter balls in a row"},
                {"photo-booth-pose", "포토부스 마지막 포즈", "プリクラ最後のポーズ", "to keep a straight face in every photo", "there is only one shot left"},
                {"band-practice-volume", "합주실 앰프 볼륨", "バンド練習のアンプ音量", "to play the guitar at full volume", "the neighbors knock on the studio wall"},
                {"puzzle-border-first", "퍼즐 테두리부터", "パズルは端から", "to start the puzzle anywhere he likes", "half the pieces look the same color"},
                {"camping-campfire-wood", "모닥불 속 젖은 나뭇가지", "焚き火に湿った枝", "to throw damp twigs on the fire", "the smoke blows straight into the tent"},
                {"cycling-break-bench", "강변 라이딩 물 마시는 휴식", "川沿いサイクリングの給水休憩", "to keep riding without a single break", "the water bottle is almost empty"},
                {"sketchbook-outdoor-spot", "그늘에서 스케치하기", "日陰でスケッチ", "to sketch in the blazing sun", "the paper glare makes the colors hard to see"},
                {"escape-room-hint-button", "방탈출 힌트 버튼", "脱出ゲームのヒントボタン", "to solve the room without pressing the hint button", "only ten minutes are left on the clock"},
                {"fleamarket-price-tag", "벼룩시장 가격표", "フリマの値札", "to sell his used items at full retail price", "the market closes in an hour"},
                {"picnic-mat-under-cherry", "벚꽃 아래 피크닉", "桜の下でピクニック", "to lay the mat in a far corner of the lawn", "a spot right under the blossoms has just opened up"},
                {"group-gift-wrapping", "선물 제대로 포장하기", "プレゼントをちゃんと包もう", "to hand over the gift in a plain paper bag", "the gift shop offers free wrapping today"},
                {"study-group-timer", "50분 공부 타이머", "五十分の勉強タイマー", "to keep studying without any breaks", "everyone's focus starts to fade"},
                {"snowday-snowman-size", "알맞은 크기의 눈사람", "ちょうどいい大きさの雪だるま", "to build the biggest snowman on the street", "the snow is getting wet and heavy"},
                {"festival-fireworks-spot", "강변 불꽃놀이 명당", "川沿いの花火スポット", "to push into the very center of the crowd", "the fireworks start in ten minutes"},
                {"autumn-park-hotdrink", "가을 산책길의 따뜻한 차", "秋の散歩に温かいお茶", "to drink iced soda on the chilly walk", "a cold wind picks up"},
                {"new-year-wish-card", "현실적인 새해 목표 세 개", "現実的な新年の目標を三つ", "to write all twenty New Year's goals on the card", "the card has space for only three lines"},
                {"surprise-party-timing", "서프라이즈 파티 폭죽 참기", "サプライズのクラッカーを待て", "to pop the party popper right now", "footsteps are coming up the stairs"},
                {"summer-fan-direction", "선풍기 회전시키기", "扇風機を首振りに", "to keep the electric fan pointed only at himself", "the room gets hotter in the afternoon"},
                {"bakery-queue-split", "빵집 줄 나눠 서기", "パン屋の行列を手分け", "to give up on the long bakery line", "the bakery's famous bread comes out in ten minutes"},
                {"goodbye-station-snack", "기차 배웅 간식", "見送りの電車おやつ", "to see the friend off with empty hands", "the train leaves in fifteen minutes"}};
        // Each row must have five columns in constructor order; a shorter row throws
        // ArrayIndexOutOfBoundsException while the class loads, which reaches the first user of
        // Scenario as ExceptionInInitializerError.
        final List<Scenario> all = new ArrayList<>(rows.length);
        for (String[] row : rows) {
            // Each constructor call queries SceneCatalog, so SceneCatalog has to be usable while
            // this static block runs.
            all.add(new Scenario(row[0], row[1], row[2], row[3], row[4]));
        }
        // ALL is assigned only after every scene is built, so code called from the constructor
        // would still find it null.
        ALL = Collections.unmodifiableList(all);

        // Every scene shares the catalog's three warm-ups: (English line, learning line, reading,
        // native line). No reading is given for these lines.
        final SceneTexts en = SceneCatalog.forLanguage("en");
        final SceneTexts ko = SceneCatalog.forLanguage("ko");
        final SceneTexts ja = SceneCatalog.forLanguage("ja");
        // forJapanese holds the English line, the Japanese learning line and the Korean native
        // line; forKorean swaps the Japanese and Korean texts. Both lists take the first three
        // texts, partA, partB and partC, in that order.
        final List<Warmup> forJapanese = List.of(new Warmup(en.partA, ja.partA, "", ko.partA),
                new Warmup(en.partB, ja.partB, "", ko.partB), new Warmup(en.partC, ja.partC, "", ko.partC));
        final List<Warmup> forKorean = List.of(new Warmup(en.partA, ko.partA, "", ja.partA),
                new Warmup(en.partB, ko.partB, "", ja.partB), new Warmup(en.partC, ko.partC, "", ja.partC));
        final Map<String, ListPair> warmups = new HashMap<>();
        for (Scenario scene : all) {
            // Every id maps to a ListPair holding the same two List.of lists, which can't be
            // changed in place; a scene with its own warm-ups would need its own lists here.
            warmups.put(scene.id, new ListPair(forJapanese, forKorean));
        }
        // get with an id not among the rows returns null, so callers have to handle a missing
        // entry.
        warmupsById = Collections.unmodifiableMap(warmups);

        // Choice (native label, short learning-language label, full line, reading): the catalog's
        // two labelled options, whose full lines are its first two warm-ups.
        final List<Choice> choicesForJapanese = List.of(new Choice(ko.partD, ja.partD, ja.partA, ""),
                new Choice(ko.partE, ja.partE, ja.partB, ""));
        // With choicesForJapanese above, each list's first choice carries the partD labels and the
        // full line of its first warm-up, partA, and the second choice the partE labels and the
        // second warm-up's partB; the native label comes from the other language. Keep these
        // letters aligned with forJapanese and forKorean.
        final List<Choice> choicesForKorean = List.of(new Choice(ja.partD, ko.partD, ko.partA, ""),
                new Choice(ja.partE, ko.partE, ko.partB, ""));
        final Map<String, ListPair> choices = new HashMap<>();
        for (Scenario scene : all) {
            // As in warmupsById, every id gets the same two lists, Japanese learning texts first
            // and Korean second.
            choices.put(scene.id, new ListPair(choicesForJapanese, choicesForKorean));
        }
        // Both maps are filled by looping over the completed list of scenes, so their keys are
        // exactly the ids in ALL; like warmupsById, this map can't be changed.
        CHOICES = Collections.unmodifiableMap(choices);
    }
}
