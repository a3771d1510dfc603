package dorbevik.com.available.nachos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tag input that turns each terminated piece of text into a chip: a span over that text in the Editable,
 * drawn as the text inside a rounded grey rectangle; a chip gets a leading "#" where none was typed. The
 * terminator stays in the text as the gap between chips. Picking a suggestion from the dropdown ends it with
 * a terminator, so it becomes a chip too.
 */
public class NachoTextView extends AppCompatMultiAutoCompleteTextView {

    /** Terminator behaviour: all text before the terminator that is not a chip yet becomes chips. EnterHashtagsActivity passes this (2). */
    public static final int BEHAVIOR_CHIPIFY_TO_TERMINATOR = 2;

    private final Set<Character> chipTerminators = new HashSet<>();
    private final Set<Character> illegalCharacters = new HashSet<>();
    private int maximumTags = Integer.MAX_VALUE;
    // Guards against the text watcher reacting to our own edits
    private boolean isChipifying = false;

    public NachoTextView(Context context) {
        super(context);
        setup();
    }

    public NachoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        setTokenizer(new TerminatorTokenizer());
        // Runs for typing, pasting, setText and replaced suggestions alike
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The deletes and chipify below edit s, which calls this watcher again. The flag
                // makes that nested call return at once.
                if (isChipifying)
                    return;
                isChipifying = true;
                try {
                    // Going from the end keeps each delete from shifting the indexes still to be
                    // checked.
                    for (int i = s.length() - 1; i >= 0; i--) {
                        if (illegalCharacters.contains(s.charAt(i)))
                            s.delete(i, i + 1);
                    }
                    chipify(s, false);
                } finally {
                    isChipifying = false;
                }
            }
        });
    }

    /** Makes {@code terminator} end a tag; only {@link #BEHAVIOR_CHIPIFY_TO_TERMINATOR} is supported. */
    public void addChipTerminator(char terminator, int behavior) {
        if (behavior != BEHAVIOR_CHIPIFY_TO_TERMINATOR)
            throw new IllegalArgumentException("Unsupported chip terminator behaviour " + behavior);
        chipTerminators.add(terminator);
    }

    /** These characters are dropped whenever they are typed, pasted or set. */
    public void setIllegalCharacters(char... characters) {
        illegalCharacters.clear();
        // Replaces the earlier set. Text already in the field is filtered again on its next
        // change.
        for (char c : characters)
            illegalCharacters.add(c);
    }

    public int getMaximumTags() {
        return maximumTags;
    }

    /** Once this many chips exist, any further text is refused. */
    public void setMaximumTags(int maximumTags) {
        this.maximumTags = maximumTags;
    }

    /** Turns text that has no terminator after it yet (e.g. the tag still being typed) into chips. */
    public void chipifyAllUnterminatedTokens() {
        if (isChipifying)
            return;
        isChipifying = true;
        try {
            // all = true chips the last run too, which the watcher leaves alone while it is being
            // typed.
            chipify(getText(), true);
        } finally {
            isChipifying = false;
        }
    }

    /** The texts of the chips, in the order they appear. */
    public List<String> getChipValues() {
        Editable text = getText();
        List<String> values = new ArrayList<>();
        if (text == null)
            return values;
        for (ChipSpan chip : sortedChips(text))
            values.add(text.subSequence(text.getSpanStart(chip), text.getSpanEnd(chip)).toString());
        return values;
    }

    private ChipSpan[] sortedChips(final Spanned text) {
        // getSpans does not guarantee text order, so the chips are sorted by start index.
        ChipSpan[] chips = text.getSpans(0, text.length(), ChipSpan.class);
        Arrays.sort(chips, new Comparator<ChipSpan>() {
            @Override
            public int compare(ChipSpan a, ChipSpan b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        return chips;
    }

    private boolean isTerminator(char c) {
        return chipTerminators.contains(c);
    }

    private boolean isInChip(Spanned text, int index) {
        return text.getSpans(index, index + 1, ChipSpan.class).length > 0;
    }

    /**
     * Puts a chip over every run of text between terminators that is not a chip yet, if a terminator follows
     * it (or always, with {@code all}). Text beyond maximumTags chips is deleted.
     */
    private void chipify(Editable text, boolean all) {
        if (text == null)
            return;
        // A chip that got a terminator typed into it is taken apart and chipified again below
        int count = 0;
        // First pass: drop chips that now contain a terminator and count the rest, so the limit
        // check below counts only intact chips.
        for (ChipSpan chip : text.getSpans(0, text.length(), ChipSpan.class)) {
            boolean broken = false;
            for (int i = text.getSpanStart(chip); i < text.getSpanEnd(chip); i++)
                broken |= isTerminator(text.charAt(i));
            if (broken)
                text.removeSpan(chip);
            else
                count++;
        }
        int i = 0;
        // Second pass, over the runs of text that are neither terminators nor inside a chip.
        while (i < text.length()) {
            if (isTerminator(text.charAt(i)) || isInChip(text, i)) {
                i++;
                continue;
            }
            int end = i;
            while (end < text.length() && !isTerminator(text.charAt(end)) && !isInChip(text, end))
                end++;
            if (count >= maximumTags) {
                // Over the limit, the run is deleted and i stays put, since the following text has
                // moved up to i.
                text.delete(i, end);
                continue;
            }
            // Without all, a run that reaches the end of the text is still being typed and stays
            // plain. With ',' as the terminator, "a,b" becomes "#a,b", and only "#a" is a chip.
            if (all || end < text.length()) {
                // Every tag is a hashtag: one typed without its "#" gets it
                if (text.charAt(i) != '#') {
                    text.insert(i, "#");
                    // end moves past the inserted '#' so the chip still covers the whole tag.
                    end++;
                }
                // The span is exclusive at both ends, so text typed right before or after a chip
                // is not pulled into it.
                text.setSpan(new ChipSpan(), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                count++;
            }
            i = end;
        }
    }

    /** Splits on the chip terminators, so a picked suggestion replaces only the tag being typed. */
    private class TerminatorTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            // Walks back to just after the previous terminator: in "#a,bc" with the cursor at the
            // end, the token is "bc".
            while (i > 0 && !isTerminator(text.charAt(i - 1)))
                i--;
            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            while (i < text.length() && !isTerminator(text.charAt(i)))
                i++;
            return i;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            // When the suggestion already ends with a terminator, or no terminators are set, it
            // goes in unchanged.
            if (chipTerminators.isEmpty() || (text.length() > 0 && isTerminator(text.charAt(text.length() - 1))))
                return text;
            // With several terminators, which one the HashSet gives first is unspecified.
            return text.toString() + chipTerminators.iterator().next();
        }
    }

    /** Draws the text it covers inside a rounded rectangle. */
    private static class ChipSpan extends ReplacementSpan {
        /**
         * In pixels, not scaled by screen density.
         */
        private static final int PADDING = 16;
        private static final int BACKGROUND_COLOR = 0xFFE0E0E0;
        private final RectF rect = new RectF();

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
            // Filling fm from the paint keeps the line height the same as for plain text.
            if (fm != null)
                paint.getFontMetricsInt(fm);
            // Text width plus padding on both sides: 80 px of text gives 112.
            return Math.round(paint.measureText(text, start, end)) + 2 * PADDING;
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
            // The paint is shared with the rest of the text, so its colour is restored after
            // drawing the background.
            int textColor = paint.getColor();
            paint.setColor(BACKGROUND_COLOR);
            rect.set(x, top, x + paint.measureText(text, start, end) + 2 * PADDING, bottom);
            // A corner radius of half the height gives round ends.
            canvas.drawRoundRect(rect, (bottom - top) / 2f, (bottom - top) / 2f, paint);
            paint.setColor(textColor);
            canvas.drawText(text, start, end, x + PADDING, y, paint);
        }
    }
}
