/*
 * Lays an Android EditText over the game surface at the screen rectangle of this layer and relays
 * its editor events to a Delegate. applyFrame converts the layer's bounds to view space and then,
 * through IEngine, to uiFrame. addToView wraps the EditText in a full-screen RelativeLayout placed
 * by margins, adds it with IEngine.addView and registers the listeners, and removeFromView undoes
 * that. onStateChanged runs applyFrame before addToView in state 4, because addToView reads
 * uiFrame, and dismisses in states 1 and 3. The Enter key, the IME Done action and a trailing line
 * break caught by the text watcher all end in delegate.done.
 */
package com.zalrivio.android.igame.layer;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalrivio.android.igame.types.Font;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.view.IEngine;

public class TextField extends Layer {

	public interface Delegate{
		public void done(TextField textField);
		public void changed(TextField textField);
		public void keyboardDidShow();
		public void keyboardDidHide();
		public void backPressed(TextField textField);
	}
	
	/**
	 * Null is allowed; each callback site checks before calling.
	 */
	private Delegate delegate;
	public void setDelegate(Delegate d){
		delegate = d;
	}
	
	/**
	 * autoFocus decides whether attaching shows the keyboard or hides it. autoClose makes message
	 * 4 hide the keyboard.
	 */
	private boolean autoFocus;
	private boolean autoClose;
	
	/**
	 * helper is recreated on every addToView. attached records whether helper and the listeners
	 * are installed.
	 */
	private RelativeLayout helper;
	private Rect uiFrame;
	private boolean attached;
	
	private View.OnFocusChangeListener onInputTextFocusChangeListener = new View.OnFocusChangeListener(){
		public void onFocusChange(View view, boolean hasFocus) {
		}
    };
    
    private View.OnClickListener onInputTextClickListener = new View.OnClickListener(){
    	public void onClick(View view) {
		}
    };
    
    private android.widget.TextView.OnEditorActionListener onInputTextActionListener = new android.widget.TextView.OnEditorActionListener(){	
		@Override
		public boolean onEditorAction(android.widget.TextView view, int actionId, KeyEvent event) {
			// Returns true only for Done, so other actions keep the EditText's default handling.
			if (actionId == EditorInfo.IME_ACTION_DONE)
			{
				if(delegate!=null)
					delegate.done(TextField.this);
			}
			return actionId == EditorInfo.IME_ACTION_DONE;
		}
    };
    
    private TextWatcher onTextChangeLister = new TextWatcher(){

    	@Override
		public void afterTextChanged(Editable editable) {
			String string = text();
			String fix =null;
			// A string can end with only one character, so at most one final newline or carriage
			// return is stripped. For example, "abc\n" becomes "abc".
			if(string.endsWith("\n"))
				fix = string.substring(0,string.length()-1);
			if(string.endsWith("\r"))
				fix = string.substring(0,string.length()-1);
			if(fix!=null){
				// The watcher stays removed after this and is registered again only by the next
				// addToView.
				component.removeTextChangedListener(onTextChangeLister); //remove first to avoid infinite loop
				setText(fix);
				if(delegate!=null)
					delegate.done(TextField.this);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
    };
    private EditText component;
    private View.OnKeyListener onInputTextKeyListener = new View.OnKeyListener(){
    	@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			// Only key-down events are handled. Enter and Back are consumed so the EditText does
			// not act on them.
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				switch (keyCode)
				{
				case KeyEvent.KEYCODE_ENTER:
					if (delegate!= null)
						delegate.done(TextField.this);
					return true;
				case KeyEvent.KEYCODE_BACK:
					if(delegate!=null)
						delegate.backPressed(TextField.this);
					return true;		
				}
			}
			

			return false;
		}
    	
    };
	
	public TextField(){
		
		// IEngine.activity must be set before any TextField is constructed.
		component = new EditText(IEngine.activity);
		
		component.setBackgroundColor(0x11ffffff);
		component.setTextColor(Color.BLACK);
		component.setPadding(0, 0, 0, 0);
		
		
		// Reads IEngine screen, projection and density values, so those must also be set before
		// construction.
		setFontSize(10);

		component.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		// IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to its full-screen editing
		// view.
		component.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
	            | EditorInfo.IME_ACTION_DONE);
		
