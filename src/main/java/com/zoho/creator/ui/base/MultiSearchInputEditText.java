/*
 * Turns free text typed into an edit field into a run of chips: each committed value is followed
 * by a separator, with a transparent BackgroundColorSpan over the value and separator (minus its
 * trailing space) and a black ForegroundColorSpan over the separator's first character. Enter, the
 * IME Done action or two typed spaces commit the text after the last chip through
 * triggerEnterAction and createChipIfAvailable, until maxCountLimit values exist; then the last
 * chip's separator becomes the terminator and further typing is cleared. Backspace just after a
 * chip selects its value instead of deleting the separator, and cursor and selection changes are
 * clamped so they stay within one value or within the free text. getValues reads the values back
 * out of the spans, and an OnLimitExceedListener validates values and hears about duplicates,
 * overflow and renewed interaction.
 */
package com.zoho.creator.ui.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiSearchInputEditText extends ZCCustomEditText implements TextView.OnEditorActionListener, TextWatcher, View.OnClickListener {
    private OnMaxCountChangeListener maxCountChangeListener;
    private boolean isScrolling;
    private int initialY;
    private float mTouchSlop;
    /**
     * Both separator strings are two characters long; seperatorLength is taken from seperator
     * alone but is also used for chips ending in valueTerminatior, so the two must keep equal
     * lengths for span offsets and value extraction to line up.
     */
    private String seperator;
    private String valueTerminatior;
    /**
     * Number of values allowed; the chip that brings the count up to this limit gets
     * valueTerminatior instead of seperator.
     */
    private int maxCountLimit;
    private int seperatorLength;
    private boolean isMultipleValueInput;
    private OnTextClickListener onTextClickListener;
    private boolean isEdittextBehaviour;
    /**
     * Shared result buffer of getValues: it is cleared and refilled on every call and returned
     * directly, so a list obtained earlier changes when getValues runs again.
     */
    private List<String> valueList;
    private OnLimitExceedListener limitExceedListener;
    private OnDonePressedListener donePressedListener;
    /**
     * Assigned only in onCreateInputConnection; onKeyDown calls it for backspace, so that path
     * depends on an input connection having been created.
     */
    private DeleteHandledInputConnectionWrapper deleteHandledInputConnectionWrapper;
    /**
     * Scratch set reused by isDuplicateValuesPresent and cleared at the start of each check.
     */
    private Set<String> tempInternalSet;
    /**
     * True once the last allowed chip exists; while it is set, onTextChanged wipes any text typed
     * after the chips.
     */
    private boolean isMaxCountReached;
    private boolean isErrorDisplayed;
    /**
     * Set after backspace selects a chip's value, so that the next backspace in onKeyDown deletes
     * the selection normally; onSelectionChanged clears it on every selection change.
     */
    private boolean isInTextSelectionMode;
    /**
     * Raised only while the delete wrapper edits the text, so onTextChanged skips its max-count
     * clearing for that edit.
     */
    private boolean isForBackSpaceKeyHandling;

    public MultiSearchInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        isScrolling = false;
        initialY = -1;
        mTouchSlop = 0;
        isForBackSpaceKeyHandling = false;
        seperator = ", ";
        valueTerminatior = ". ";
        maxCountLimit = 6;
        seperatorLength = seperator.length();
        isMultipleValueInput = true;
        onTextClickListener = null;
        isEdittextBehaviour = true;
        valueList = new ArrayList<>();
        limitExceedListener = null;
        donePressedListener = null;
        tempInternalSet = new HashSet<>();
        isMaxCountReached = false;
        isErrorDisplayed = false;
        isInTextSelectionMode = false;
        initialize(context);
    }

    public void setKeyBoardHideListener(KeyBoardHideListener hideListener) {
    }

    public interface KeyBoardHideListener {
    }

    private void initialize(Context context) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // The touch slop is used in onTouchEvent to tell a scroll from a tap.
        mTouchSlop = configuration.getScaledTouchSlop();
        // Registers this view as its own editor action listener, so that IME Done and Enter reach
        // onEditorAction.
        this.setOnEditorActionListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Consumes both the IME Done action and a hardware Enter key; the done listener runs only
        // when triggerEnterAction reports nothing was handled, which happens only when
        // multiple-value input is off.
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null
                && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
            if (triggerEnterAction() == false) {
                if (donePressedListener != null) {
                    donePressedListener.onDonePressed();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever multiple-value input is on, even if no chip was created. In that mode
     * it reads only the committed chips, not the free text. Below the limit it turns the free text
     * into a chip; at the limit it only checks the chips for duplicates and reports them.
     */
    public boolean triggerEnterAction() {
        boolean isEnterValueAdded = false;
        if (isMultipleValueInput) {
            List<String> values = getValues(false);
            isEnterValueAdded = true;
            if (values != null) {
                if (values.size() < maxCountLimit) {
                    createChipIfAvailable(values);
                } else {
                    checkForDuplicateEntries(values, true);
                }
            }
        }
        return isEnterValueAdded;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // When edit-text behaviour is off, a tap is mapped to the chip under the finger and that
        // chip's value is passed to onTextClickListener; without a listener every event is
        // declined.
        if (isEdittextBehaviour) {
            return super.onTouchEvent(motionEvent);
        } else {
            // Code to handle the click listener of the remaining span
            if (onTextClickListener == null) {
                return false;
            }
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isScrolling = false;
                    initialY = (int) motionEvent.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A vertical drift beyond the touch slop since ACTION_DOWN marks the gesture
                    // as a scroll, and the following ACTION_UP then reports no click.
                    if (Math.abs(motionEvent.getY() - initialY) > mTouchSlop) {
                        isScrolling = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (isScrolling) {
                        isScrolling = false;
                        break;
                    }
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    int offset = putOffsetInRange(x, y);
                    BackgroundColorSpan closestSpan = findChip(offset);
                    if (closestSpan == null) {
                        return false;
                    }
                    Editable clickedEditable = getText();
                    int start = clickedEditable.getSpanStart(closestSpan);
                    int stop = clickedEditable.getSpanEnd(closestSpan);
                    ForegroundColorSpan foregroundColorSpans[] = clickedEditable.getSpans(start, stop, ForegroundColorSpan.class);
                    String clickedText;
                    // A chip carries its separator's ForegroundColorSpan, so the separator is cut
                    // off: for "abc, " the background span covers 0..4, and substring(0, 4 - 2 +
                    // 1) gives "abc".
                    if (foregroundColorSpans.length > 0) {
                        clickedText = this.getText().toString().substring(start, stop - seperatorLength + 1);
                    } else {
                        clickedText = this.getText().toString().substring(start, stop + 1);
                    }
                    onTextClickListener.onTextClick(this, clickedText);
                    return true;
            }
            // Returning true for down and move keeps the gesture's later events coming to this
            // view.
            return true;
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        if (ic == null) {
            return null;
        }
        deleteHandledInputConnectionWrapper = new DeleteHandledInputConnectionWrapper(ic, true);
        // TextView sets IME_FLAG_NO_ENTER_ACTION for multi-line fields; clearing it lets the
        // keyboard show its action key, so onEditorAction can receive Done.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return deleteHandledInputConnectionWrapper;
    }

    /**
     * Intercepts deletion so that a backspace right after a chip's separator selects that chip's
     * value instead of removing the separator character.
     */
    private class DeleteHandledInputConnectionWrapper extends InputConnectionWrapper {
        public DeleteHandledInputConnectionWrapper(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        public boolean deleteSurroundingText(int leftLength, int rightLength) {

            Editable editable = MultiSearchInputEditText.this.getText();
            int start = Selection.getSelectionStart(editable);
            int end = Selection.getSelectionEnd(editable);
            // Looks at the character before the cursor: for "abc, " with the cursor at 5, offset 4
            // falls in the separator span 3..4, so the chip branch runs.
            boolean isCursorAtSeperator = MultiSearchInputEditText.this.isCursorAtSeperator(start - 1);

            if (!isCursorAtSeperator) {
                return super.deleteSurroundingText(leftLength, rightLength);
            }

            BackgroundColorSpan closestSpan = MultiSearchInputEditText.this.findChip(end - 1);
            if (closestSpan != null) {
                int chipClickStart = editable.getSpanStart(closestSpan);
                ForegroundColorSpan foregroundSpans[] = editable
                        .getSpans(chipClickStart, editable.getSpanEnd(closestSpan), ForegroundColorSpan.class);

                // Only a chip with exactly one separator span is handled here; anything else
                // deletes normally.
                if (foregroundSpans.length != 1 || foregroundSpans[0] == null) {
                    return super.deleteSurroundingText(leftLength, rightLength);
                }

                // The flag covers the placeholder insert and delete below, so that onTextChanged
                // does not clear the free text while the max count is reached.
                MultiSearchInputEditText.this.isForBackSpaceKeyHandling = true;
                // A dot is inserted at the selection end, or appended if that end is outside the
                // text. One character before the cursor is then deleted through the wrapped
                // connection.
                if(end <= editable.length() && end >= 0) {
                    editable.insert(end, ".");
                }
                else {
                    editable.append(".");
                }
                boolean isTrue = super.deleteSurroundingText(1, 0);

                // Selects the chip's value, from its start up to its separator.
                // isInTextSelectionMode is set after this call because onSelectionChanged resets
                // it to false.
                Selection.setSelection(editable, chipClickStart, editable.getSpanStart(foregroundSpans[0]));
                MultiSearchInputEditText.this.isInTextSelectionMode = true;
                MultiSearchInputEditText.this.isForBackSpaceKeyHandling = false;

                return isTrue;
            }
            return super.deleteSurroundingText(leftLength, rightLength);
        }
    }

    /**
     * Finds where the free text starts: one past the end of the last background span returned,
     * which steps over the separator's trailing space outside the span. For "abc, x" that is 5.
     * With no chips, or no text, the free text starts at 0.
     */
    private int getChipStartIndex() {
        Editable editable = this.getText();
        if (editable == null) {
            return 0;
        }
        BackgroundColorSpan closestSpans[] = editable.getSpans(0, editable.length(), BackgroundColorSpan.class);
        if (closestSpans.length > 0) {
            return editable.getSpanEnd(closestSpans[closestSpans.length - 1]) + 1;
        }
        return 0;
    }

    /**
     * A value is valid when it is non-empty and, if a limit listener is set, when the listener's
     * isValidValue accepts it against the given list; with no listener any non-empty value passes.
     * showMessage only decides whether a rejection sets isErrorDisplayed and calls
     * onValueAlreadyAdded.
     */
    private boolean isValidString(SpannableStringBuilder value, List<String> list, boolean showMessage) {
        if (value == null || value.length() <= 0) {
            return false;
        }

        if(limitExceedListener != null && !limitExceedListener.isValidValue(value.toString(), list)) {
            if(showMessage) {
                isErrorDisplayed = true;
                limitExceedListener.onValueAlreadyAdded();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true when the list repeats a value; the listener is told only when showMessage is
     * set and a listener exists.
     */
    private boolean checkForDuplicateEntries(List<String> valueList, boolean showMessage) {
        if(isDuplicateValuesPresent(valueList)) {
            if(showMessage) {
                if (limitExceedListener != null) {
                    isErrorDisplayed = true;
                    limitExceedListener.onValueAlreadyAdded();
                }
            }
            return true;
        }
        return false;
    }

    private boolean isValidString(SpannableStringBuilder value, List<String> list) {
        return isValidString(value, list, false);
    }

    private boolean isValidString(String value, List<String> list) {
        return isValidString(new SpannableStringBuilder(value), list);
    }

    /**
     * Maps a touch point to a character offset, using the framework lookup from API 14 and the
     * layout-based fallback below it; the fallback returns -1 when no layout exists yet.
     */
    private int putOffsetInRange(float x, float y) {
        int offset;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            offset = getOffsetForPosition(x, y);
        } else {
            offset = supportGetOffsetForPosition(x, y);
        }
        putOffsetInRange(offset);
        return offset;
    }

    /**
     * Ignoring trailing spaces, an offset past the last visible character is returned as is.
     * Otherwise the offset moves left over spaces that lie outside every chip, until it reaches a
     * non-space character or a chip. It can reach -1 when only such spaces precede it.
     */
    private int putOffsetInRange(int offset) {
        Editable text = getText();
        int realLength = text.length();
        for (int i = realLength - 1; i >= 0 && text.charAt(i) == ' '; i--) {
            realLength--;
        }
        if (offset >= realLength) {
            return offset;
        }
        Editable editable = getText();
        while (offset >= 0 && findText(editable, offset) == -1 && findChip(offset) == null) {
            // the text before offset isn't part of a span
            offset--;
        }
        return offset;
    }

    /**
     * Returns the offset when the character there is not a space, else -1.
     */
    private static int findText(Editable text, int offset) {
        if (text.charAt(offset) != ' ') {
            return offset;
        }
        return -1;
    }

    /**
     * Returns the first background span whose range contains the offset, with both ends inclusive,
     * so an offset equal to a chip's end still matches it; returns null when none does.
     */
    private BackgroundColorSpan findChip(int offset) {
        Editable text = getText();
        BackgroundColorSpan chips[] = text.getSpans(0, this.getText().length(), BackgroundColorSpan.class);
        for (int i = 0; i < chips.length; i++) {
            BackgroundColorSpan chip = chips[i];
            int start = text.getSpanStart(chip);
            int end = text.getSpanEnd(chip);
            if (offset >= start && offset <= end) {
                return chip;
            }
        }
        return null;
    }

    private int supportGetOffsetForPosition(float x, float y) {
        if (getLayout() == null) {
            return -1;
        }
        final int line = supportGetLineAtCoordinate(y);
        return supportGetOffsetAtCoordinate(line, x);
    }

    /**
     * Converts a view x coordinate to layout space: it removes the left padding, clamps to the
     * content width and adds the horizontal scroll.
     */
    private float supportConvertToLocalHorizontalCoordinate(float x) {
        x -= getTotalPaddingLeft();
        // Clamp the position to inside of the view.
        x = Math.max(0.0f, x);
        x = Math.min(getWidth() - getTotalPaddingRight() - 1, x);
        x += getScrollX();
        return x;
    }

    /**
     * Clamps y to the view height and adds the vertical scroll before asking the layout for the
     * line at that height.
     */
    private int supportGetLineAtCoordinate(float y) {
        y -= getTotalPaddingLeft();
        // Clamp the position to inside of the view.
        y = Math.max(0.0f, y);
        y = Math.min(getHeight() - getTotalPaddingBottom() - 1, y);
        y += getScrollY();
        return getLayout().getLineForVertical((int) y);
    }

    private int supportGetOffsetAtCoordinate(int line, float x) {
        x = supportConvertToLocalHorizontalCoordinate(x);
        return getLayout().getOffsetForHorizontal(line, x);
    }

    /**
     * Does nothing when there is no free text after the last chip, or when the listener rejects
     * it, which also shows the already-added message. The chip that makes the count reach
     * maxCountLimit gets the terminator and sets the max-count flag.
     */
    private void createChipIfAvailable(List<String> valueList) {
        int chipStartIndex = getChipStartIndex();
        Editable editable = this.getText();
        if (chipStartIndex < 0 || chipStartIndex >= editable.length()) {
            return;
        }
        SpannableStringBuilder value = new SpannableStringBuilder(editable.subSequence(chipStartIndex, editable.length()));
        if (!isValidString(value, valueList, true)) {
            return;
        }
        String seperatorToBeAdded = seperator;
        if(valueList.size() == maxCountLimit - 1) {
            seperatorToBeAdded = valueTerminatior;
        }
        value = value.append(seperatorToBeAdded);
        // With seperatorLength 2, typing "abc" gives "abc, ": the black span covers 3..4, the
        // comma, and the background span covers 0..4, leaving the trailing space outside every
        // span.
        value.setSpan(new ForegroundColorSpan(Color.BLACK), value.length() - seperatorLength,
                value.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        value.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0, value.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // The separator is appended first; then the whole tail from chipStartIndex, typed text
        // plus that separator, is replaced by the spanned value, so the text ends up holding one
        // separator.
        editable = editable.append(seperatorToBeAdded);
        editable = editable.replace(chipStartIndex, editable.length(), value);

        if(valueList.size() == maxCountLimit - 1) {
            setMaxCountReached(true);
        }
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        // Any selection change ends the chip selection started by the delete wrapper.
        isInTextSelectionMode = false;
        int editStart = selStart;
        int editEnd = selEnd;
        int cursorEnd = Selection.getSelectionEnd(getText());

        if (editStart < 0 || editEnd < 0) {
            super.onSelectionChanged(selStart, selEnd);
            return;
        }

        // While the limit is reached, putting the selection end before the last character counts
        // as the user interacting again.
        if(editEnd < getText().length()-1 && isMaxCountReached) {
            if (limitExceedListener != null) {
                limitExceedListener.onUserInteractionStarted();
            }
        }

        boolean isSelectedPosCorrected = false;
        Editable text = this.getText();

        // A bare cursor sitting right after a separator's first character is moved back one place:
        // in "abc, " a cursor at 4 ends where the comma span ends, so it goes to 3, before the
        // comma.
        if (editEnd == editStart) {
            ForegroundColorSpan foregroundSpans[] = text.getSpans(0, editEnd, ForegroundColorSpan.class);
            if (foregroundSpans.length > 0) {
                int start = text.getSpanEnd(foregroundSpans[foregroundSpans.length - 1]);
                if (editEnd == start) {
                    if (editStart > 0) {
                        editStart = editStart - 1;
                    }
                    Selection.setSelection(this.getText(), editStart);
                    editEnd = editStart;
                }
            }
        } else {
            // A range inside a chip is clamped to that chip's value, from the chip start to its
            // separator start. setSelection runs only when something was clamped, and it triggers
            // this method again with the new bounds.
            BackgroundColorSpan backgroundSpan = findChip(cursorEnd);
            if (backgroundSpan != null) {
                int chipStart = text.getSpanStart(backgroundSpan);
                int chipEnd = text.getSpanEnd(backgroundSpan);
                ForegroundColorSpan foregroundSpans[] = text.getSpans(chipStart, chipEnd, ForegroundColorSpan.class);
                if (foregroundSpans.length == 1) {
                    int start = text.getSpanStart(foregroundSpans[0]);

                    if (editStart < chipStart) {
                        editStart = chipStart;
                        isSelectedPosCorrected = true;
                    }
                    if (editEnd > start) {
                        editEnd = start;
                        isSelectedPosCorrected = true;
                    }

                    if (isSelectedPosCorrected) {
                        this.setSelection(editStart, editEnd);
                    }
                }
            } else {
                // A range outside any chip is reset so it starts at the free text; here
                // setSelection is always called.
                int chipStartIndex = getChipStartIndex();
                if (editStart < chipStartIndex) {
                    editStart = chipStartIndex;
                }
                this.setSelection(chipStartIndex, editEnd);
            }
        }
        super.onSelectionChanged(editStart, editEnd);
    }

    public void setIsMultipleValueInput(boolean multipleValueInput) {
        isMultipleValueInput = multipleValueInput;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit made after an error was shown tells the listener that interaction has
        // restarted.
        if(isErrorDisplayed) {
            if (limitExceedListener != null) {
                limitExceedListener.onUserInteractionStarted();
            }
        }

        if (isMultipleValueInput) {
            // At the limit, any text typed after the chips is removed and the listener, if set,
            // hears onMaxCountLimitExceed; the early return happens only when a listener exists.
            // The delete wrapper's own edits are exempt.
            if(isMaxCountReached && !isForBackSpaceKeyHandling) {
                int spaceStartIndex = getChipStartIndex();
                Editable editable = this.getText();
                if (spaceStartIndex >= 0 && spaceStartIndex < editable.length()) {
                    getText().replace(spaceStartIndex, editable.length(), "");
                    if(limitExceedListener != null) {
                        limitExceedListener.onMaxCountLimitExceed(true);
                        return;
                    }
                }
            }
            else {
                int spaceStartIndex = getChipStartIndex();
                Editable editable = this.getText();
                if (spaceStartIndex >= 0 && spaceStartIndex < editable.length()) {
                    String remainingText = editable.subSequence(spaceStartIndex, this.getText().length()).toString();
                    // Two spaces typed at the end of the free text act like Enter: for "abc  "
                    // both spaces are dropped in one replace and "abc" is committed as a chip.
                    if (remainingText != null && remainingText.length() >= 2) {
                        String lastString = remainingText.subSequence(remainingText.length() - 2, remainingText.length()).toString();
                        if (lastString.equals("  ")) {
                            // need to remove two spaces, so try remove them together to call only one onTextChange() in loop
                            this.getText().replace(this.getText().length() - 2, this.getText().length(), "");
                            triggerEnterAction();
                        }
                    }
                }
            }

            // If the cursor is inside a chip whose value has been deleted down to blank, the chip
            // is removed along with its trailing space (chipEnd + 1). If the limit had been
            // reached, the flag is cleared and the new last chip's terminator turns back into a
            // separator.
            Editable text = getText();
            int offset = Selection.getSelectionEnd(text);
            BackgroundColorSpan backgroundSpan = findChip(offset);
            if (backgroundSpan != null) {
                int chipStart = text.getSpanStart(backgroundSpan);
                int chipEnd = text.getSpanEnd(backgroundSpan);
                ForegroundColorSpan foregroundSpans[] = text.getSpans(chipStart, chipEnd, ForegroundColorSpan.class);

                if (foregroundSpans.length == 1) {
                    ForegroundColorSpan span = foregroundSpans[0];
                    // For a chip "ab, " spanning 0..3, substring(0, 3 - 2 + 1) is "ab"; if only
                    // whitespace is left there, the value was erased.
                    if(text.toString().substring(chipStart, chipEnd-seperatorLength+1).trim().isEmpty()) {
                        text.removeSpan(backgroundSpan);
                        text.removeSpan(span);
                        text.replace(chipStart, chipEnd + 1, "");
                        if(isMaxCountReached) {
                            setMaxCountReached(false);
                            updateValueSeperation(false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public void setEditableText(boolean isEdittextBehaviour) {
        this.isEdittextBehaviour = isEdittextBehaviour;
    }

    @Override
    public void onClick(View v) {
        // Taps count as renewed interaction only in multiple-value mode.
        if(isMultipleValueInput) {
            if(limitExceedListener != null) {
                limitExceedListener.onUserInteractionStarted();
            }
        }
        return;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Backspace is routed through the delete wrapper and consumed, unless a chip value is
        // currently selected; in that case the default key handling deletes the selection.
        if(keyCode == KeyEvent.KEYCODE_DEL) {
            if(isInTextSelectionMode) {
                isInTextSelectionMode = false;
                return super.onKeyDown(keyCode, event);
            }
            else {
                deleteHandledInputConnectionWrapper.deleteSurroundingText(1, 0);
                return true;
            }
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Switches the last chip between the separator and the terminator. Turning the terminator on
     * needs exactly maxCountLimit chips, and turning it off needs at least maxCountLimit - 1;
     * otherwise nothing changes. The flag is written directly, without notifying the max-count
     * listener.
     */
    public void updateValueSeperation(boolean isMultiEnabled) {
        Editable editable = this.getText();
        BackgroundColorSpan[] backgroundColorSpans = editable.getSpans(0, editable.length(), BackgroundColorSpan.class);
        if(backgroundColorSpans.length < 1) {
            return;
        }
        else if((isMultiEnabled && backgroundColorSpans.length != maxCountLimit)
                || (!isMultiEnabled && backgroundColorSpans.length < maxCountLimit - 1)) {
            return;
        }

        BackgroundColorSpan backgroundColorSpan = backgroundColorSpans[backgroundColorSpans.length-1];
        int start = editable.getSpanStart(backgroundColorSpan);
        int end = editable.getSpanEnd(backgroundColorSpan);
        ForegroundColorSpan[] foregroundColorSpans = editable.getSpans(start, end, ForegroundColorSpan.class);
        if(foregroundColorSpans.length < 1) {
            return;
        }
        // The background span is detached while the separator is rewritten and is put back over
        // the same start and end. Both separators are two characters long, so the chip's length,
        // and with it those offsets, do not change.
        editable.removeSpan(backgroundColorSpan);
        ForegroundColorSpan foregroundColorSpan = foregroundColorSpans[foregroundColorSpans.length-1];
        String seperatorToBeAdded = isMultiEnabled ? valueTerminatior : seperator;
        SpannableStringBuilder value = new SpannableStringBuilder(seperatorToBeAdded);
        value.setSpan(new ForegroundColorSpan(Color.BLACK), 0, seperatorToBeAdded.length()-1,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The replaced range runs from the separator span start to one past its end, covering the
        // separator and its trailing space. The new first character gets its own black span and
        // the old span is removed.
        editable = editable.replace(editable.getSpanStart(foregroundColorSpan), editable.getSpanEnd(foregroundColorSpan)+1, value);
        editable.removeSpan(foregroundColorSpan);
        editable.setSpan(backgroundColorSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        isMaxCountReached = isMultiEnabled;
    }


// Returns true if the offset lies within the separator span of the last ForegroundColorSpan before it.
    private boolean isCursorAtSeperator(int offset) {
        Editable text = getText();
        ForegroundColorSpan[] foregroundSpans = text.getSpans(0, offset, ForegroundColorSpan.class);
        if(foregroundSpans.length < 1) {
            return false;
        }

        ForegroundColorSpan foregroundColorSpan = foregroundSpans[foregroundSpans.length-1];
        if(foregroundColorSpan != null) {
            int end = text.getSpanEnd(foregroundColorSpan);
            int start = text.getSpanStart(foregroundColorSpan);
            // The start bound is exclusive and the end inclusive: for "abc, " with the span at
            // 3..4, offset 4 matches and offset 3 does not.
            if(start < offset && offset <= end) {
                return true;
            }
        }
        return false;
    }

    public List<String> getValues(boolean considerRemainingTextAsValue) {
        return getValues(considerRemainingTextAsValue, false);
    }

    /**
     * Reads each background span's text minus its separator, skipping blank values; for "abc, de,
     * " this yields "abc" and "de". The free text after the chips is added only when
     * considerRemainingTextAsValue is set. If canConsiderRemainingText is also set, any non-empty
     * free text is added unchecked; otherwise it is added only if isValidString accepts it,
     * without showing a message.
     */
    public List<String> getValues(boolean considerRemainingTextAsValue, boolean canConsiderRemainingText) {
        if(valueList == null) {
            valueList = new ArrayList<>();
        }
        valueList.clear();
        Editable text = getText();
        BackgroundColorSpan backgroundSpans[] = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        for (int i = 0; i < backgroundSpans.length; i++) {
            BackgroundColorSpan span = backgroundSpans[i];

            if (span != null) {
                int start = this.getText().getSpanStart(span);
                int end = this.getText().getSpanEnd(span);
                String currentValue = this.getText().toString().substring(start, end + 1 - seperatorLength);
                if(!currentValue.trim().isEmpty()) {
                    valueList.add(currentValue);
                }
            }
        }

        if (considerRemainingTextAsValue) {
            int remainingTextStart = getChipStartIndex();
            if (remainingTextStart <= this.getText().toString().length()) {
                String currentValue = this.getText().toString().substring(remainingTextStart, this.getText().toString().length());
                if(canConsiderRemainingText) {
                    if(currentValue != null && !currentValue.isEmpty()) {
                        valueList.add(currentValue);
                    }
                }
                else if(isValidString(currentValue, valueList)) {
                    valueList.add(currentValue);
                }
            }
        }
        return valueList;
    }

    public void setOnLimitExceedListener(OnLimitExceedListener limitExceedListener) {
        this.limitExceedListener = limitExceedListener;
    }

    public void setMaxCountLimit(int limitValue) {
        setMaxCountLimit(limitValue, null);
    }

    /**
     * When no values are given, the count comes from getValues(true), which includes valid free
     * text. At or above the new limit the terminator is applied, which only succeeds with exactly
     * that many chips. Below it the flag is cleared and the last separator is restored.
     */
    public void setMaxCountLimit(int limitValue, List<String> values) {
        maxCountLimit = limitValue;
        if(values == null) {
            values = getValues(true);
        }
        if(values.size() >= limitValue) {
            updateValueSeperation(true);
        }
        else {
            setMaxCountReached(false);
            updateValueSeperation(false);
        }
    }

    /**
     * Unlike updateValueSeperation, this setter notifies the max-count listener of each change.
     */
    public void setMaxCountReached(boolean maxCountReached) {
        isMaxCountReached = maxCountReached;
        if(maxCountChangeListener != null) {
            maxCountChangeListener.onMaxCountChange(isMaxCountReached);
        }
    }

    public OnLimitExceedListener getLimitExceedListener() {
        return limitExceedListener;
    }

    /**
     * Uses exact, case-sensitive string equality and stops at the first repeat; an empty list has
     * no duplicates.
     */
    private boolean isDuplicateValuesPresent(List<String> valueList) {
        boolean isDuplicateValue = false;
        tempInternalSet.clear();
        for(int index=0; index<valueList.size(); index++) {
            if(tempInternalSet.add(valueList.get(index)) == false) {
                isDuplicateValue = true;
                break;
            }
        }
        return isDuplicateValue;
    }

    public void setIsErrorDisplayed(boolean isErrorDisplayed) {
        this.isErrorDisplayed = isErrorDisplayed;
    }

    public void setOnDonePressedListener(OnDonePressedListener listener) {
        this.donePressedListener = listener;
    }

    public void setOnMaxCountChangeListener(OnMaxCountChangeListener changeListener) {
        maxCountChangeListener = changeListener;
    }

    /**
     * Callbacks of the limit listener: onMaxCountLimitExceed when text is typed past the limit,
     * onValueAlreadyAdded when a value is rejected or repeated, isValidValue to accept a new value
     * against the existing ones, and onUserInteractionStarted on taps, edits after an error and
     * selection moves while at the limit.
     */
    public interface OnLimitExceedListener {
        void onMaxCountLimitExceed(boolean autoCompleteEnabled);
        void onValueAlreadyAdded();
        boolean isValidValue(String value, List<String> valueList);
        void onUserInteractionStarted();
    }

    public interface OnDonePressedListener {
        boolean onDonePressed();
    }

    public interface OnMaxCountChangeListener {
        void onMaxCountChange(boolean isMaxCountReached);
    }

    /**
     * Receives the value of a chip tapped while edit-text behaviour is off.
     */
    public interface OnTextClickListener {
        boolean onTextClick(EditText view, String clickedText);
    }
}
