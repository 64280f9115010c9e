/*
 * Wraps an Android EditText as an engine layer so text can be typed at the layer's position over
 * the scene. Layer state drives the lifecycle. In state 4 it computes a screen frame, attaches the
 * field inside a full-screen RelativeLayout, and shows or hides the soft keyboard. States 1 and 3
 * hide the keyboard and detach the field. Messages 2 and 3 and submitFrame recompute the stored
 * frame, message 4 can close the keyboard, and a Back key press in the field is passed to an
 * optional Delegate.
 */
package com.zalrivio.android.igame.layer;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalrivio.android.igame.types.Font;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.utils.LogUtil;
import com.zalrivio.android.igame.view.IEngine;

public class TextView extends Layer {
    /**
     * Callbacks for the owner of the field; backPressed is called from the key listener when Back
     * goes down in the field.
     */
    public interface Delegate {
        void changed(TextView view);

        void done(TextView view, String text);

        void backPressed(TextView view);

        void keyboardDidShow();

        void keyboardDidHide();
    }

    /**
     * Created once in the constructor and reused across every attach and detach, so text and
     * settings survive a dismiss.
     */
    private EditText component;
    /**
     * Full-screen container, built anew by each addToView and set to null by removeFromView.
     */
    private RelativeLayout helper;
    /**
     * Screen-space frame written by applyFrame; addToView reads it without a null check, so
     * applyFrame must run first, as state 4 does.
     */
    private Rect uiFrame;
    /**
     * True from addToView until removeFromView; lets addToView detach an earlier container so the
     * field never sits in two parents.
     */
    private boolean attached;
    private boolean autoFocus;
    private boolean autoClose;
    private Delegate delegate;

    /**
     * Builds the EditText on IEngine.activity, so the activity and the IEngine screen and
     * projection sizes read by setFontSize must be set before any TextView is constructed.
     */
    public TextView() {
        super();
        component = new EditText(IEngine.activity);
        //Base transparent color.
        component.setBackgroundColor(0x11FFFFFF);
        component.setTextColor(Color.BLACK);
        component.setPadding(0, 0, 0, 0);
        setFontSize(10);
        component.setGravity(Gravity.LEFT | Gravity.TOP);
        // NO_EXTRACT_UI stops the keyboard from swapping the game screen for a full-screen editor
        // in landscape.
        component.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
        component.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        component.setVerticalScrollBarEnabled(true);
        component.setHorizontallyScrolling(false);
        component.setDuplicateParentStateEnabled(true);
        component.setLines(300);
        component.setSingleLine(false);
    }

    public void setDelegate(Delegate d) {
        delegate = d;
    }

    @Override
    public void onStateChanged() {
        // Example: a layer entering state 3 runs dismiss, hiding the keyboard and detaching the
        // field, before the base class handles the state.
        switch (state()) {
            case 1:
                //fall through
            case 3:
                dismiss();
                break;
            // Frame first because addToView sizes the field from uiFrame; focus and keyboard calls
            // come after attaching so the field has a window and window token.
            case 4:
                applyFrame();
                addToView();
                if (autoFocus) {
                    showKeyboard();
                } else {
                    resignFirstResponder();
                }
                break;
            default:
                break;
        }
        super.onStateChanged();
    }

    @Override
    public void onMessage(int messageID, final Object param) {
        switch (messageID) {
            case 2: //fall through
            case 3:
                applyFrame();
                break;
            case 4:
                // Message 4 closes the keyboard only when autoClose was set; otherwise the field
                // keeps focus.
                if (autoClose) {
                    resignFirstResponder();
                }
                break;
            default:
                break;
        }
        super.onMessage(messageID, param);
    }

    @Override
    public void submitFrame(Rect frame) {
        super.submitFrame(frame);
        applyFrame();
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    /**
     * Cancels the SP unit's density scaling so dp counts as projection units. Example: screen
     * 1080x1920, projection 540x960 and scaleDensity 3 give scale min(2,2)/3 ≈ 0.667; 10 × 0.667 ≈
     * 6.67 sp, which Android multiplies by 3 to get 20 px, that is 10 projection units.
     */
    private void setFontSize(float dp) {
        float scaleW = (float) IEngine.screenWidth / IEngine.projectionWidth;
        float scaleH = (float) IEngine.screenHeight / IEngine.projectionHeight;
        float scale = Math.min(scaleW, scaleH);
        scale /= IEngine.scaleDensity;
        component.setTextSize(TypedValue.COMPLEX_UNIT_SP, dp * scale);
    }

    public void setFont(Font font) {
        setFontSize(font.size());
    }

    public void setTextColor(int color) {
        component.setTextColor(color);
    }

    public void setEnabled(boolean b) {
        component.setEnabled(b);
    }

    public boolean enabled() {
        return component.isEnabled();
    }

    public void becomeFirstResponder() {
        component.requestFocus();
    }

    /**
     * Replaces all IME options but keeps NO_EXTRACT_UI, so callers pass only an action such as
     * EditorInfo.IME_ACTION_DONE.
     */
    public void setReturnKeyType(int returnKeyType) {
        component.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | returnKeyType);
    }

    public void setText(String text) {
        component.setText(text);
    }