		component.setMaxLines(1);
		component.setHorizontallyScrolling(true);
	}
	
	@Override
	public void onStateChanged() {
		switch(state())
		{
		case 1:
		case 3:
			dismiss();
			break;
		case 4:
			applyFrame();
			addToView();
			// With autoFocus off, attaching explicitly hides the keyboard and clears focus.
			if(autoFocus) showKeyboard();
			else resignFirstResponder();
			break;
		}
		super.onStateChanged();
	}
	
	@Override
	public void onMessage(int msgType, Object parameter) {
		switch (msgType) {
		case 2:
		case 3:
			// Only recomputes uiFrame. An already attached EditText keeps its old position until
			// addToView runs again.
			applyFrame();
		break;
		case 4:
			if(autoClose) resignFirstResponder();
		break;
		}
		super.onMessage(msgType, parameter);
	}
	
	@Override
	public void submitFrame(Rect frame) {
		super.submitFrame(frame);
		applyFrame();
	}
	
	public void setAutoFocus(boolean focus){
		this.autoFocus=focus;
	}
	
	public void setAutoClose(boolean bAutoClose){
		this.autoClose=bAutoClose;
	}
	
	private void setFontSize(float size)
	{
		//决策条件是以最小的比例缩放 ，否则越界了
		float scale = Math.min((float)IEngine.screenWidth/IEngine.projectionWidth, (float)IEngine.screenHeight/IEngine.projectionHeight)/IEngine.scaleDensity;
		component.setTextSize(TypedValue.COMPLEX_UNIT_SP,size*scale);
	}
	
	
	public void setFont(Font font) {
		setFontSize(font.size());
	}
	
	public void setTextColor(int color) {
		component.setTextColor(color);
	}
	
	public void setEnabled(boolean enable) {
		component.setEnabled(enable);
	}
	
	public boolean enabled() {
		return component.isEnabled();
	}
	
	
	public void becomeFirstResponder(){
		showKeyboard();		
	}
	
	
	public void setReturnKeyType(int keyType){
		
		// Replaces all earlier options, including the initial Done action. onEditorAction reports
		// only Done.
		component.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | keyType);
	}
	
	
	public void setText(String text){
		component.setText(text);
	}
	
	public void setPlaceholder(String str){
		component.setHint(str);
	}
	
	public void setTextAlignment(int align){
		// align supplies the horizontal gravity, and vertical centering is always added.
		component.setGravity(align | Gravity.CENTER_VERTICAL);
	}
	
	public void setSecureTextEntry(boolean isSecureText){
		if (isSecureText)
		{
			 PasswordTransformationMethod passwdtm = new PasswordTransformationMethod();
			 component.setTransformationMethod(passwdtm);
		}
		else
			component.setTransformationMethod(null);
	}	
	
	public void setMaxCharacters(int max)
	{
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(max);
		// Replaces any earlier filters, so only the latest limit applies.
		component.setFilters(filterArray);
	}
	
	
	public String text() {
		Editable text =component.getText();
		return text.toString();
	}
	
	
	private void applyFrame()
	{
		Rect frame = bounds();
		Point point = new Point();
		// Converting the origin to view space yields the layer's top-left corner in view
		// coordinates, which then offsets the local bounds.
		convertToViewSpace(point);
		frame.offset(point.x, point.y);
		uiFrame = IEngine.convertToUIFrame(frame);
	}
	
	private void addToView()
	{
		// Removing first keeps at most one helper container on screen.
		if (attached)		removeFromView();
		component.setVisibility(View.VISIBLE);
		
		FrameLayout.LayoutParams helperParam = new FrameLayout.LayoutParams(
			    LayoutParams.MATCH_PARENT,
			    LayoutParams.MATCH_PARENT);
		helper = new RelativeLayout(IEngine.application);

		helper.setBackgroundColor(0x10101010);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)uiFrame.width, (int)uiFrame.height);
		// The right and bottom margins come from the screen size so the EditText fills exactly
		// uiFrame. With screen width 1080, x 100 and width 400, the right margin is 580.
		params.setMargins((int)(uiFrame.x), (int)(uiFrame.y), (int)(IEngine.screenWidth - uiFrame.width -uiFrame.x),
				(int)(IEngine.screenHeight - uiFrame.height - uiFrame.y));
		component.setWidth((int)uiFrame.width);
		component.setHeight((int)uiFrame.height);
		helper.addView(component, params);	

		IEngine.addView(helper, helperParam);
		component.setOnEditorActionListener(onInputTextActionListener);
		component.setOnKeyListener(onInputTextKeyListener);
	
		component.setOnClickListener(onInputTextClickListener);

		component.setOnFocusChangeListener(onInputTextFocusChangeListener);
		component.addTextChangedListener(onTextChangeLister);
		attached = true;
	}
	
	private void removeFromView()
	{
		component.setOnEditorActionListener(null);
		component.setOnKeyListener(null);
		component.setOnClickListener(null);
		component.setOnFocusChangeListener(null);
		component.removeTextChangedListener(onTextChangeLister);
		
		component.setVisibility(View.GONE);
		if (helper != null)
		{
			IEngine.removeView(helper);
			
			helper.removeAllViews();
			helper = null;
		}
		attached = false;
	}
	
	public void showKeyboard()
	{

		
		// Focus is requested first, then the caret is moved to the end of the current text before
		// the keyboard is requested.
		component.requestFocus();
		Editable editable = component.getText();
		int position = editable.length();
		component.setSelection (position); 
		InputMethodManager mgr = (InputMethodManager) IEngine.application.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.toggleSoftInputFromWindow(component.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		mgr.showSoftInput(component, InputMethodManager.SHOW_FORCED);
		mgr.showSoftInputFromInputMethod(component.getApplicationWindowToken(),
				InputMethodManager.SHOW_FORCED);
	}
	
	public void resignFirstResponder()
	{

		InputMethodManager mgr = (InputMethodManager) IEngine.application.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token is read from the component, so this must run while it is attached,
		// before removeFromView.
		mgr.hideSoftInputFromWindow(component.getWindowToken(), 0);
		component.clearFocus();
	}
	
	
	public void dismiss()
	{
		// The keyboard is hidden while the EditText is still in the window, then the view and its
		// listeners are detached.
		resignFirstResponder();
		removeFromView();
	}
}
