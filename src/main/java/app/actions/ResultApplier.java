/*
 * UI-thread step that applies an assist result to MainActivity. It picks the practice target,
 * records it as the session's answer while the call is active, and then updates the assist view.
 * It does nothing if the activity is finishing or destroyed, or if the session is not speaking. It
 * also does nothing if the client or request id no longer match the activity's current ones, which
 * drops results from superseded requests.
 */
package app.actions;

import com.telteto.app.MainActivity;

import app.call.AssistClient;
import app.call.Practice;
import app.callflow.state.CallSession;
import app.callflow.state.CallState;
import app.callflow.state.Warmup;
import app.callflow.state.Scenario;

import java.util.Iterator;

public final class ResultApplier implements Runnable {
   public final MainActivity activity;
   public final AssistClient client;
   public final int requestId;
   public final Practice practice;
   public final String phrase;

   public ResultApplier(MainActivity activity, AssistClient client, int requestId, Practice practice, String phrase) {
      this.activity = activity;
      this.client = client;
      this.requestId = requestId;
      this.practice = practice;
      this.phrase = phrase;
   }

   @Override
   public final void run() {
      MainActivity activity = this.activity;
      AssistClient client = this.client;
      int requestId = this.requestId;
      Practice practice = this.practice;
      String phrase = this.phrase;
      if (activity.isFinishing()) {
         return;
      }

      if (activity.isDestroyed()) {
         return;
      }

      if (activity.assistClient != client) {
         return;
      }

      if (activity.assistRequestId != requestId) {
         return;
      }

      if (!activity.callSession.isSpeaking()) {
         return;
      }

      // A practice with a blank phrase does not replace the current target. A null practice leaves
      // the previous target in place.
      if (practice != null && !MainActivity.isBlank(practice.phrase())) {
         activity.currentTarget = practice;
      }

      findAlternative: {
         // When the suggested practice repeats the phrase already in use, a warm-up for the
         // current language pair replaces it. If every warm-up repeats the phrase, the practice
         // chosen above stays.
         if (practice != null && practice.phrase().equals(phrase)) {
            Scenario scenario = activity.scenario;
            if (scenario != null) {
               Iterator iterator = scenario.getWarmups(activity.languagePair).iterator();

               // take the first warm-up whose phrase differs from the current one
               Warmup warmup;
               do {
                  if (!iterator.hasNext()) {
                     break findAlternative;
                  }

                  warmup = (Warmup)iterator.next();
               } while(warmup.phrase.equals(phrase));

               activity.currentTarget = new Practice(warmup.phrase, warmup.meaning);
            }
         }
      }

      // noTarget mirrors whether any target is set once the choice above is made.
      if (activity.currentTarget == null) {
         activity.noTarget = true;
      } else {
         activity.noTarget = false;
      }

      // Only a target with a non-blank phrase is copied into targetPhrase and the session.
      // Otherwise only the view is updated.
      if (activity.currentTarget != null && !MainActivity.isBlank(activity.currentTarget.phrase())) {
         Practice target = activity.currentTarget;
         activity.targetPhrase = target.phrase();
         CallSession session = activity.callSession;
         String answer = target.phrase();
         String meaning = target.meaning();
         synchronized(session.stateLock) {
            // Answer and prompt are recorded only while the call is ACTIVE, under the session
            // lock. choiceMade is set even when the answer trims to empty; in that case lastAnswer
            // and lastAssessedTarget keep their old values.
            if (session.state.state == CallState.ACTIVE) {
               session.choiceMade = true;
               String trimmed;
               if (answer == null) {
                  trimmed = "";
               } else {
                  trimmed = answer.trim();
               }

               if (!trimmed.isEmpty()) {
                  session.lastAnswer = trimmed;
                  session.lastAssessedNote = "";
                  if (meaning == null) {
                     trimmed = "";
                  } else {
                     trimmed = meaning.trim();
                  }

                  session.lastAssessedTarget = trimmed;
               }
            }
         }
      }

      activity.updateAssistView();
   }
}
