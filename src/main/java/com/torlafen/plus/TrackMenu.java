/*
 * Shows a dialog of radio-style rows for the player's supported audio and subtitle tracks and
 * records each choice in the "tracks" preferences. A row's click applies a TrackSelectionOverride,
 * stores the track's language (and, for subtitles, that they are on) and dismisses the dialog.
 * Rows reach the dialog through a holder array that is filled once the dialog exists. restore()
 * later reads the same keys to set preferred languages and to enable or disable text; it does not
 * replay the exact override.
 */
package com.torlafen.plus;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.Locale;

/**
 * Audio + Subtítulos panel: lists the current audio tracks and subtitles,
 * applies the selection to the player, remembers it, and restores it
 * through {@link #restore}.
 */
final class TrackMenu {
  /**
   * Preference file shared by show() and restore(), holding the keys audio, text_on and text.
   */
  private static final String PREFS = "tracks";

  /** Re-applies the remembered track preferences to the player. */
  static void restore(Context context, ExoPlayer player) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
    String audio = prefs.getString("audio", "");
    if (!audio.isEmpty()) {
      // Only the language is restored, so the player prefers a track in that language rather than
      // the exact track picked before.
      builder.setPreferredAudioLanguage(audio);
    }
    // Subtitles stay off when nothing has been stored yet.
    if (prefs.getBoolean("text_on", false)) {
      builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
      String language = prefs.getString("text", "");
      if (!language.isEmpty()) {
        builder.setPreferredTextLanguage(language);
      }
    } else {
      builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
    }
    player.setTrackSelectionParameters(builder.build());
  }

  /**
   * Uses the language name in Spanish with its first letter upper-cased, else the track's own
   * label, else "Pista n" counted from 1; an undetermined, unlabelled track at counter 0 becomes
   * "Pista 1". Six or more channels add a 5.1 tag.
   */
  private static String name(Format format, int index) {
    String language = format.language == null || format.language.equals(C.LANGUAGE_UNDETERMINED)
        ? "" : new Locale(format.language).getDisplayLanguage(new Locale("es"));
    if (!language.isEmpty()) {
      language = Character.toUpperCase(language.charAt(0)) + language.substring(1);
    } else if (format.label != null && !format.label.isEmpty()) {
      language = format.label;
    } else {
      language = "Pista " + (index + 1);
    }
    return language + (format.channelCount >= 6 ? "  ·  5.1" : "");
  }

  static void show(Activity activity, ExoPlayer player) {
    Tracks tracks = player.getCurrentTracks();
    SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    ScrollView scroll = new ScrollView(activity);
    LinearLayout box = Ui.column(activity);
    Ui.pad(box, 14);
    scroll.addView(box);
    // Row actions run only after the dialog is built, so they reach it through this one-slot
    // array, which is filled at the end.
    final AlertDialog[] holder = new AlertDialog[1];

    box.addView(heading(activity, "AUDIO"));
    // Counts rows across all audio groups; the count numbers unnamed tracks and detects the empty
    // case.
    int audio = 0;
    for (Tracks.Group group : tracks.getGroups()) {
      if (group.getType() != C.TRACK_TYPE_AUDIO || !group.isSupported()) {
        continue;
      }
      for (int j = 0; j < group.length; j++) {
        Format format = group.getTrackFormat(j);
        final int track = j;
        // A row's selected mark reflects the player's tracks at the moment the dialog opens.
        box.addView(row(activity, name(format, audio), group.isTrackSelected(j), () -> {
          player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
              .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), track)).build());
          // A null language is stored as empty, which restore() treats as no preference.
          prefs.edit().putString("audio", format.language == null ? "" : format.language).apply();
          holder[0].dismiss();
        }));
        audio++;
      }
    }
    if (audio == 0) {
      box.addView(note(activity, "Este contenido trae una sola pista de audio."));
    }

    box.addView(heading(activity, "SUBTÍTULOS"));
    // While the text type is disabled, no subtitle row is marked selected, even if a track is
    // chosen.
    boolean off = player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
    box.addView(row(activity, "Apagados", off, () -> {
      player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
          .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
      prefs.edit().putBoolean("text_on", false).apply();
      holder[0].dismiss();
    }));
    int text = 0;
    for (Tracks.Group group : tracks.getGroups()) {
      if (group.getType() != C.TRACK_TYPE_TEXT || !group.isSupported()) {
        continue;
      }
      for (int j = 0; j < group.length; j++) {
        Format format = group.getTrackFormat(j);
        final int track = j;
        box.addView(row(activity, name(format, text), !off && group.isTrackSelected(j), () -> {
          // The text type is re-enabled in the same update, so picking a subtitle after "Apagados"
          // actually shows it.
          player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
              .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
              .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), track)).build());
          prefs.edit().putBoolean("text_on", true)
              .putString("text", format.language == null ? "" : format.language).apply();
          holder[0].dismiss();
        }));
        text++;
      }
    }
    if (text == 0) {
      box.addView(note(activity, "Este contenido no trae subtítulos."));
    }

    // show() returns the dialog, so holder[0] is set before any row can be clicked.
    holder[0] = Ui.dialog(activity).setTitle("Audio y subtítulos").setView(scroll)
        .setPositiveButton("Cerrar", null).show();
  }

  private static TextView heading(Activity activity, String text) {
    TextView view = Ui.text(activity, text, 11, Ui.ORANGE);
    view.setTypeface(null, Typeface.BOLD);
    view.setLetterSpacing(0.16f);
    view.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 12), 0, Ui.dp(activity, 4));
    return view;
  }

  private static TextView note(Activity activity, String text) {
    TextView view = Ui.text(activity, text, 14, Ui.MUTED);
    view.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 6), 0, Ui.dp(activity, 6));
    return view;
  }

  private static TextView row(Activity activity, String text, boolean selected, Runnable action) {
    TextView view = Ui.text(activity, (selected ? "●  " : "○  ") + text, 16, Ui.INK);
    view.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    view.setMinHeight(Ui.dp(activity, 46));
    view.setGravity(Gravity.CENTER_VERTICAL);
    view.setPadding(Ui.dp(activity, 12), 0, Ui.dp(activity, 12), 0);
    view.setFocusable(true);
    view.setClickable(true);
    view.setBackground(Ui.box(selected ? Ui.SELECT : Color.TRANSPARENT, 0));
    // The background is rebuilt on each focus change from both focus and selection, so a selected
    // row keeps the SELECT color after focus leaves.
    view.setOnFocusChangeListener((v, focused) -> view.setBackground(
        Ui.box(focused || selected ? Ui.SELECT : Color.TRANSPARENT, focused ? Ui.BUTTON : Color.TRANSPARENT)));
    view.setOnClickListener(v -> action.run());
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    lp.bottomMargin = Ui.dp(activity, 3);
    view.setLayoutParams(lp);
    return view;
  }
}
