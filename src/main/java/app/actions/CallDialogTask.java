/*
 * Builds and runs one UI action, chosen by the integer type. Every branch calls the pending
 * TaskRunnable before its own work. Three branches build bottom sheets: call history, saved
 * memories and the voice picker. Each uses a one-element Dialog holder that the row or button
 * listeners read later. The other branches hand off to MainActivity methods or queue follow-up
 * MainActivityTask or StateTransitionTask objects. The voice picker branch also stores the shown
 * dialog on the activity, replaces its VoiceSampleManager, and starts loading voices on the
 * activity's executor.
 */
package app.actions;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.call.Practice;
import app.call.TaskRunnable;
import app.callflow.dialog.AppUtil;
import app.callflow.state.ActionCallback;
import app.callflow.state.CallSession;
import app.callflow.state.Languages;
import app.callflow.state.MapPutHelper;
import app.callflow.text.UiUtil;
import app.voice.VoicePicker;
import app.callflow.service.AudioRecorder;
import app.calls.CallHistoryStore;
import app.calls.CallRecord;
import app.memory.Candidate;
import com.telteto.app.MainActivity;
import com.telteto.app.R;

import java.text.DateFormat;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class CallDialogTask implements Runnable {
   /**
    * Selects the branch in run(). Values 0 to 9 have their own case, and any other value,
    * including a negative one, shows help.
    */
   public final int type;
   public final MainActivity activity;
   /**
    * Runs at the start of every branch, before that branch reads activity state or builds views.
    */
   public final TaskRunnable task;

   public CallDialogTask(MainActivity activity, TaskRunnable task, int type) {
       this.type = type;
       this.activity = activity;
       this.task = task;
   }

   // Runs the pending task first, then the action selected by type.
   @Override
    public final void run() {
	   switch (type) {
	   case 0:
       {
           MainActivity mainActivity = this.activity;
           
           TaskRunnable task = this.task;
           
           task.run();
           // The pending task has already run by this point. The sheet is skipped when there is no
           // history store or the activity is finishing or destroyed.
           if (!(mainActivity.callRepository == null || mainActivity.isFinishing() || mainActivity.isDestroyed())) {

               String language = mainActivity.getUiLanguage();

               CallHistoryStore store = mainActivity.callRepository;

               List<CallRecord> recordings;

               // Records are read while holding CallHistoryStore.LOCK, so this read is ordered with
               // any other code that takes the same lock.
               synchronized (CallHistoryStore.LOCK) { 
                   recordings = store.loadAll();
               }

               LinearLayout content = MiscUtil.createLayout(mainActivity, LinearLayout.VERTICAL);
               // This one-element holder exists because the row listeners are created before the
               // sheet. box[0] is filled only after showBottomSheet returns, so a listener must read it
               // at click time, not when it is constructed.
               Dialog[] box = new Dialog[1];

               // An empty list still opens the sheet, with a single message instead of rows. The
               // language is normalized first, and any code other than ja, ko or zh falls back to
               // the English text.
               if (recordings.isEmpty()) {
                   TextView empty = mainActivity.addText(content, 14f, -11642520);
                   String emptyMsg;
                   switch (Languages.normalizeLanguage(language)) {
                       case "ja":
                           emptyMsg = "まだ通話履歴はありません。通話を終えるとスクリプトがここに残り、選んだ通話の録音も再生できます。";
                           break;
                       case "ko":
                           emptyMsg = "아직 저장된 통화 기록이 없어요. 첫 통화를 마치면 대화 스크립트가 여기에 남고, 원하는 통화는 녹음해 다시 들을 수 있어요.";
                           break;
                       case "zh":
                           emptyMsg = "暂无通话记录。完成通话后对话文本会保留在这里，也可以选择保存并回听录音。";
                           break;
                       default:
                           emptyMsg = "No call history yet. Finished calls appear here, and you can choose to save audio for replay.";
                           break;
                   }
                   empty.setText(emptyMsg);
               } else {

                   // One formatter is built per sheet and reused for every row. It gives a
                   // medium-length date and a short time in the default locale.
                   DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                   for (int index = 0; index < recordings.size(); index++) {
                       CallRecord rec = recordings.get(index);

                       LinearLayout row = new LinearLayout(mainActivity);
                       row.setOrientation(LinearLayout.HORIZONTAL);
                       row.setGravity(Gravity.CENTER_VERTICAL);
                       row.setPadding(mainActivity.dp(14), mainActivity.dp(12), mainActivity.dp(14), mainActivity.dp(12));
                       row.setBackground(UiUtil.roundedBackground(mainActivity, -723208, 14, false));
                       row.setClickable(true);
                       row.setFocusable(true);
                       // Each row's listener gets its own record and the shared holder, so a click
                       // can act on that record and close the sheet through box[0].
                       row.setOnClickListener(new DialogButtonListener(mainActivity, box, rec));

                       LinearLayout meta = new LinearLayout(mainActivity);
                       meta.setOrientation(LinearLayout.VERTICAL);
                       // Zero width with weight 1 makes the text column take all space left over,
                       // which keeps the arrow icon pinned to the row's end.
                       meta.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                       TextView title = mainActivity.addText(meta, 15f, -15130840);
                       title.setTypeface(Typeface.DEFAULT_BOLD);

                       boolean audio = rec.audioSaved;
                       String titleText;
                       // A blank stored title is replaced by a generic localized label, so no row
                       // is shown untitled.
                       if (!MainActivity.isBlank(rec.title)) {
                           titleText = rec.title;
                       } else {
                           switch (Languages.normalizeLanguage(language)) {
                               case "ja":
                                   titleText = "フリートーク";
                                   break;
                               case "ko":
                                   titleText = "자유 회화";
                                   break;
                               case "zh":
                                   titleText = "自由对话";
                                   break;
                               default:
                                   titleText = "Voice Call";
                                   break;
                           }
                       }
                       title.setText(titleText);

                       // Integer division truncates to whole seconds and negative durations are
                       // clamped to zero. For example, 125900 ms gives 125 and -1500 ms gives -1,
                       // which becomes 0.
                       int durationSeconds = (int) Math.max(0L, (rec.durationMs / 1000L));
                       // The info line joins the start time and the call details with a middle
                       // dot. The details text gets the call kind, the whole seconds and the UI
                       // language.
                       String rawInfo = dateFormat.format(new Date(rec.startedAt)) + " · " + UiUtil.formatCallDetails(rec.kind, durationSeconds, language);
                       TextView infoView = mainActivity.addText(meta, 12.5f, -7629407);
                       infoView.setPadding(0, mainActivity.dp(3), 0, 0);
                       infoView.setText(rawInfo);

                       // Whether audio was saved picks both the colour and the weight of the
                       // status line, and a later switch picks its text.
                       TextView state = mainActivity.addText(meta, 12f, audio ? -14326805 : -11642520);
                       state.setPadding(0, mainActivity.dp(3), 0, 0);
                       state.setTypeface(audio ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

                       String stateText;

                       if (audio) {
                           switch (Languages.normalizeLanguage(language)) {
                               case "ja":
                                   stateText = "録音あり";
                                   break;
                               case "ko":
                                   stateText = "녹음 보관됨";
                                   break;
                               case "zh":
                                   stateText = "已存录音";
                                   break;
                               default:
                                   stateText = "Audio saved";
                                   break;
                           }
                       } else {
                           switch (Languages.normalizeLanguage(language)) {
                               case "ja":
                                   stateText = "テキストのみ";
                                   break;
                               case "ko":
                                   stateText = "대본만 저장";
                                   break;
                               case "zh":
                                   stateText = "仅文本记录";
                                   break;
                               default:
                                   stateText = "Transcript only";
                                   break;
                           }
                       }

                       state.setText(stateText);

                       row.addView(meta);

                       ImageView arrow = new ImageView(mainActivity);
                       arrow.setImageResource(R.drawable.telteto_arrow_right);
                       arrow.setImageTintList(ColorStateList.valueOf(-7629407));

                       LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(mainActivity.dp(16), mainActivity.dp(16));
                       arrowParams.setMarginStart(mainActivity.dp(8));
                       row.addView(arrow, arrowParams);

                       LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                       // Rows are spaced 8dp apart with no margin after the last one. With three
                       // records, rows 0 and 1 get 8dp and row 2 gets 0.
                       rowParams.bottomMargin = index < recordings.size() - 1 ?
                           mainActivity.dp(8) : 0;
                       content.addView(row, rowParams);
                   }
               }

               // The sheet title is built from the record count. Assigning box[0] here makes the
               // sheet reachable from the row listeners created above.
               box[0] = AppUtil.showBottomSheet(mainActivity, UiUtil.historyTitle(recordings.size(), language), content);
           }
       }
	   break;
	case 1:
	   {
	       MainActivity mainActivity = this.activity;
           
           TaskRunnable task = this.task;
           
           task.run();
           // Reads the session's candidate list. It is a raw List whose items are cast to
           // Candidate below.
           List memories = mainActivity.callSession.state.choices;
           // With no memories no sheet opens at all, so the clear-all button is only offered when
           // there is something to clear.
           if (!memories.isEmpty()) {
               String language = mainActivity.getUiLanguage();
               LinearLayout layout = MiscUtil.createLayout(mainActivity, LinearLayout.VERTICAL);
               Dialog[] box = new Dialog[1];

               for (int index = 0; index < memories.size(); index++) {
                   Candidate memory = (Candidate) memories.get(index);
                   LinearLayout row = new LinearLayout(mainActivity);
                   row.setOrientation(LinearLayout.HORIZONTAL);
                   row.setGravity(Gravity.CENTER_VERTICAL);
                   row.setPadding(mainActivity.dp(14), mainActivity.dp(12), mainActivity.dp(14), mainActivity.dp(12));
                   row.setBackground(UiUtil.roundedBackground(mainActivity, -723208, 14, false));
                   row.setClickable(true);
                   row.setFocusable(true);
                   // Row listeners are built with the candidate and mode 0. The clear-all button
                   // below is built with the language and mode 1. Both share the same holder.
                   row.setOnClickListener(new ClearMemoriesClickListener(mainActivity, box, memory, 0));

                   TextView label = mainActivity.addText(row, 14f, -15130840);
                   label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                   label.setText(memory.userNote);

                   ImageView icon = new ImageView(mainActivity);
                   icon.setImageResource(R.drawable.telteto_close);
                   icon.setImageTintList(ColorStateList.valueOf(-7629407));

                   LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(mainActivity.dp(16), mainActivity.dp(16));
                   iconParams.setMarginStart(mainActivity.dp(10));
                   row.addView(icon, iconParams);

                   LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                   // Unlike the history sheet, every row here, including the last, keeps an 8dp
                   // bottom margin, and the button adds a further 6dp above itself.
                   rowParams.bottomMargin = mainActivity.dp(8);

                   layout.addView(row, rowParams);
               }

               View clearButton = AppUtil.createTextButton(mainActivity, UiUtil.clearAllLabel(language), -68878, -1754827);
               clearButton.setOnClickListener(new ClearMemoriesClickListener(mainActivity, box, language, 1));

               LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mainActivity.dp(48));
               buttonParams.topMargin = mainActivity.dp(6);
               layout.addView(clearButton, buttonParams);

               box[0] = AppUtil.showBottomSheet(mainActivity, UiUtil.memoriesTitle(memories.size(), language), layout);
           }
       }
	   break;
	case 2:
	   {
	       MainActivity mainActivity = this.activity;
           
           TaskRunnable task = this.task;
           
           task.run();
           mainActivity.showSettings();
       }
	   break;
	case 3:
	   {
	       MainActivity mainActivity = this.activity;
           
           TaskRunnable task = this.task;
           
           task.run();
           // Restarts using the scenario and language pair currently stored on the activity.
           mainActivity.startScenario(mainActivity.scenario, mainActivity.languagePair);
       }
	   break;
	case 4:
	   {
	       MainActivity mainActivity = this.activity;
           
           TaskRunnable task = this.task;
           
           task.run();
           // currentPrompt is read without a null check, so it must be set whenever type 4 runs.
           Practice practice = mainActivity.currentPrompt;
           // The prompt's phrase and meaning are passed along with a follow-up task built with
           // mode 14.
           mainActivity.showTextOptions(practice.phrase(), practice.meaning(), new MainActivityTask(mainActivity, 14));
       }
	   break;
	case 5:
	    {
	        MainActivity mainActivity = this.activity;
            
            TaskRunnable task = this.task;
            
            // The executor reference is taken before the pending task runs, and it is still
            // checked for shutdown before use below.
            ExecutorService executorService = mainActivity.executor;
            task.run();
            com.google.android.gms.internal.play_billing.n_2 player = mainActivity.audioPlayer;
            // The audio player and the recorder may each be null, and each is skipped when
            // it is.
            if (player != null) {
                // Playback and recording are stopped here on the calling thread, before the
                // follow-up work is queued.
                player.stop();
            }

            AudioRecorder recorder = mainActivity.audioRecorder;
            if (recorder != null) {
                recorder.stopRecording();
            }

            // The follow-up task is queued only while the executor is not shut down. Otherwise it
            // is dropped and nothing else runs.
            if (!executorService.isShutdown()) {
                executorService.execute(new MainActivityTask(mainActivity, 13));
            }
        }
	   break;
	case 6:
	   {
	       MainActivity mainActivity = this.activity;
           
           TaskRunnable task = this.task;
           
           task.run();
           // The follow-up task built with mode 15 is wrapped in runAfterConfirm instead of being
           // run directly.
           mainActivity.runAfterConfirm(new MainActivityTask(mainActivity, 15));
       }
	   break;
	case 7:
	   {
	       MainActivity mainActivity = this.activity;
           
           TaskRunnable task = this.task;
           
           task.run();
           // The follow-up task built with mode 19 is handed to runWhenReady instead of being run
           // directly.
           mainActivity.runWhenReady(new MainActivityTask(mainActivity, 19));
       }
	   break;
	case 8:
	   {
	       MainActivity mainActivity = this.activity;
           
           TaskRunnable task = this.task;
           
           task.run();
           CallSession callSession = mainActivity.callSession;
           // A transition task for the current call session, built with mode 0, is passed through
           // runAction.
           mainActivity.runAction(new StateTransitionTask(callSession, 0));
       }
	   break;
	case 9: {
       MainActivity mainActivity = this.activity;
       TaskRunnable task = this.task;
       task.run();
       // No sheet opens without a language pair, because its learning language keys the catalog load
       // below.
       if (!(mainActivity.isFinishing() || mainActivity.isDestroyed() || mainActivity.languagePair == null)) {
           String language = mainActivity.getUiLanguage();
           // voiceId holds the learning language code, and that value is what the background voice
           // load receives.
           String voiceId = mainActivity.languagePair.learningLanguage;
           String callId = mainActivity.callSession.state.callId;
           // A call counts as in progress when the session has a non-blank call id, and that
           // choice selects which note heads the sheet.
           boolean inCall = !MainActivity.isBlank(callId);
           LinearLayout layout = MiscUtil.createLayout(mainActivity, LinearLayout.VERTICAL);
           TextView info = mainActivity.addText(layout, 13f, -11642520);
           info.setPadding(0, 0, 0, mainActivity.dp(8));
           if (inCall) {
			   // Twelve language-keyed notes are copied into a map, which is wrapped unmodifiable
			   // and passed to localize to pick the UI language's text.
			   Map.Entry[] entrys = new Map.Entry[]{
			           new AbstractMap.SimpleImmutableEntry<>("ko", "통화 중에 고른 목소리는 다음 통화부터 적용돼요."),
			           new AbstractMap.SimpleImmutableEntry<>("en", "A voice chosen during a call applies from your next call."),
			           new AbstractMap.SimpleImmutableEntry<>("ja", "通話中に選んだ声は次の通話から使われます。"),
			           new AbstractMap.SimpleImmutableEntry<>("zh", "通话中选择的声音将从下一次通话开始使用。"),
			           new AbstractMap.SimpleImmutableEntry<>("es", "La voz que elijas durante una llamada se usará desde la próxima."),
			           new AbstractMap.SimpleImmutableEntry<>("fr", "Une voix choisie pendant un appel s’applique dès le prochain appel."),
			           new AbstractMap.SimpleImmutableEntry<>("de", "Eine während eines Gesprächs gewählte Stimme gilt ab dem nächsten Gespräch."),
			           new AbstractMap.SimpleImmutableEntry<>("pt", "A voz escolhida durante uma chamada vale a partir da próxima."),
			           new AbstractMap.SimpleImmutableEntry<>("it", "La voce scelta durante una chiamata vale dalla prossima chiamata."),
			           new AbstractMap.SimpleImmutableEntry<>("ru", "Голос, выбранный во время звонка, будет использован со следующего звонка."),
			           new AbstractMap.SimpleImmutableEntry<>("vi", "Giọng chọn trong lúc gọi sẽ áp dụng từ cuộc gọi tiếp theo."),
			           new AbstractMap.SimpleImmutableEntry<>("id", "Suara yang dipilih saat panggilan berlaku mulai panggilan berikutnya.")};
			   HashMap<String, String> copies = new HashMap<String, String>(12);

			   // The bound 12 must match the entry count. A larger array silently loses its extra
			   // entries, and a smaller one throws ArrayIndexOutOfBoundsException.
			   for (int i = 0; i < 12; i++) {
			       Map.Entry entry = entrys[i];
			       Object key = entry.getKey();
			       Object existing = MapPutHelper.putEntry(key, entry, copies, key);
			       // A non-null result from putEntry is treated as a repeated key and aborts sheet
			       // construction with IllegalArgumentException naming the key.
			       if (existing != null) {
			           throw new IllegalArgumentException(MiscUtil.prefixed(key, "duplicate key: "));
			       }
			   }

			   Map<String, String> copies2 = Collections.unmodifiableMap(copies);
			   info.setText(UiUtil.localize(language, copies2));
           } else {
               // Outside a call a separate note from voiceChangeNote is shown instead of the
               // in-call text.
               info.setText(UiUtil.voiceChangeNote(language));
           }

           // The picker receives the activity's image loader and an ActionCallback built with mode
           // 3. Only its scroller view goes into the sheet.
           VoicePicker picker = new VoicePicker(mainActivity, mainActivity.imageLoader, new ActionCallback(3, mainActivity));
           layout.addView(picker.scroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
           // The small indeterminate spinner is the only visible loading state until the consumer
           // built below receives a result.
           ProgressBar progress = new ProgressBar(mainActivity, null, android.R.attr.progressBarStyleSmall);
           progress.setIndeterminateTintList(ColorStateList.valueOf(-14326805));

           LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(mainActivity.dp(24), mainActivity.dp(24));
           progressParams.gravity = Gravity.CENTER_HORIZONTAL;
           progressParams.topMargin = mainActivity.dp(16);
           progressParams.bottomMargin = mainActivity.dp(16);
           layout.addView(progress, progressParams);
           TextView retryInfo = mainActivity.addText(layout, 13f, -7629407);
           retryInfo.setGravity(Gravity.CENTER);
           // The retry text and the footer note both start hidden while the spinner is shown.
           retryInfo.setVisibility(View.GONE);
           Map.Entry[] entrys2 = new Map.Entry[]{
                   new AbstractMap.SimpleImmutableEntry<>("ko", "목소리 목록을 불러오지 못했어요. 잠시 후 다시 시도해 주세요."),
                   new AbstractMap.SimpleImmutableEntry<>("en", "Couldn't load the voices. Please try again later."),
                   new AbstractMap.SimpleImmutableEntry<>("ja", "声の一覧を読み込めませんでした。しばらくしてからお試しください。"),
                   new AbstractMap.SimpleImmutableEntry<>("zh", "无法加载声音列表，请稍后再试。"),
                   new AbstractMap.SimpleImmutableEntry<>("es", "No se pudieron cargar las voces. Inténtalo más tarde."),
                   new AbstractMap.SimpleImmutableEntry<>("fr", "Impossible de charger les voix. Réessayez plus tard."),
                   new AbstractMap.SimpleImmutableEntry<>("de", "Die Stimmen konnten nicht geladen werden. Bitte versuche es später erneut."),
                   new AbstractMap.SimpleImmutableEntry<>("pt", "Não foi possível carregar as vozes. Tente novamente mais tarde."),
                   new AbstractMap.SimpleImmutableEntry<>("it", "Impossibile caricare le voci. Riprova più tardi."),
                   new AbstractMap.SimpleImmutableEntry<>("ru", "Не удалось загрузить голоса. Попробуйте позже."),
                   new AbstractMap.SimpleImmutableEntry<>("vi", "Không thể tải danh sách giọng. Vui lòng thử lại sau."),
                   new AbstractMap.SimpleImmutableEntry<>("id", "Daftar suara tidak dapat dimuat. Coba lagi nanti.")};
           // Same copy-and-check pattern as the in-call note, with the same hard-coded count of
           // 12. It builds the localized load-failure text.
           HashMap<String, String> copies2 = new HashMap<String, String>(12);

           for (int i = 0; i < 12; i++) {
               Map.Entry entry = entrys2[i];
               Object key = entry.getKey();
               Object existing = MapPutHelper.putEntry(key, entry, copies2, key);
               if (existing != null) {
                   throw new IllegalArgumentException(MiscUtil.prefixed(key, "duplicate key: "));
               }
           }

           Map<String, String> copies = Collections.unmodifiableMap(copies2);
           retryInfo.setText(UiUtil.localize(language, copies));
           TextView note = mainActivity.addText(layout, 11.5f, -7629407);
           note.setPadding(0, mainActivity.dp(10), 0, 0);
           note.setText(UiUtil.voiceFooterNote(language));
           note.setVisibility(View.GONE);
           // The sheet is shown before any loading starts, so the user sees the spinner straight
           // away.
           Dialog dialog = AppUtil.showBottomSheet(mainActivity, UiUtil.voicePickerTitle(language), layout);
           // showBottomSheet may return null. In that case no dialog is tracked, no dismiss handler is
           // set, and the voice list is never loaded.
           if (dialog != null) {
               mainActivity.voiceDialog = dialog;
               // A dismiss handler built with mode 1 gets both the activity and this dialog.
               dialog.setOnDismissListener(new DismissHandler(mainActivity, dialog, 1));
               // One supplier built around the dialog is shared by the new sample manager and the
               // background load task.
               ShowingSupplier supplier = new ShowingSupplier(0, dialog);
               // Each time the picker opens, the previous sample manager on the activity is
               // replaced by one tied to this dialog's supplier.
               mainActivity.voiceSampleManager = new app.voice.VoiceSampleManager(mainActivity, mainActivity.executor, supplier);
               // The consumer holds the spinner, retry text, footer note and picker, which are the
               // views that change once loading finishes.
               ResultViewConsumer consumer = new ResultViewConsumer(mainActivity, progress, retryInfo, note, picker, 0);
               ExecutorService executorService = mainActivity.executor;
               
               // If the executor is already shut down the sheet stays open, but no load task is
               // queued.
               if (!executorService.isShutdown()) {
                   Context context = mainActivity.getApplicationContext();
                   // The task gets the application context, the learning language code, the shared
                   // supplier and the consumer, with mode 0.
                   executorService.execute(new MainTasks(
                	   mainActivity,
                       context, voiceId, supplier, consumer, 0));
               }
           }
       }
   }
	   break;
	default: {
       MainActivity mainActivity = this.activity;
       TaskRunnable task = this.task;
       task.run();
       mainActivity.showHelp();
   }
	   break;
	}
    }
}
