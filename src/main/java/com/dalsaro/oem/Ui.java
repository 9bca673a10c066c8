/*
 * Creates the app's styled views in code from a shared palette of colours. Every factory returns a
 * new view whose sizes pass through dp, so they scale with screen density, and the caller adds it
 * to a layout.
 */
package com.dalsaro.oem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Ui {
    public static final int BG = Color.rgb(247, 245, 238), INK = Color.rgb(25, 45, 48), TEAL = Color.rgb(20, 91, 89), MUTED = Color.rgb(88, 104, 103);

    /**
     * Adding .5 before the int cast rounds to the nearest pixel. For example, 36dp at density
     * 2.625 gives 94.5 + .5 = 95.
     */
    public static int dp(Context c, float value) { return (int) (value * c.getResources().getDisplayMetrics().density + .5f); }
    public static TextView text(Context c, String value, int sp, int color) {
        // setTextSize with a single argument uses scaled pixels, so text follows the user's font
        // scale.
        TextView t = new TextView(c); t.setText(value); t.setTextSize(sp); t.setTextColor(color);
        t.setPadding(0, dp(c, 4), 0, dp(c, 6)); return t;
    }
    public static TextView title(Context c, String value) {
        TextView t = text(c, value, 28, INK); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t;
    }
    public static GradientDrawable shape(int color, int dp, Context c) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(c, dp)); return g;
    }
    public static LinearLayout column(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
    public static LinearLayout card(Context c) {
        LinearLayout l = column(c); int p = dp(c, 18); l.setPadding(p, dp(c, 16), p, dp(c, 16));
        l.setBackground(shape(Color.WHITE, 18, c));
        // The card spans the parent's width and wraps its content's height. An addView call that
        // passes its own params overrides these.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(c, 12), 0, dp(c, 6)); l.setLayoutParams(lp); return l;
    }
    public static Button button(Context c, String label, Runnable action) {
        Button b = new Button(c); b.setText(label); b.setAllCaps(false); b.setTextColor(Color.WHITE);
        // The tint recolours the theme's button background instead of replacing it, which keeps
        // its shape and touch feedback.
        b.setTextSize(16); b.setMinHeight(dp(c, 50)); b.setBackgroundTintList(ColorStateList.valueOf(TEAL));
        b.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(c, 8), 0, dp(c, 3)); b.setLayoutParams(lp); return b;
    }
    public static EditText number(Context c, String label, String value) {
        EditText e = new EditText(c); e.setTextColor(INK); e.setSingleLine(true); e.setTextSize(20);
        // The decimal flag allows a decimal point as well as digits. The label is also the content
        // description, so screen readers still announce it once the hint is hidden by text.
        e.setHint(label); e.setContentDescription(label); e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        e.setText(value); e.setMinHeight(dp(c, 50)); return e;
    }
    public static void error(Activity a, String message) {
        new AlertDialog.Builder(a).setTitle("Please check").setMessage(message).setPositiveButton("OK", null).show();
    }
}
