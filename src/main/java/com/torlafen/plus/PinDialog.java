/*
 * Shows a four-digit PIN dialog with its own keypad, usable by touch, remote or hardware digits.
 * Every input path writes into one shared buffer, and paint redraws the four dots from its length.
 * On the fourth digit the check runs: null closes the dialog and passes the PIN to ok, while any
 * other text is shown as an error and the buffer is cleared. The center key takes focus after
 * showing so a remote starts in the middle of the keypad.
 */
package com.torlafen.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Teclado propio del televisor/celular: compatible con control remoto y el PIN siempre se ve con caracteres ocultos. */
final class PinDialog {
    /**
     * Returns null to accept the PIN, or the message to show when it is rejected.
     */
    interface Check { String run(String pin); }

    static void ask(Activity activity, String title, String message, Check check,
                    java.util.function.Consumer<String> ok) {
        StringBuilder pin=new StringBuilder();
        LinearLayout box=Ui.column(activity); box.setGravity(Gravity.CENTER_HORIZONTAL); Ui.pad(box,22); box.setBackground(Ui.box(Ui.BG,0));
        box.addView(new IconView(activity,"lock",Ui.BLUE),new LinearLayout.LayoutParams(Ui.dp(activity,30),Ui.dp(activity,30)));
        Ui.gap(box,8); TextView heading=Ui.text(activity,title,20,Ui.INK); heading.setTypeface(null,Typeface.BOLD); heading.setGravity(Gravity.CENTER); box.addView(heading);
        TextView detail=Ui.text(activity,message,13,Ui.MUTED); detail.setGravity(Gravity.CENTER); detail.setPadding(0,Ui.dp(activity,4),0,Ui.dp(activity,10)); box.addView(detail);
        LinearLayout dots=Ui.row(activity); dots.setGravity(Gravity.CENTER); TextView[] circles=new TextView[4];
        for(int index=0;index<4;index++){circles[index]=Ui.text(activity,"○",26,Ui.INK);circles[index].setPadding(Ui.dp(activity,8),0,Ui.dp(activity,8),0);dots.addView(circles[index]);}
        box.addView(dots); TextView error=Ui.text(activity,"",13,0xffc0392b); error.setGravity(Gravity.CENTER); error.setMinHeight(Ui.dp(activity,24)); error.setPadding(0,Ui.dp(activity,6),0,Ui.dp(activity,6)); box.addView(error);
        AlertDialog dialog=Ui.dialog(activity).setView(box).create();
        // Filled dots up to the current length, empty ones after; e.g. two digits gives ●●○○.
        Runnable paint=()->{for(int i=0;i<4;i++){circles[i].setText(i<pin.length()?"●":"○");circles[i].setTextColor(i<pin.length()?Ui.BLUE:Ui.INK);}};
        // A one-slot array lets the loop store the focus action for use after show().
        Runnable[] remoteFocus=new Runnable[1]; java.util.function.Consumer<String> writeDigit=value->{
            // Digits beyond four are ignored; the check runs synchronously on the calling thread,
            // and a rejection clears the buffer so the next try starts empty.
            if(pin.length()>=4)return; pin.append(value); paint.run(); if(pin.length()==4){String pass=pin.toString();String rejection=check.run(pass);if(rejection==null){dialog.dismiss();ok.accept(pass);}else{pin.setLength(0);error.setText(rejection);paint.run();}} else error.setText("");};
        LinearLayout keypad=Ui.column(activity); String[][] rows={{"1","2","3"},{"4","5","6"},{"7","8","9"},{"⌫","0","✕"}};
        // "⌫" removes the last digit and clears the error; "✕" closes the dialog without calling
        // ok.
        for(String[] row:rows){LinearLayout line=Ui.row(activity);line.setGravity(Gravity.CENTER);for(String key:row){TextView button=Ui.soft(Ui.button(activity,key,()->{if(key.equals("⌫")){if(pin.length()>0){pin.setLength(pin.length()-1);paint.run();error.setText("");}}else if(key.equals("✕"))dialog.dismiss();else writeDigit.accept(key);}));button.setTextSize(20);button.setTypeface(null,Typeface.BOLD);LinearLayout.LayoutParams style=new LinearLayout.LayoutParams(Ui.dp(activity,72),Ui.dp(activity,52));style.setMargins(Ui.dp(activity,5),Ui.dp(activity,5),Ui.dp(activity,5),Ui.dp(activity,5));line.addView(button,style);if(key.equals("5"))remoteFocus[0]=button::requestFocus;}keypad.addView(line);} 
        box.addView(keypad);
        // Only key-down events count; digit codes are mapped by their offset, e.g. KEYCODE_7 minus
        // KEYCODE_0 is 7, and unhandled keys return false so navigation and back keep working.
        dialog.setOnKeyListener((unused,code,event)->{if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;if(code>=KeyEvent.KEYCODE_0&&code<=KeyEvent.KEYCODE_9){writeDigit.accept(String.valueOf(code-KeyEvent.KEYCODE_0));return true;}if(code>=KeyEvent.KEYCODE_NUMPAD_0&&code<=KeyEvent.KEYCODE_NUMPAD_9){writeDigit.accept(String.valueOf(code-KeyEvent.KEYCODE_NUMPAD_0));return true;}if(code==KeyEvent.KEYCODE_DEL){if(pin.length()>0){pin.setLength(pin.length()-1);paint.run();}return true;}return false;});
        // The window exists only after show(), so the transparent background and initial focus are
        // set afterwards.
        dialog.show(); if(dialog.getWindow()!=null)dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); if(remoteFocus[0]!=null)remoteFocus[0].run();
    }
}
