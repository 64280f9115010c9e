/*
 * Builds the 480 by 320 sign-in screen: a scrollable news panel on the left, an email and password
 * form on the right, an exit button and a dismissable advertisement strip. The constructor wires
 * every child layer to the listener fields below, registers the network delegate, fills the form
 * from the stored license and asks for news. Login goes out through Battlenet; the reply arrives
 * in the network delegate, which either shows a DownloadsLayer for missing remote content or moves
 * straight to AccountsLayer. DownloadsLayer reports back through the delegate methods, which also
 * lead to AccountsLayer.
 */
package com.zalrivio.android.client.Interface.Connect;

import android.content.Intent;
import android.net.Uri;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Menu.BackgroundLayer;
import com.zalrivio.android.client.Interface.Menu.MenuLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.License;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.RTS.Utilities;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Advertisement;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.TextBox;
import com.zalrivio.android.igame.layer.TextField;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.utils.IMath;
import com.zalrivio.android.igame.utils.LogUtil;
import com.zalrivio.android.igame.view.EAGLView;
import com.zalrivio.android.igame.view.IEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Acts as the delegate of both its text fields and of the DownloadsLayer it may open after login.
 */
public class LoginLayer extends Layer implements DownloadsLayer.Delegate , TextField.Delegate
{
	Layer _newsLayer;
	TextBox _newsBox;
	Layer _loginLayer;
	TextField _emailTextField;
	TextField _passwordTextField;
	/**
	 * Shared license object that supplies the saved credentials and the auto-login flag read by
	 * the draw and touch listeners.
	 */
	License _license;
	
	public LoginLayer()
	{
		Button button;
		Layer layer;
		
		// Each child frame below is relative to its parent; the two 237 by 260 panels sit side by
		// side with a 6 pixel gap (0 to 237 and 243 to 480).
		setFrame(0f, 0f, 480f, 320f);
		setTransition(800);
		setTransitionDuration(.25f);
		
		// exit
		button = new Button();
		button.setFrame(1f, 1f, 47f, 47f);
		button.setDrawListener(onDrawExit);
		button.setTouchesEndedListener(onTouchesEndedExit);
		addLayer(button);

		
		_newsLayer = new Layer();
		_newsLayer.setFrame(0f, 50f, 237f, 260f);
		_newsLayer.setDrawListener(onDrawNewsLayer);
		_newsBox = new TextBox();
		// With a 237 by 260 panel this gives a 217 by 206 text box at (10, 36), inside the inner
		// frame drawn around it by onDrawNewsLayer.
		_newsBox.setFrame(10f, 36f, _newsLayer.width()-10f-10f, _newsLayer.height() - 54f);
		_newsBox.setScrollColor(Color.a(.5f));
		_newsLayer.addLayer(_newsBox);
		addLayer(_newsLayer);

		_loginLayer = new Layer();
		_loginLayer.setFrame(243f, 50f, 237f, 260f);
		_loginLayer.setDrawListener(onDrawLoginLayer);
	
		_emailTextField = new TextField();
		// Field width is 237 - 80 = 157; the password field below uses the same width 39 pixels
		// lower.
		_emailTextField.setFrame(40f, 60f, _loginLayer.width()-60f-20f, 20f);
		_emailTextField.setDelegate(this);
		_emailTextField.setReturnKeyType(5);
		_emailTextField.setPlaceholder(MenuData.sharedData.messages[168]);
		_emailTextField.setDrawListener(onDrawTextField);
		_emailTextField.setAutoClose(true);
		_emailTextField.setMaxCharacters(32);
		_loginLayer.addLayer(_emailTextField);
		
		_passwordTextField = new TextField();
		_passwordTextField.setFrame(40f, 99f, _loginLayer.width()-60f-20f, 20f);
		_passwordTextField.setDelegate(this);
		_passwordTextField.setReturnKeyType(6);
		_passwordTextField.setPlaceholder(MenuData.sharedData.messages[170]);
		_passwordTextField.setSecureTextEntry(true);
		_passwordTextField.setDrawListener(onDrawTextField);
		_passwordTextField.setAutoClose(true);
		_passwordTextField.setMaxCharacters(16);
		_loginLayer.addLayer(_passwordTextField);

		layer = new Layer();
		layer.setFrame(40f, 135f, _loginLayer.width()-60f-20f, 20f);
		layer.setDrawListener(onDrawAutoLogin);
		layer.setTouchesEndedListener(onTouchesEndedAutoLogin);
		_loginLayer.addLayer(layer);
		
		button = new Button();
		// Centred horizontally: 118.5 - 46 = 72.5, and y = 260 - 97 = 163, which leaves room for
		// the 35 pixel row of buttons beneath it.
		button.setFrame(_loginLayer.width()/2f-46f, _loginLayer.height()-45f-5f-47f, 92f, 47f);
		button.setDrawListener(onDrawLogin);
		button.setTouchesEndedListener(onTouchesEndedLogin);
		_loginLayer.addLayer(button);
		
		button = new Button();
		// The sign-up and forgot-password buttons share a row at y = 220, placed 5 pixels either
		// side of the centre line (x = 27.5 and x = 123.5).
		button.setFrame(_loginLayer.width()/2f-5f-86f, _loginLayer.height()-35f-5f, 86f, 35f);
		button.setDrawListener(onDrawSignUp);
		button.setTouchesEndedListener(onTouchesEndedSignUp);
		_loginLayer.addLayer(button);
		
		button = new Button();
		button.setFrame(_loginLayer.width()/2f+5f, _loginLayer.height()-35f-5f, 86f, 35f);
		button.setDrawListener(onDrawForgotPassword);
		button.setTouchesEndedListener(onTouchesEndedForgotPassword);
		_loginLayer.addLayer(button);
		
		addLayer(_loginLayer);
		
		// The listener field passed here is already assigned, because instance field initializers
		// run before the constructor body.
		Battlenet.addDelegate(networkDelegate, (short)202, (short)204);
		
		_license = License.sharedLicense();
		// The tag keeps the text as loaded so login() can tell whether the user edited either
		// field.
		if (_license.available())
		{
			_emailTextField.setText(_license.email);
			_emailTextField.setTag(_emailTextField.text());
			_passwordTextField.setText(_license.password);
			_passwordTextField.setTag(_passwordTextField.text());
		}
		
		// The reply arrives in networkDelegate.receiveNews, which fills _newsBox.
		Battlenet.requestNews();
		
		// Admob
		_admobLayer = new Advertisement();
		_admobLayer.setFrame(30, 0, IEngine.admobWidth, IEngine.admobHeight);
		_admobLayer.setTransition(40);
		_admobLayer.setTransitionDuration(.3f);
		_admobLayer.setTransitionLatency(.70000005f);
		addLayer(_admobLayer);

		admobExitBtn = new Button();
		// The tag is set to 0 here and not read by any code in this class.
		admobExitBtn.setTagAsInt(0);
		admobExitBtn.setFrame(0, 0, 12, 50);
		admobExitBtn.setDrawListener(onDrawAdmobFunc);
		admobExitBtn.setTouchesEndedListener(onTouchesAdmobFunc);
		admobExitBtn.setTransition(40);
		admobExitBtn.setTransitionDuration(0.3f);
		admobExitBtn.setTransitionLatency(.70000005f);
		addLayer(admobExitBtn);
	}
	
