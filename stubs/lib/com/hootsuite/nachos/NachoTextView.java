/*
 * Stand-in for NachoTextView (com.hootsuite.android:nachos), which can't be had here: a text field for tags in
 * which each piece of text ended by a chip terminator character becomes one chip value; text
 * not yet ended by one is no chip. Chips are kept as plain
 * text, without the library's chip drawings.
 */
package com.hootsuite.nachos;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import java.util.ArrayList;
import java.util.List;

public class NachoTextView extends AppCompatMultiAutoCompleteTextView {
    private final StringBuilder terminators = new StringBuilder();

    public NachoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addChipTerminator(char terminator, int behavior) {
        terminators.append(terminator);
    }

    public void setText(List<String> chipValues) {
        StringBuilder text = new StringBuilder();
        for (String chip : chipValues) text.append(chip).append(terminators.charAt(terminators.length() - 1)).append(' ');
        setText(text);
    }

    public List<String> getChipValues() {
        List<String> chipValues = new ArrayList<>();
        StringBuilder chip = new StringBuilder();
        for (char c : getText().toString().toCharArray()) {
            if (terminators.indexOf(String.valueOf(c)) < 0) {
                chip.append(c);
                continue;
            }
            if (!chip.toString().trim().isEmpty()) chipValues.add(chip.toString().trim());
            chip.setLength(0);
        }
        return chipValues;
    }
}
