/*
 * Gives out one lazily created shared instance holding a single Random, which both code generators
 * draw from. The other methods are stateless helpers. They run ViewPropertyAnimator fades and
 * scales on the view passed in, or strip Hebrew points with a regex.
 */
package com.pellanor.declanflashcards;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

/**
 * Singleton of small helpers shared by the screens: random strings and channel codes, the fade
 * animations used for view changes, and Hebrew vowel removal.
 */
public class MiscClass {

    /**
     * Set on the first getInstance call; the synchronized method keeps two threads from each
     * building an instance.
     */
    private static MiscClass INSTANCE = null;
    /**
     * 36 characters, lowercase and digits; channel codes use only these, while ramdomString adds
     * the uppercase letters.
     */
    private static final String CODE_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private final Random random = new Random();

    public static synchronized MiscClass getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MiscClass();
        }
        return INSTANCE;
    }

    private MiscClass() {
    }

    // n random characters from a-z, A-Z and 0-9
    public String ramdomString(int n) {
        // 62 characters, each equally likely at every position. An n of 0 gives an empty string,
        // and a negative n makes the StringBuilder constructor throw.
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + CODE_CHARS;
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    // A new channel code "xxx-xxx-xxx-xxx" whose last character is the check letter that
    // AddChannelFragment.IsValidDeclanCode accepts
    public String CreateDeclanCode() {
        StringBuilder sb = new StringBuilder();
        // Eleven random characters with a dash before positions 3, 6 and 9 give groups of 3, 3, 3
        // and 2; the check letter then completes the last group.
        for (int i = 0; i < 11; i++) {
            if (i > 0 && i % 3 == 0) {
                sb.append('-');
            }
            sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        // The check letter depends only on the first two characters. For a code starting "a0": |97
        // - 48| = 49, 49 % 26 = 23, so 23 + 'a' = 'x'.
        sb.append((char) ((Math.abs(sb.charAt(0) - sb.charAt(1)) % 26) + 'a'));
        String code = sb.toString();
        Log.i("MiscClass", "CreateDeclanCode: " + code);
        return code;
    }

    public void AnimateViewVisibleGone(boolean show, final View v) {
        // Cancelling skips the pending end action of an earlier hide, so a GONE from a half-run
        // fade can't land after this show.
        v.animate().cancel();
        if (show) {
            // Alpha goes to 0 before the view becomes visible, so it doesn't flash at its old
            // opacity before fading in.
            v.setAlpha(0f);
            v.setVisibility(View.VISIBLE);
            v.animate().alpha(1f).setDuration(250);
        } else {
            v.animate().alpha(0f).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    v.setVisibility(View.GONE);
                }
            });
        }
    }

    public void AnimateTextViewChange(Context c, final TextView tv, final String text) {
        // A cancelled fade doesn't run its end action, so with quick successive calls only the
        // latest text is set.
        tv.animate().cancel();
        // The text is swapped only once the view is fully transparent and then fades back in: 150
        // ms out plus 150 ms in.
        tv.animate().alpha(0f).setDuration(150).withEndAction(new Runnable() {
            @Override
            public void run() {
                tv.setText(text);
                tv.animate().alpha(1f).setDuration(150);
            }
        });
    }

    public void ImageViewAnimatedChange(Context c, final ImageView iv, final Bitmap b) {
        iv.animate().cancel();
        // Same pattern as the text change: the bitmap is set only at zero alpha, and a cancel
        // drops the previous pending swap.
        iv.animate().alpha(0f).setDuration(150).withEndAction(new Runnable() {
            @Override
            public void run() {
                iv.setImageBitmap(b);
                iv.animate().alpha(1f).setDuration(150);
            }
        });
    }

    public void AnimateLinearLayoutTap(final LinearLayout l) {
        // Shrinks to 92% in 80 ms, then grows back to full size in another 80 ms, giving a 160 ms
        // tap pulse.
        l.animate().scaleX(0.92f).scaleY(0.92f).setDuration(80).withEndAction(new Runnable() {
            @Override
            public void run() {
                l.animate().scaleX(1f).scaleY(1f).setDuration(80);
            }
        });
    }

    // Drops the Hebrew points U+05B0..U+05C4
    public String RemoveHebrewVowels(String s) {
        // Characters in the range are removed wherever they occur, and all other characters are
        // kept. A null s throws.
        return s.replaceAll("[\u05B0-\u05C4]", "");
    }
}
