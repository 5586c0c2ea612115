/*
 * Builds the device activation screen from the session's activation object and picks one of three
 * bodies: a thank-you view once a request has been submitted, a two-column QR-and-code view on TV,
 * or a name-and-phone form elsewhere. The form and the trial button run their network calls on
 * app.io and return to the UI thread through runOnUiThread before touching any view. A successful
 * access request asks the host to rebuild. A started trial, or a tap on the check button, asks the
 * host to check. Shared helpers build the labels, the blinking waiting pill and the messaging
 * button.
 */
package com.torlafen.plus;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pantalla de activación — lo primero que ve quien instala un equipo nuevo.
 * Nombre y teléfono, enviar, esperar.
 */
final class ActivationScreen {

    /** Lo que la pantalla necesita de quien la aloja. */
    interface Host {
        /**
         * Called on the UI thread, both after a trial starts without error and from the check-now
         * button.
         */
        void check();
        /**
         * Called on the UI thread once requestAccess returns without throwing.
         */
        void rebuild();
    }

    /**
     * Returns a scroll view holding one centered column. Fill-viewport lets that column stretch to
     * the screen height, so short content sits in the middle. The submitted flag wins over tv, so
     * a TV that has already sent its request shows the thank-you view, not the QR.
     */
    static View build(Activity a, OwiApp app, boolean tv, boolean wide, Host host) {
        JSONObject activation = app.session.optJSONObject("activation");
        // A missing activation object is treated as empty, so optBoolean below reads false and the
        // device counts as not submitted.
        if (activation == null) activation = new JSONObject();
        boolean submitted = activation.optBoolean("submitted");

        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(Ui.BG);

        LinearLayout root = Ui.column(a);
        root.setGravity(Gravity.CENTER);
        Ui.pad(root, wide ? 40 : 22);
        scroll.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        if (submitted) {
            // On wide screens the body is capped at 560dp here and 440dp for the form instead of
            // spanning the full width.
            root.addView(thanks(a, app, activation, tv, host),
                    new LinearLayout.LayoutParams(wide ? Ui.dp(a, 560) : MATCH_PARENT, WRAP_CONTENT));
        } else if (tv) {
            // The TV body has no inputs; it only shows the steps, the QR and the code, and its
            // steps tell the viewer to use a phone camera.
            root.addView(tvLayout(a, activation), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        } else {
            root.addView(form(a, app, host),
                    new LinearLayout.LayoutParams(wide ? Ui.dp(a, 440) : MATCH_PARENT, WRAP_CONTENT));
        }
        return scroll;
    }

    // ---- piezas compartidas --------------------------------------------

    private static TextView label(Activity a, String text, int sp, int color, boolean bold) {
        // Bold changes only the typeface style; text, size and color come from Ui.text.
        TextView t = Ui.text(a, text, sp, color);
        if (bold) t.setTypeface(null, android.graphics.Typeface.BOLD);
        return t;
    }

    /** Píldora "esperando" con su punto parpadeando. */
    private static View pill(Activity a, String text) {
        LinearLayout row = Ui.row(a);
        row.setPadding(Ui.dp(a, 16), Ui.dp(a, 9), Ui.dp(a, 18), Ui.dp(a, 9));
        row.setBackground(Ui.box(Ui.CHIP, 0));

        View dot = new View(a);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(Ui.ORANGE);
        dot.setBackground(g);
        row.addView(dot, new LinearLayout.LayoutParams(Ui.dp(a, 10), Ui.dp(a, 10)));

        TextView t = label(a, text, 14, Ui.INK, true);
        t.setPadding(Ui.dp(a, 10), 0, 0, 0);
        row.addView(t);

        // Without animations the dot stays fully opaque. With them, its alpha swings from 1 to
        // 0.25 and back, each half taking 750 ms, with no end.
        if (Ui.animations) {
            ObjectAnimator blink = ObjectAnimator.ofFloat(dot, "alpha", 1f, 0.25f);
            blink.setDuration(750);
            blink.setRepeatMode(ValueAnimator.REVERSE);
            blink.setRepeatCount(ValueAnimator.INFINITE);
            blink.start();
            // El punto late para siempre; hay que detener la animación si la
            // pantalla desaparece, o nadie más la libera.
            dot.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View v) {}
                public void onViewDetachedFromWindow(View v) { blink.cancel(); }
            });
        }
        return row;
    }

    private static TextView whatsapp(Activity a, String link) {
        // Opens the link with a generic VIEW intent. Any exception, such as no app being able to
        // handle the link, becomes a long toast instead of a crash.
        TextView b = Ui.button(a, "💬  Avisar por WhatsApp", () -> {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (Exception e) {
                Toast.makeText(a, "No se pudo abrir WhatsApp", Toast.LENGTH_LONG).show();
            }
        });
        b.setTextColor(Color.WHITE);
        b.setBackground(Ui.box(0xFF25D366, 0));
        // When focused, the button gets a darker green fill, an ink border and a 2.5% scale-up.
        // Losing focus restores the plain fill at scale 1.
        b.setOnFocusChangeListener((v, f) -> {
            v.setBackground(Ui.box(f ? 0xFF1FB457 : 0xFF25D366, f ? Ui.INK : 0));
            Ui.pulse(v, f ? 1.025f : 1f);
        });
        return b;
    }

    // ---- TV: dos columnas ----------------------------------------------

    private static View tvLayout(Activity a, JSONObject activation) {
        LinearLayout row = Ui.row(a);
        row.setGravity(Gravity.CENTER_VERTICAL);

        // Izquierda: marca + pasos + estado.
        LinearLayout left = Ui.column(a);
        left.addView(Ui.brandLogo(a, 150), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        Ui.gap(left, 22);
        left.addView(label(a, "Vamos a activar\ntu OWI+", 40, Ui.INK, true));
        Ui.gap(left, 10);
        left.addView(label(a, "Solo toma un minuto.", 18, Ui.MUTED, false));
        Ui.gap(left, 26);

        String[] steps = {
                "Abre la cámara de tu celular",
                "Apunta al código QR",
                "Escribe tu nombre y teléfono",
        };
        // Step numbers are 1-based, so the three steps show 1, 2 and 3 inside 30dp blue circles.
        for (int i = 0; i < steps.length; i++) {
            LinearLayout step = Ui.row(a);
            TextView num = label(a, String.valueOf(i + 1), 16, Color.WHITE, true);
            num.setGravity(Gravity.CENTER);
            GradientDrawable c = new GradientDrawable();
            c.setShape(GradientDrawable.OVAL);
            c.setColor(Ui.BLUE);
            num.setBackground(c);
            step.addView(num, new LinearLayout.LayoutParams(Ui.dp(a, 30), Ui.dp(a, 30)));
            TextView st = label(a, steps[i], 18, Ui.INK, false);
            st.setPadding(Ui.dp(a, 14), 0, 0, 0);
            step.addView(st);
            left.addView(step);
            Ui.gap(left, 12);
        }
        Ui.gap(left, 10);
        left.addView(pill(a, "Esperando tu solicitud"));
        // Zero width with weight 1.15 makes the left column take whatever space the fixed-width
        // card and its margin leave.
        row.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.15f));

        // Derecha: tarjeta con QR y código.
        LinearLayout card = Ui.column(a);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.pad(card, 20);
        GradientDrawable cg = new GradientDrawable();
        cg.setColor(Color.WHITE);
        cg.setCornerRadius(Ui.dp(a, 26));
        card.setBackground(cg);
        card.setElevation(Ui.dp(a, 6));

        // Each element of the qr array, read with optString, becomes one section string handed to
        // QrView.
        JSONArray qr = activation.optJSONArray("qr");
        // An absent or empty qr array leaves the card with only the code, which is then drawn at
        // 54 instead of 38 and without the 10dp top padding.
        boolean hasQr = qr != null && qr.length() > 0;
        if (hasQr) {
            String[] sections = new String[qr.length()];
            for (int i = 0; i < sections.length; i++) sections[i] = qr.optString(i);
            QrView img = new QrView(a);
            img.set(sections);
            card.addView(img, new LinearLayout.LayoutParams(Ui.dp(a, 250), Ui.dp(a, 250)));
        }

        // Respaldo manual: el código se le puede dictar al vendedor.
        TextView code = label(a, activation.optString("display"), hasQr ? 38 : 54, 0xFF101828, true);
        // Monospace bold with wide letter spacing keeps each character of the code distinct when
        // read out.
        code.setTypeface(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.BOLD);
        code.setLetterSpacing(0.12f);
        code.setPadding(0, Ui.dp(a, hasQr ? 10 : 0), 0, Ui.dp(a, 2));
        card.addView(code);
        TextView cap = label(a, "¿Prefieres dictarlo? Dile este código\na tu vendedor",
                13, 0xFF53627A, false);
        cap.setGravity(Gravity.CENTER);
        card.addView(cap);

        // The card has a fixed width of 310dp and a 40dp gap from the left column.
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(Ui.dp(a, 310), WRAP_CONTENT);
        lp.leftMargin = Ui.dp(a, 40);
        row.addView(card, lp);
        return row;
    }

    // ---- Celular / tablet: formulario -----------------------------------

    private static View form(Activity a, OwiApp app, Host host) {
        LinearLayout col = Ui.column(a);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        col.addView(Ui.brandLogo(a, 150), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        Ui.gap(col, 4);
        col.addView(label(a, "TU MUNDO EN VIVO", 10, Ui.ORANGE, true));
        Ui.gap(col, 24);

        TextView title = label(a, "¡Bienvenido!", 28, Ui.INK, true);
        title.setGravity(Gravity.CENTER);
        col.addView(title);
        Ui.gap(col, 6);
        TextView sub = label(a, "Para activar tu servicio, dinos quién eres.", 15, Ui.MUTED, false);
        sub.setGravity(Gravity.CENTER);
        col.addView(sub);
        Ui.gap(col, 20);

        // The name field capitalizes each word, and the phone field uses the phone keypad. Both
        // fields are single-line.
        EditText nombre = field(a, "Tu nombre", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText telefono = field(a, "Tu teléfono (con lada)", InputType.TYPE_CLASS_PHONE);
        col.addView(nombre, fieldParams(a));
        col.addView(telefono, fieldParams(a));

        // The error line stays hidden until a check or a request fails, and it is hidden again
        // before each new send.
        TextView err = label(a, "", 13, 0xFFB3261E, false);
        err.setVisibility(View.GONE);
        col.addView(err);
        Ui.gap(col, 6);

        // Built with an empty action so that the listener set just below can refer to send itself.
        TextView send = Ui.button(a, "Enviar solicitud", () -> {});
        col.addView(send, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        send.setOnClickListener(v -> {
            // The name is cleaned by PhoneFormat before checking, while the phone is only trimmed.
            // The name is checked first, so when both are wrong only the name message appears.
            String name = PhoneFormat.cleanName(nombre.getText().toString());
            String phone = telefono.getText().toString().trim();
            if (!PhoneFormat.nameValid(name)) {
                err.setText("Escribe tu nombre.");
                err.setVisibility(View.VISIBLE);
                return;
            }
            if (!PhoneFormat.phoneValid(phone)) {
                err.setText("Escribe tu teléfono con lada (por ejemplo 55 1234 5678).");
                err.setVisibility(View.VISIBLE);
                return;
            }
            err.setVisibility(View.GONE);
            // Disabling the button before going off the UI thread keeps a second tap from sending
            // a second request while the first one is in flight.
            send.setEnabled(false);
            send.setText("Enviando…");
            // requestAccess runs on app.io, off the UI thread, and every view change after it is
            // posted back with runOnUiThread.
            app.io.execute(() -> {
                try {
                    app.requestAccess(name, phone);
                    a.runOnUiThread(() -> host.rebuild());
                } catch (Exception e) {
                    // The message is built on the worker thread. The button is then re-enabled
                    // with its original text, so the user can retry.
                    String msg = Net.message(e);
                    a.runOnUiThread(() -> {
                        send.setEnabled(true);
                        send.setText("Enviar solicitud");
                        err.setText(msg);
                        err.setVisibility(View.VISIBLE);
                    });
                }
            });
        });

        Ui.gap(col, 14);
        TextView legal = label(a, "Usamos tu teléfono solo para activar tu servicio"
                + " y contactarte.", 12, Ui.MUTED, false);
        legal.setGravity(Gravity.CENTER);
        col.addView(legal);
        return col;
    }

    private static EditText field(Activity a, String hint, int inputType) {
        EditText e = new EditText(a);
        e.setHint(hint);
        e.setInputType(inputType);
        e.setSingleLine(true);
        e.setTextSize(17);
        e.setTextColor(Ui.INK);
        e.setHintTextColor(Ui.MUTED);
        e.setBackground(Ui.box(Ui.PANEL, Ui.LINE));
        Ui.pad(e, 14);
        return e;
    }

    private static LinearLayout.LayoutParams fieldParams(Activity a) {
        // Fields get the full width, a fixed 54dp height and 10dp of space below.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(a, 54));
        lp.bottomMargin = Ui.dp(a, 10);
        return lp;
    }

    /** Pantalla con la respuesta ya guardada. */
    private static View thanks(Activity a, OwiApp app, JSONObject activation, boolean tv, Host host) {
        LinearLayout col = Ui.column(a);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        // The logo is larger on TV, 170 against 130, as are the title and subtitle sizes below.
        col.addView(Ui.brandLogo(a, tv ? 170 : 130), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        Ui.gap(col, 24);

        // Cheque grande.
        TextView check = label(a, "✓", 44, Color.WHITE, true);
        check.setGravity(Gravity.CENTER);
        GradientDrawable cg = new GradientDrawable();
        cg.setShape(GradientDrawable.OVAL);
        cg.setColor(0xFF2BB673);
        check.setBackground(cg);
        col.addView(check, new LinearLayout.LayoutParams(Ui.dp(a, 84), Ui.dp(a, 84)));
        Ui.gap(col, 16);

        // The first name is taken from the stored activation name. When PhoneFormat.first returns
        // an empty string, the title is plain thanks with no name.
        String first = PhoneFormat.first(activation.optString("name"));
        TextView title = label(a, first.isEmpty() ? "¡Gracias!" : "¡Gracias, " + first + "!",
                tv ? 32 : 26, Ui.INK, true);
        title.setGravity(Gravity.CENTER);
        col.addView(title);

        Ui.gap(col, 8);
        TextView sub = label(a, "Tu vendedor ya recibió tu solicitud.\n"
                + "Esta pantalla cambiará sola cuando esté activo.",
                tv ? 18 : 15, Ui.MUTED, false);
        sub.setGravity(Gravity.CENTER);
        sub.setLineSpacing(0, 1.15f);
        col.addView(sub);

        Ui.gap(col, 18);

        // Código de activación del equipo.
        LinearLayout codeCard = Ui.column(a);
        codeCard.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.pad(codeCard, 14);
        GradientDrawable box = new GradientDrawable();
        box.setColor(Ui.PANEL);
        box.setCornerRadius(Ui.dp(a, 16));
        codeCard.setBackground(box);
        // This is the same display code the TV card shows, here at size 30 inside a panel card.
        TextView code = label(a, activation.optString("display"), 30, Ui.INK, true);
        code.setTypeface(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.BOLD);
        code.setLetterSpacing(0.12f);
        codeCard.addView(code);
        codeCard.addView(label(a, "Tu código de activación", 12, Ui.MUTED, false));
        col.addView(codeCard, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Prueba gratuita: 2 horas, una por equipo y teléfono.
        Ui.gap(col, 16);
        // A one-slot array lets the click lambda reach the button. It also lets the final focus
        // step test whether a trial button was made.
        final TextView[] startTrialButton = new TextView[1];

        // The trial block appears only when the activation object has trial set to true. Otherwise
        // the slot stays null.
        if (activation.optBoolean("trial")) {
            startTrialButton[0] = Ui.button(a, "⏱  Probar ahora (2 horas)", () -> {});
            col.addView(startTrialButton[0], new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            TextView hint = label(a, "La prueba dura solo 2 horas y es una por equipo"
                    + " y teléfono. Después puedes contratar con tu vendedor.",
                    12, Ui.MUTED, false);
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(0, Ui.dp(a, 6), 0, 0);
            col.addView(hint);
            TextView trialErr = label(a, "", 13, 0xFFE5484D, false);
            trialErr.setGravity(Gravity.CENTER);
            trialErr.setVisibility(View.GONE);
            col.addView(trialErr);
            Ui.gap(col, 12);
            // The button is disabled and relabeled while startTrial runs. On success the host
            // checks again. On failure the original label returns and the error shows under the
            // hint.
            startTrialButton[0].setOnClickListener(v -> {
                startTrialButton[0].setEnabled(false);
                startTrialButton[0].setText("Preparando tu prueba…");
                trialErr.setVisibility(View.GONE);
                app.io.execute(() -> {
                    try {
                        app.startTrial();
                        a.runOnUiThread(() -> host.check());
                    } catch (Exception e) {
                        String msg = Net.message(e);
                        a.runOnUiThread(() -> {
                            startTrialButton[0].setEnabled(true);
                            startTrialButton[0].setText("⏱  Probar ahora (2 horas)");
                            trialErr.setText(msg);
                            trialErr.setVisibility(View.VISIBLE);
                        });
                    }
                });
            });
        }

        // optString gives an empty string when no link is stored, which hides the messaging
        // button. The button is also never shown on TV.
        String wa = activation.optString("whatsapp");
        if (!tv && !wa.isEmpty()) {
            col.addView(whatsapp(a, wa), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            Ui.gap(col, 10);
        }

        // The button itself does no checking; it only calls host.check.
        TextView checkButton = Ui.soft(Ui.button(a, "Comprobar ahora", () -> host.check()));
        col.addView(checkButton, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // A blank view 1 pixel wide and 10dp tall serves as the gap above the pill.
        col.addView(new View(a), new LinearLayout.LayoutParams(1, Ui.dp(a, 10)));
        col.addView(pill(a, "Esperando activación"));

        // On TV, D-pad focus starts on the trial button when there is one, and on the check button
        // otherwise.
        if (tv) (startTrialButton[0] != null ? startTrialButton[0] : checkButton).requestFocus();
        return col;
    }
}