	/**
	 * Reads both fields, trims them, writes the trimmed text back so the user sees what will be
	 * sent, and refuses to send when either is empty.
	 */
	private void login()
	{
		String email = _emailTextField.text().trim();
		String password = _passwordTextField.text().trim();
		
		_emailTextField.setText(email);
		_passwordTextField.setText(password);
		
		if (email.length() == 0 || password.length() == 0)
		{
            // Shows a one-button popup and sends no request, so a blank field never reaches the
            // network.
            final DialogLayer 	dialog = new DialogLayer(MenuData.sharedData.messages[164], 1);
            view().addLayerAsPopup(dialog);
			return;
		}
	
		// unchanged stored credentials are sent with the stored hash
		if (email.equals(_emailTextField.tag()) && password.equals(_passwordTextField.tag()))
		{
			Battlenet.requestUserLogin(_license.email, _license.password, password, Utilities.getEncryptedMDN());
		}
		else
		{
			// Edited credentials are sent with the value License.generateMd5 returns for the typed
			// password, plus the plain password and the encrypted MDN.
			Battlenet.requestUserLogin(email, License.generateMd5(password), password, Utilities.getEncryptedMDN());
		}
	}
	
	/**
	 * Receives the login and news replies that the constructor registered with Battlenet.
	 */
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		
			public void receiveUserLogin(Content[] maps, Content[] campaigns)
			{	
				EAGLView 			view;

				// The reply can arrive after this layer has left the view; with no view there is
				// nowhere to add the next screen, so it is ignored.
				view = view();
				if (view == null)
				{
					return;
				}

				// Merges the remote contents of maps and campaigns into one list, keeping
				// first-seen order and skipping any entry contains() already finds, so an item
				// listed in both arrays is downloaded once.
				List<Content> remotes = new ArrayList<Content>(20);
				if (maps != null)
				{
					List<Content> contents = Content.remoteContents(Arrays.asList(maps));
					
					for (Content content : contents)
					{
						if (!remotes.contains(content))
						{
							remotes.add(content);
						}
					}
				}

				if (campaigns != null)
				{
					List<Content> contents = Content.remoteContents(Arrays.asList(campaigns));
					
					for (Content content : contents)
					{
						if (!remotes.contains(content))
						{
							remotes.add(content);
						}
					}
				}				
				
				// Any missing content leaves this layer in place under the download popup;
				// downloadsCompleted or downloadsCancelled then swaps to AccountsLayer.
				if (remotes.size() > 0)
				{
					view.addLayerAsPopup(new DownloadsLayer(remotes, LoginLayer.this));
				}
				else
				{
					LoginLayer.this.removeFromParent(true);
					view.addLayer(new AccountsLayer());
				}
			}
			
