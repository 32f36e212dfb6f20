/*
 * Clears MainActivity's references to a dialog, or stops playback, when a dialog is dismissed,
 * with kind choosing which. Kind 0 handles the detail dialog and kind 1 the voice dialog. Any
 * other kind treats target as a CallRecord.
 */
package app.actions;

import android.app.Dialog;
import android.content.DialogInterface;

import com.telteto.app.MainActivity;

import app.calls.CallRecord;
import app.voice.VoiceSampleManager;

public final class DismissHandler implements DialogInterface.OnDismissListener {
   public final int kind;
   public final MainActivity activity;
   public final Object target;

   public DismissHandler(MainActivity activity, Object target, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.target = target;
   }

   @Override
   public final void onDismiss(DialogInterface dialogInterface) {
      MainActivity activity;
      switch(this.kind) {
      case 0: {
         Dialog dialog = (Dialog)this.target;
         activity = this.activity;
         // The fields are cleared only if this dialog is still the current one, so dismissing an
         // older dialog leaves a newer one's state intact.
         if (activity.detailDialog == dialog) {
            activity.detailDialog = null;
            activity.detailView = null;
            activity.detailItem = null;
         }

         return;
      }
      case 1: {
         Dialog dialog = (Dialog)this.target;
         activity = this.activity;
         if (activity.voiceDialog == dialog) {
            activity.voiceDialog = null;
         }

         // The voice manager is stopped unless a newer dialog has replaced this one; that dialog
         // keeps its loading and playback.
         VoiceSampleManager manager = activity.voiceSampleManager;
         if (manager != null && activity.voiceDialog == null) {
            ++manager.generation;
            manager.cancelPending();
            manager.loader.stop();
         }

         return;
      }
      default: {
         CallRecord record = (CallRecord)this.target;
         activity = this.activity;
         com.google.android.gms.internal.play_billing.n_2 player = activity.audioPlayer;
         // Playback is stopped only when the player reports this record's id as playing, so audio
         // for a different record keeps running.
         if (player != null && player.isPlaying(record.id)) {
            activity.audioPlayer.stop();
         }

         return;
      }
      }
   }
}
