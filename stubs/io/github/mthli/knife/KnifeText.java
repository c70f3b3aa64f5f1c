/* Stand-in for the Knife rich-text EditText: styles as spans over the selection, for this project's build and tests. */
package io.github.mthli.knife;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BulletSpan;
import android.text.style.QuoteSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

public class KnifeText extends AppCompatEditText {
    public static final int FORMAT_BOLD = 1;
    public static final int FORMAT_ITALIC = 2;
    public static final int FORMAT_UNDERLINED = 3;
    public static final int FORMAT_STRIKETHROUGH = 4;
    public static final int FORMAT_BULLET = 5;
    public static final int FORMAT_QUOTE = 6;

    private static final int[] FORMATS = {
        FORMAT_BOLD, FORMAT_ITALIC, FORMAT_UNDERLINED, FORMAT_STRIKETHROUGH, FORMAT_BULLET, FORMAT_QUOTE
    };

    /** Copies of the text with its spans; historyIndex is the one shown. */
    private final List<SpannableStringBuilder> history = new ArrayList<>();
    private int historyIndex;
    private boolean restoring;

    public KnifeText(Context context) {
        super(context);
        init();
    }

    public KnifeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        history.add(new SpannableStringBuilder(getEditableText()));
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                record();
            }
        });
    }

    public void bold(boolean valid) {
        setCharacterStyle(FORMAT_BOLD, valid);
    }

    public void italic(boolean valid) {
        setCharacterStyle(FORMAT_ITALIC, valid);
    }

    public void underline(boolean valid) {
        setCharacterStyle(FORMAT_UNDERLINED, valid);
    }

    public void strikethrough(boolean valid) {
        setCharacterStyle(FORMAT_STRIKETHROUGH, valid);
    }

    public void bullet(boolean valid) {
        setParagraphStyle(FORMAT_BULLET, valid);
    }

    public void quote(boolean valid) {
        setParagraphStyle(FORMAT_QUOTE, valid);
    }

    /**
     * Character styles: every selected character has it, or with an empty selection the one
     * before the cursor. Paragraph styles: every line the selection touches has it.
     */
    public boolean contains(int format) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (format == FORMAT_BULLET || format == FORMAT_QUOTE) {
            int line = lineStart(start);
            do {
                if (spans(format, line, lineEnd(line)).isEmpty()) {
                    return false;
                }
                line = lineEnd(line);
            } while (line < lineEnd(end));
            return true;
        }
        if (start == end) {
            return start > 0 && covers(format, start - 1, start);
        }
        return covers(format, start, end);
    }

    /** A URLSpan over start..end, replacing links there. */
    public void link(String url, int start, int end) {
        if (start >= end) {
            return;
        }
        Editable text = getEditableText();
        for (URLSpan span : text.getSpans(start, end, URLSpan.class)) {
            text.removeSpan(span);
        }
        text.setSpan(new URLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        record();
    }

    /** Drops every style above from the whole text. */
    public void clearFormats() {
        Editable text = getEditableText();
        for (int format : FORMATS) {
            for (Object span : spans(format, 0, text.length())) {
                text.removeSpan(span);
            }
        }
        record();
    }

    public String toHtml() {
        // Android's Html does the conversion here, while Knife uses its own KnifeParser, so the
        // markup can differ.
        return Html.toHtml(getEditableText(), Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL);
    }

    public void fromHtml(String html) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
        while (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
            text.delete(text.length() - 1, text.length());
        }
        setText(text);
    }

    public void undo() {
        if (historyIndex > 0) {
            restore(history.get(--historyIndex));
        }
    }

    public void redo() {
        if (historyIndex < history.size() - 1) {
            restore(history.get(++historyIndex));
        }
    }

    /** Adds the current text as the newest state, dropping the undone ones. */
    private void record() {
        if (restoring) {
            return;
        }
        // Nothing is ever trimmed here; Knife drops the oldest state once the history passes its
        // historySize setting.
        history.subList(historyIndex + 1, history.size()).clear();
        history.add(new SpannableStringBuilder(getEditableText()));
        historyIndex = history.size() - 1;
    }

    private void restore(SpannableStringBuilder state) {
        restoring = true;
        setText(new SpannableStringBuilder(state));
        setSelection(length());
        restoring = false;
    }

    /** Removes the style from the selection, keeping it outside; then sets it over the selection. */
    private void setCharacterStyle(int format, boolean valid) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start >= end) {
            return;
        }
        Editable text = getEditableText();
        for (Object span : spans(format, start, end)) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            text.removeSpan(span);
            if (spanStart < start) {
                text.setSpan(newSpan(format), spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (spanEnd > end) {
                text.setSpan(newSpan(format), end, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        if (valid) {
            text.setSpan(newSpan(format), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        record();
    }

    /** Sets or removes the style on each whole line the selection touches, one span a line. */
    private void setParagraphStyle(int format, boolean valid) {
        Editable text = getEditableText();
        int start = lineStart(getSelectionStart());
        int end = lineEnd(getSelectionEnd());
        for (Object span : spans(format, start, end)) {
            text.removeSpan(span);
        }
        if (valid) {
            int line = start;
            do {
                // An empty last line gets an inclusive span, so that text typed there takes it.
                int flags = line == lineEnd(line) ? Spanned.SPAN_INCLUSIVE_INCLUSIVE : Spanned.SPAN_PARAGRAPH;
                text.setSpan(newSpan(format), line, lineEnd(line), flags);
                line = lineEnd(line);
            } while (line < end);
        }
        record();
    }

    private int lineStart(int offset) {
        return getEditableText().toString().lastIndexOf('\n', offset - 1) + 1;
    }

    /** The end of the line at offset, after its newline (as Html.fromHtml spans lines). */
    private int lineEnd(int offset) {
        int newline = getEditableText().toString().indexOf('\n', offset);
        return newline < 0 ? getEditableText().length() : newline + 1;
    }

    /** Whether each character of start..end has a span of the format. */
    private boolean covers(int format, int start, int end) {
        Editable text = getEditableText();
        for (int i = start; i < end; i++) {
            boolean found = false;
            for (Object span : spans(format, i, i + 1)) {
                found |= text.getSpanStart(span) <= i && text.getSpanEnd(span) > i;
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** The spans of the format that overlap start..end, and empty ones within it. */
    private List<Object> spans(int format, int start, int end) {
        Editable text = getEditableText();
        List<Object> result = new ArrayList<>();
        for (Object span : text.getSpans(start, end, spanClass(format))) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            boolean overlaps = spanStart < end && spanEnd > start
                || spanStart == spanEnd && spanStart >= start && spanStart <= end;
            boolean composing = (text.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0;
            if (overlaps && !composing
                && (!(span instanceof StyleSpan) || ((StyleSpan) span).getStyle() == styleOf(format))) {
                result.add(span);
            }
        }
        return result;
    }

    private static Class<?> spanClass(int format) {
        switch (format) {
            case FORMAT_BOLD:
            case FORMAT_ITALIC:
                return StyleSpan.class;
            case FORMAT_UNDERLINED:
                return UnderlineSpan.class;
            case FORMAT_STRIKETHROUGH:
                return StrikethroughSpan.class;
            case FORMAT_BULLET:
                return BulletSpan.class;
            default:
                return QuoteSpan.class;
        }
    }

    private static int styleOf(int format) {
        return format == FORMAT_ITALIC ? Typeface.ITALIC : Typeface.BOLD;
    }

    private static Object newSpan(int format) {
        // These are plain Android spans, without the colours, gap widths and stripe widths that
        // Knife's own bullet, quote and link spans take from its attributes.
        switch (format) {
            case FORMAT_BOLD:
            case FORMAT_ITALIC:
                return new StyleSpan(styleOf(format));
            case FORMAT_UNDERLINED:
                return new UnderlineSpan();
            case FORMAT_STRIKETHROUGH:
                return new StrikethroughSpan();
            case FORMAT_BULLET:
                return new BulletSpan();
            default:
                return new QuoteSpan();
        }
    }
}
