/*
 * Turns bracketed emoji codes in chat text into inline image spans, and into readable
 * descriptions. A static initializer reads two parallel string arrays once. From them it builds a
 * code-to-description map and a map from a literal "[code]" pattern to a drawable id.
 * replaceEmojis and toEmojiSpannable scan text with those patterns and attach EmojiSpan, which
 * scales the image and centres it vertically in the line. containsEmoji and toDescriptionCodes
 * reuse the same tables, so every method depends on the initializer having run while the
 * application context is available.
 */
package com.brivanix.kuaiya.es.ui.chat2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.brivanix.kuaiya.R;
import com.brivanix.library.context.AppContext;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiHelper {
    /**
     * Shared factory that toEmojiSpannable uses to wrap plain text in a mutable Spannable.
     */
    private static final Spannable.Factory factory;
    /**
     * Keyed by compiled pattern in a HashMap, so iteration over codes does not follow the order of
     * the resource array.
     */
    private static final Map<Pattern, Integer> patterns;
    private static final Map<String, String> codeToDescription;
    /**
     * Position i holds the image for the i-th entry of emoji_codes, so that array must not be
     * longer than these 21 entries.
     */
    private static final Integer[] emojiResIds = new Integer[]{R.drawable.zapya_emoji_small_01,
            R.drawable.zapya_emoji_small_02, R.drawable.zapya_emoji_small_03, R.drawable.zapya_emoji_small_04,
            R.drawable.zapya_emoji_small_05, R.drawable.zapya_emoji_small_06, R.drawable.zapya_emoji_small_07,
            R.drawable.zapya_emoji_small_08, R.drawable.zapya_emoji_small_09, R.drawable.zapya_emoji_small_10,
            R.drawable.zapya_emoji_small_11, R.drawable.zapya_emoji_small_12, R.drawable.zapya_emoji_small_13,
            R.drawable.zapya_emoji_small_14, R.drawable.zapya_emoji_small_15, R.drawable.zapya_emoji_small_16,
            R.drawable.zapya_emoji_small_17, R.drawable.zapya_emoji_small_18, R.drawable.zapya_emoji_small_19,
            R.drawable.zapya_emoji_small_20, R.drawable.zapya_emoji_small_21};
    private static final Integer[] deleteResIds = new Integer[]{R.drawable.delete_expression};

    static {
        factory = Spannable.Factory.getInstance();
        patterns = new HashMap();
        codeToDescription = new HashMap();
        // Runs on first use of the class, so AppContext.getContext() must already return a usable
        // context by then.
        loadEmojiMappings();
    }

    /**
     * Pairs the tables by index: emoji_codes[i] gets emoji_string_descs[i] as its description and
     * emojiResIds[i] as its image. Pattern.quote makes the brackets, and any regex characters in a
     * code, match literally.
     */
    private static void loadEmojiMappings() {
        String[] emojiCodeResources = AppContext.getContext().getResources().getStringArray(R.array.emoji_codes);
        String[] emojiDescriptions = AppContext.getContext().getResources().getStringArray(R.array.emoji_string_descs);
        int count = emojiCodeResources.length;
        for (int i = 0; i < count; i++) {
            codeToDescription.put(emojiCodeResources[i], emojiDescriptions[i]);
            patterns.put(Pattern.compile(Pattern.quote("[" + emojiCodeResources[i] + "]")), emojiResIds[i]);
        }
    }

    /**
     * Scans the text once per known code and puts an EmojiSpan over each "[code]" match. Returns
     * true when at least one match was accepted, even if its drawable id is 0 and no span was
     * added.
     */
    public static boolean replaceEmojis(Context context, Spannable spannable) {
        boolean replaced = false;
        for (Map.Entry<Pattern, Integer> entry : patterns.entrySet()) {
            Matcher matcher = entry.getKey().matcher(spannable);
            while (matcher.find()) {
                boolean allowSpan = true;
                // Image spans lying wholly inside the match are removed so the match can be
                // spanned again. A span that reaches outside the match blocks this match and stays
                // in place.
                for (Object span : spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class)) {
                    if (spannable.getSpanStart(span) >= matcher.start() && spannable.getSpanEnd(span) <= matcher.end()) {
                        spannable.removeSpan(span);
                    } else {
                        allowSpan = false;
                        break;
                    }
                }
                if (allowSpan) {
                    if (entry.getValue().intValue() != 0) {
                        Bitmap original = BitmapFactory.decodeResource(context.getResources(), entry.getValue().intValue());
                        // Each emoji is drawn at 60% of the decoded bitmap size. A 45x45 image
                        // becomes 27x27, and the int cast truncates any fraction.
                        float scalingRatio = 0.6f;
                        Bitmap resizedImage = Bitmap.createScaledBitmap(original, (int) (((float) original.getWidth()) * scalingRatio), (int) (((float) original.getHeight()) * scalingRatio), true);
                        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the code outside
                        // the span.
                        spannable.setSpan(new EmojiHelper.EmojiSpan(context, resizedImage), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    replaced = true;
                }
            }
        }
        return replaced;
    }

    /**
     * Copies the input into a new Spannable and spans it. The result is returned whether or not
     * any code matched.
     */
    public static Spannable toEmojiSpannable(Context context, CharSequence charSequence) {
        Spannable spannable = factory.newSpannable(charSequence);
        replaceEmojis(context, spannable);
        return spannable;
    }

    /**
     * Returns true as soon as any known "[code]" occurs anywhere in the input, not only when the
     * whole string is one code.
     */
    public static boolean containsEmoji(String input) {
        for (Map.Entry<Pattern, Integer> entry : patterns.entrySet()) {
            if (entry.getKey().matcher(input).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites every occurrence of each "[code]" as "[description]", using the text from
     * emoji_string_descs. A string with no codes comes back unchanged.
     */
    public static String toDescriptionCodes(String emojiCode) {
        for (String code : codeToDescription.keySet()) {
            String originalCode = "[" + code + "]";
            if (emojiCode.contains(originalCode)) {
                String mappedDescription = codeToDescription.get(code);
                mappedDescription = "[" + mappedDescription + "]";
                emojiCode = emojiCode.replace(originalCode, mappedDescription);
            }
        }
        return emojiCode;
    }

    /**
     * Image span whose size and drawing keep the emoji centred vertically in the line rather than
     * sitting on the baseline.
     */
    public static class EmojiSpan extends ImageSpan {
        public EmojiSpan(Context context, Bitmap bitmap) {
            super(context, bitmap);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Rect emojiBounds = getDrawable().getBounds();
            if (fm != null) {
                Paint.FontMetricsInt selfMetrics = paint.getFontMetricsInt();
                int selfHeight = selfMetrics.bottom - selfMetrics.top;
                int emojiHeight = emojiBounds.bottom - emojiBounds.top;
                int halfEmojiHeight = emojiHeight / 2;
                int fontHeightFourth = selfHeight / 4;
                int topFix = emojiHeight / 2 - fontHeightFourth;
                fm.ascent = -(halfEmojiHeight + fontHeightFourth);
                fm.top = fm.ascent;
                fm.bottom = topFix;
                fm.descent = fm.bottom;
            }
            return emojiBounds.right;
        }


        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Drawable emojiImage = getDrawable();
            // save and restore keep the translation from affecting later drawing on the same
            // canvas.
            canvas.save();
            // Centres the image within the line box. With top 0, bottom 50 and an image 40 high,
            // emojiY = (50 - 0 - 40) / 2 + 0 = 5.
            int emojiY = (bottom - top - emojiImage.getBounds().bottom) / 2 + top;
            canvas.translate(x, (float) emojiY);
            emojiImage.draw(canvas);
            canvas.restore();
        }
    }
}