    public void setPlaceholder(String str) {
        component.setHint(str);
    }

    /**
     * Takes Gravity flags and replaces the LEFT | TOP default set in the constructor.
     */
    public void setTextAlignment(int textAlignment) {
        component.setGravity(textAlignment);
    }

    public void setSecureTextEntry(boolean b) {
        if (b) {
            PasswordTransformationMethod passwdtm = new PasswordTransformationMethod();
            component.setTransformationMethod(passwdtm);
        } else {
            // A null transformation shows characters as typed again.
            component.setTransformationMethod(null);
        }
    }

    /**
     * Replaces every existing input filter with this single length limit.
     */
    public void setMaxCharacters(int max) {
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(max);
        component.setFilters(filterArray);
    }

    public String text() {
        Editable text = component.getText();
        return text.toString();
    }

    /**
     * Converts a new Point into view space, offsets the rectangle from bounds() by it, and maps
     * the result to screen pixels. For bounds (0,0,100,20) with the point converting to (50,30),
     * the offset frame is (50,30,100,20) before mapping.
     */
    private void applyFrame() {
        Rect frame = bounds();
        Point point = new Point();
        convertToViewSpace(point);
        frame.offset(point.x, point.y);
        uiFrame = IEngine.convertToUIFrame(frame);
    }

    /**
     * Any earlier container is removed first, so repeated state-4 changes leave one container on
     * screen.
     */
    private void addToView() {
        if (attached) {
            removeFromView();
        }
        RelativeLayout.LayoutParams cmpParam; // Edit text
        FrameLayout.LayoutParams helperParam; // Container
        component.setVisibility(View.VISIBLE);
        helperParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        helper = new RelativeLayout(IEngine.application);
        helper.setBackgroundColor(0x10101010);

        cmpParam = new RelativeLayout.LayoutParams((int) uiFrame.width, (int) uiFrame.height);
        // Margins place the field inside the full-screen container. Example: screenWidth 1080, x
        // 100 and width 400 give a left margin of 100 and a right margin of 1080 − 400 − 100 =
        // 580.
        cmpParam.setMargins((int) uiFrame.x,
                (int) uiFrame.y,
                (int) (IEngine.screenWidth - uiFrame.width - uiFrame.x),
                (int) (IEngine.screenHeight - uiFrame.height - uiFrame.y));

        // Pins the EditText's own width and height to the frame, as well as setting its layout
        // params.
        component.setWidth((int) uiFrame.width);
        component.setHeight((int) uiFrame.height);
        helper.addView(component, cmpParam);
        LogUtil.common(false, "DEVLOG", "1.uiFrame.x:::::" + uiFrame.x);
        LogUtil.common(false, "DEVLOG", "2.uiFrame.y:::::" + uiFrame.y);
        LogUtil.common(false, "DEVLOG", "3.uiFrame.width:::::" + uiFrame.width);
        LogUtil.common(false, "DEVLOG", "4.uiFrame.height:::::" + uiFrame.height);
        IEngine.addView(helper, helperParam);
        // Listeners are installed only while attached and are cleared in removeFromView.
        component.setOnKeyListener(onInputTextKeyListener);
        component.setOnClickListener(onInputTextClickListener);
        component.setOnFocusChangeListener(onInputTextFocusChangeListener);
        attached = true;
    }

    /**
     * Also runs when nothing is attached: the null check skips removing a container, and attached
     * ends up false.
     */
    private void removeFromView() {
        component.setOnKeyListener(null);
        component.setOnClickListener(null);
        component.setOnFocusChangeListener(null);
        component.setVisibility(View.GONE);
        if (helper != null) {
            IEngine.removeView(helper);
            helper.removeAllViews();
            helper = null;
        }
        attached = false;
    }

    /**
     * Focuses the field and puts the caret after the last character, then asks the input method
     * service three ways with SHOW_FORCED to show the keyboard.
     */
    public void showKeyboard() {
        component.requestFocus();
        Editable text = component.getText();
        component.setSelection(text.length());
        final InputMethodManager mgr = (InputMethodManager) IEngine.application.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.toggleSoftInputFromWindow(component.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        mgr.showSoftInput(component, InputMethodManager.SHOW_FORCED);
        mgr.showSoftInputFromInputMethod(component.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED);
    }

    /**
     * Hides the keyboard through the field's window token, then clears focus.
     */
    public void resignFirstResponder() {
        final InputMethodManager mgr = (InputMethodManager) IEngine.application.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(component.getWindowToken(), 0);
        component.clearFocus();
    }

    /**
     * The keyboard is hidden before removal because after detaching, getWindowToken returns null
     * and the hide request has no window.
     */
    public void dismiss() {
        resignFirstResponder();
        removeFromView();
    }

    private View.OnClickListener onInputTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    private View.OnFocusChangeListener onInputTextFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

        }
    };

    /**
     * Consumes only ACTION_DOWN of Back, even without a delegate, so the activity's own Back
     * handling does not run while the field has focus; other keys return false and reach the
     * EditText as usual.
     */
    private View.OnKeyListener onInputTextKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (delegate != null) {
                            delegate.backPressed(TextView.this);
                        }
                        return true;
                }
            }
            return false;
        }
    };
}