			public void receiveNews(String message){
				
				_newsBox.clearText();
				LogUtil.common(false,"DEVLOG","11111111111111111111111111111111111111111111111111111:"+message);
				
				if (message != null)
				{
					// Each '|' separated part becomes its own line; StringTokenizer skips empty
					// parts, so "a||b" yields two lines, not three.
					StringTokenizer st = new StringTokenizer(message, "|");
					while (st.hasMoreTokens())
					{
						_newsBox.appendText( st.nextToken() + '\n');	
					}
					LogUtil.common(false,"DEVLOG","msg2::::::::::::::::::::::::::::::"+message);
				}
				else
				{
					_newsBox.appendText(MenuData.sharedData.messages[179]);
					LogUtil.common(false,"DEVLOG","msg1::::::::::::::::::::::::::::::"+message);
				}
				// Resets the scroll to the top so new news is read from its first line.
				_newsBox.setScrollY(0f);
			}
	};
	
	public void downloadsCompleted(DownloadsLayer layer, List<Content> contents)
	{
		// Takes the view from the DownloadsLayer because this layer is no longer attached after
		// removeFromParent.
		this.removeFromParent(true);
		layer.view().addLayer(new AccountsLayer());
	}
	
	/**
	 * Cancelling still continues to AccountsLayer, the same path as completion.
	 */
	public void downloadsCancelled(DownloadsLayer layer, List<Content> contents)
	{
		this.removeFromParent(true);
		layer.view().addLayer(new AccountsLayer());
	}
	
	
	// TextField
	public void changed(TextField textField)
	{
		
	}
	
	/**
	 * The email field's return key moves focus to the password field; the password field's return
	 * key submits, so a user can log in from the keyboard alone.
	 */
	public void done(TextField textField)
	{
		textField.resignFirstResponder();
		if (_emailTextField == textField)
		{
			_passwordTextField.becomeFirstResponder();
		}
		else if (_passwordTextField == textField)
		{
			login();
		}
	}
	
	public void keyboardDidShow()
	{
	}
	
	public void keyboardDidHide()
	{
	}
	
	public void backPressed(TextField textField)
	{
        // Hands the back key to the engine's global handler instead of just closing the keyboard.
        IEngine.backPressed();
	}
	
	private Layer.OnDrawListener onDrawNewsLayer = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{				
			CommonInterface.drawOuterBox(graphics, layer.bounds());
			graphics.setColor(Color.White);
			graphics.drawImage(BaseData.sharedData.images[9], (float)layer.width()/2f, 11f, 5);
			graphics.setColor(Color.Black);
			graphics.drawString(MenuData.sharedData.messages[178], (float)layer.width()/2f, 11f, 5);
			// scroll
			Rect rect = _newsBox.frame();
			rect.x -= 5f;
			rect.y -= 5f;
			rect.width += 10f;
			rect.height += 10f;
			CommonInterface.drawScrollBoxV(graphics, rect, _newsBox.scrollDirection());

		}
	};
	
	private Layer.OnDrawListener onDrawLoginLayer = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{				
			CommonInterface.drawOuterBox(graphics, layer.bounds());
			graphics.setColor(Color.White);
			graphics.drawImage(BaseData.sharedData.images[9], (float)layer.width()/2f, 11f, 5);
			graphics.setColor(Color.Black);
			graphics.drawString(MenuData.sharedData.messages[169], (float)layer.width()/2f, 11f, 5);
			
			graphics.setColor(Color.White);
			// With the 237 by 260 panel this draws a 217 by 185 box from y = 30, stopping 45
			// pixels above the bottom where the buttons sit.
			CommonInterface.drawInnerBox(graphics, 10f, 30f, layer.width()-20f, layer.height()-30f -45f);
		}
	};
	
	private Layer.OnDrawListener onDrawExit = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{
			Image[]		images;
			
			images = MenuData.sharedData.images;
			// The image index is offset by one while the button is pressed; the other buttons use
			// the same pressed-state offset.
			graphics.drawImage(images[2 + (layer.touching() ? 1 : 0)], layer.center(), 5);
		}
	};
	
	private OnDrawListener onDrawTextField = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{
			CommonInterface.drawTextField(graphics, layer.bounds());
		}
	};
	
	private Layer.OnDrawListener onDrawAutoLogin = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{
			String text = MenuData.sharedData.messages[90];
			
			// With a 157 pixel row the label is drawn ending at x = 134 and the checkbox is
			// centred at x = 147, 13 pixels to its right.
			graphics.drawString(text, layer.width()-20f+10f-10-3f, layer.height()/2f, 6);
			graphics.drawImage(MenuData.sharedData.images[36], layer.width()-20f+10f, layer.height()/2f, 5);
			// The check mark is drawn over the empty box only while auto-login is on.
			if (_license.isAutoLogin())
			{
				graphics.drawImage(MenuData.sharedData.images[37], layer.width()-20f+10f, layer.height()/2f, 5);
			}
		}
	};
	
	private Layer.OnDrawListener onDrawLogin = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{
			Point 		center;
			
			center = layer.center();
			graphics.drawImage(MenuData.sharedData.images[24 + (layer.touching() ? 1 : 0)], center, 5);
			graphics.setColor(Color.Black);
			graphics.drawString(MenuData.sharedData.messages[169], center, 5);
		}
	};
	
	private Layer.OnDrawListener onDrawSignUp = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{
			Point 		center;
			
			center = layer.center();
			graphics.drawImage(MenuData.sharedData.images[26 + (layer.touching() ? 1 : 0)], center, 5);
			graphics.setColor(Color.Black);
			// The label is shifted 5 pixels right of the button centre.
			graphics.drawString(MenuData.sharedData.messages[171], center.x+5f, center.y, 5);
		}
	};
	
	private Layer.OnDrawListener onDrawForgotPassword = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{
			Point 		center;
			
			center = layer.center();
			graphics.drawImage(MenuData.sharedData.images[26 + (layer.touching() ? 1 : 0)], center, 5);
			graphics.setColor(Color.Black);
			graphics.drawString(MenuData.sharedData.messages[167], center.x+5f, center.y, 5);
		}
	};
	
	
	private Layer.OnTouchesListener onTouchesEndedAutoLogin = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			// Flips the auto-login flag in the license, then refresh() redraws so onDrawAutoLogin
			// shows the new state.
			Sound.sharedSound.playEffect(2, 1.f);
			if (_license.isAutoLogin())
			{
				_license.setAutoLogin(false);
			}
			else
			{
				_license.setAutoLogin(true);
			}
			LoginLayer.this.refresh();			
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedLogin = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			Sound.sharedSound.playEffect(2, 1.f);
			login();
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedSignUp = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			Sound.sharedSound.playEffect(2, 1.f);
			// The new layer is added through the view while this layer is still attached, then
			// this layer removes itself.
			layer.view().addLayer(new SignUpLayer(0));
			LoginLayer.this.removeFromParent(true);
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedForgotPassword = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			Sound.sharedSound.playEffect(2, 1.f);
			// Opens the configured URL outside the game; FLAG_ACTIVITY_NEW_TASK lets startActivity
			// be called from a context that is not an Activity.
			Intent browseIntent = new Intent(Intent.ACTION_VIEW);
			browseIntent.setData(Uri.parse(BaseData.sharedData.urls[2]));
			browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			IEngine.application.startActivity(browseIntent);
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedExit = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			Sound.sharedSound.playEffect(2, 1.f);
			// Closes the connection, strips every layer except BackgroundLayer, gives the
			// background a random image in the 0 to 2 range and returns to the main menu.
			Battlenet.close();
			layer.view().remainLayers("BackgroundLayer", true);
			// The cast expects remainLayers to have kept a layer named BackgroundLayer.
			BackgroundLayer backgroundLayer = (BackgroundLayer)layer.view().findLayer("BackgroundLayer");
			backgroundLayer.swap(IMath.randomWithRange(0, 2));
			layer.view().addLayer(new MenuLayer(false));
		}
	};
	
	/**
	 * Although declared after the constructor in the text, these fields and the listener fields
	 * that follow are initialized before the constructor body runs, so the constructor can use
	 * them.
	 */
	private Advertisement _admobLayer;
	private Button admobExitBtn;
	
	
	private Layer.OnDrawListener onDrawAdmobFunc = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{	
			Point center = layer.center();
			// Draws the close image at 0.8 scale over the thin 12 by 50 button.
			graphics.scale(0.8f, 0.8f);
			
			graphics.drawImage(BaseData.sharedData.images[29], center, 5);
		}
	};
	
	private Layer.OnTouchesListener onTouchesAdmobFunc = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			// Removes the ad and its close button together, so the button never stays on screen
			// without the ad.
			_admobLayer.removeFromParent(true);
			admobExitBtn.removeFromParent(true);
		}
	};
}
