/*
 * A TextView whose text is assembled from a list of pieces, each appended in order with its own
 * optional colour and absolute size span. Pieces pile up through addPiece until reset clears them,
 * and display rebuilds the whole text from the full list each time.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView built from pieces of text, each with its own colour and size (px); display() shows
 * the pieces added since the last reset().
 */
public class SpannableTextView extends TextView {
    /**
     * Pieces survive display, so calling display again after more addPiece calls shows old and new
     * pieces together.
     */
    private final List<Piece> mPieces = new ArrayList<>();

    public SpannableTextView(Context context) {
        super(context);
    }

    public SpannableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addPiece(Piece piece) {
        mPieces.add(piece);
    }

    public void reset() {
        mPieces.clear();
        setText("");
    }

    /**
     * For pieces "12" in a colour at 40 px and then "kg" with neither set, the text is "12kg",
     * both spans cover 0 to 2 and "kg" keeps the view's defaults.
     */
    public void display() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (Piece p : mPieces) {
            int start = builder.length();
            builder.append(p.text == null ? "" : p.text);
            // A colour of 0 means no colour span, so fully transparent black cannot be requested.
            if (p.textColor != 0)
                builder.setSpan(new ForegroundColorSpan(p.textColor), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Sizes of 0 or below leave the view's own text size.
            if (p.textSize > 0)
                builder.setSpan(new AbsoluteSizeSpan(p.textSize), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(builder);
    }

    /**
     * An immutable text piece, created only through its Builder.
     */
    public static class Piece {
        private final String text;
        private final int textColor, textSize;

        private Piece(Builder builder) {
            text = builder.text;
            textColor = builder.textColor;
            textSize = builder.textSize;
        }

        /**
         * The text is fixed when the builder is created; colour and size default to 0, which
         * display treats as unset.
         */
        public static class Builder {
            private final String text;
            private int textColor, textSize;

            public Builder(String text) {
                this.text = text;
            }

            public Builder textColor(int color) {
                textColor = color;
                return this;
            }

            public Builder textSize(int px) {
                textSize = px;
                return this;
            }

            public Piece build() {
                return new Piece(this);
            }
        }
    }
}
