/*
 * Builds a profile page with three parts: a left panel showing one account's picture, achievement
 * points, level and an add-friend button; three tab buttons; and a content area that shows one
 * layer per tab. The constructor registers a network delegate and requests the profile. The
 * Account that comes back is stored as this layer's tag, and every draw and touch listener reads
 * it through tag(), so nothing profile-specific appears until it arrives. Touching the picture on
 * the signed-in user's own page opens picture selection, which requests a picture change. A
 * successful change requests the profile again so the page redraws. The delegate is removed when
 * the layer's state turns to 0.
 */
package com.zalrivio.android.client.Interface.Profile;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Battlenet.TabPageLayer;
import com.zalrivio.android.client.Interface.Board.SelectContentLayer;
import com.zalrivio.android.client.Interface.Board.SelectPictureLayer;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Common.OnlinePictureLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Profile.Achievement;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.client.User.Account;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.view.EAGLView;

import java.util.List;

/**
 * 프로필 페이지의 레이어를 구성하는 클래스.
 */
public class ProfileLayer extends TabPageLayer implements SelectContentLayer.Delegate
{
	/**
	 * Tab indices: each is the tag of its tab button and the slot in _contentLayers, and 26 plus
	 * the index picks the tab label message.
	 */
	public static final int PROFILE_MENU_MY_ACHIEVES = 0;
	public static final int PROFILE_MENU_ACHIEVES = 1;
	public static final int PROFILE_MENU_EMBLEMS = 2;
	public static final int PROFILE_MENU_COUNT = 3;
	/**
	 * Index of the tab currently shown; it starts at 0, the default int, so the first tab is shown
	 * on creation.
	 */
	int _selection;
	int _selectedSlot;
	/**
	 * Content layers cached per tab; each is created the first time its tab is selected and reused
	 * afterwards.
	 */
	Layer[] _contentLayers = new Layer[PROFILE_MENU_COUNT];
    Layer _contentParentLayer;
    public int _accountId;  // 정보 열람시 사용하는 계정 아이디.
	
	/**
	 * [interface delegate] SelectContentLayer.Delegate
	 * - 선택된 콘텐츠로 프로필 사진 변경을 요청한다.
	 */
	public boolean multiSelectable() { return false; }
	
	/**
	 * With exactly one content the picture is changed to that content's id; with zero or several,
	 * 0 is sent instead. The selection layer is removed in either case.
	 */
	public void contentsSelected(SelectContentLayer layer, List<Content> contents)
	{
		if (contents.size() == 1)
			Battlenet.requestChangePicture(contents.get(0)._contentId);
		else
			Battlenet.requestChangePicture(0);
		layer.removeFromParent(true);
	}
	
	public void contentsCancelled(SelectContentLayer layer)
	{
		layer.removeFromParent(true);
	}
	
	public List<Content> selectedContents() { return null; }

	private NetworkDelegate networkDelegate = new NetworkDelegate() {

		@Override
		public void receiveProfile(Account profile)
		{
			// Profile replies for other accounts are ignored; a matching one replaces the tag and
			// refresh() redraws with it.
			if (_accountId == profile._accountId) {
				setTag(profile);
				refresh();
			}
		}

		@Override
		public void receiveChangePicture(boolean success)
		{
			// Only the signed-in user's own page reacts. On success the profile is requested
			// again, so the new picture id arrives through receiveProfile; on failure a dialog
			// pops up.
			if (_accountId == Battlenet.accountId()) {
				if (success)
					Battlenet.requestProfile(_accountId);
				else {
					EAGLView view = view();
					// view() is checked because the layer may not be attached to a view when the
					// reply arrives.
					if (view != null)
						view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[101], 1));
				}
			}
		}

		@Override
		public void receiveObtainAchievements(Achievement[] achievements)
		{
			// The profile is requested again, and that reply is handled by receiveProfile above.
			if (_accountId == Battlenet.accountId())
				Battlenet.requestProfile(_accountId);
		}
	};

    // 유저 정보 출력 리스너.
    private OnDrawListener onDrawDesc = new OnDrawListener() {

	    @Override
	    public void onDraw(Layer layer, Graphics g) {
		    // The box starts 6 px left of the layer and is 6 px wider, so its right edge stays at
		    // the layer's right edge.
		    CommonInterface.drawOuterBox(g, -6, 0, layer.width()+6, layer.height());

		    Account profile = (Account)tag();
		    if (profile != null) {
			    g.setColor(Color.White);
			    g.setFont(BaseData.sharedData.largeFont);
			    // The 120 px name banner is centred, e.g. a 140 px panel gives x = 10, and the
			    // name is cut to the same 120 px width.
			    CommonInterface.drawHorizontalImages(g, BaseData.sharedData.images, 6, (layer.width()-120)/2, 0, 120, 20);
				g.drawTruncateString(profile._name, layer.width()/2, 10, 120, 5);
	        }
	    }
    };

    private OnDrawListener onDrawContentParent = new OnDrawListener() {

	    @Override
	    public void onDraw(Layer layer, Graphics g) {
	        // This box extends 6 px past the layer's right edge.
	        CommonInterface.drawOuterBox(g, 0, 0, layer.width()+6, layer.height());
	    }
    };

    /**
     * 프로필 선택 버튼 드로잉 리스너.
     */
    private OnDrawListener onDrawTab = new OnDrawListener() {

	    @Override
	    public void onDraw(Layer layer, Graphics g) {
	        if (layer.touching()) {
	            g.setColor(Color.l(0.5f));
	        }

		    int idx = layer.tagAsInt();
		    Point point = layer.center();
		    // The selected tab uses image 40 with black text and the others image 43 with light
		    // grey text; for example, tag 2 reads messages[28].
		    if (idx == _selection) {
			    CommonInterface.drawHorizontalImages(g, MenuData.sharedData.images, 40, layer.bounds());
		        g.setColor(Color.Black);
		    } else { 
			    CommonInterface.drawHorizontalImages(g, MenuData.sharedData.images, 43, layer.bounds());
		        g.setColor(Color.LightGrey);
		    }
			g.drawString(MenuData.sharedData.messages[26+layer.tagAsInt()], point, 5);
	    }
    };

    private OnTouchesListener onTouchesEndedTab = new OnTouchesListener() {

	    @Override
	    public void onTouches(Layer layer) {
	        Sound.sharedSound.playEffect(2, 1);
	        // setSelection does nothing when the touched tab is already selected.
	        setSelection(layer.tagAsInt());
	    }
    };

    // 유저 사진 드로잉 리스너
    private OnDrawListener onDrawPicture = new OnDrawListener() {

	    @Override
	    public void onDraw(Layer layer, Graphics g) {
	        Point point = layer.center();
	        CommonInterface.drawInnerBox(g, layer.bounds());
	        g.setColor(Color.White);
	        g.drawImage(MenuData.sharedData.images[58], point.x, point.y-8-3, 5);
		    Account profile = (Account)tag();
		    if (profile != null) {
	
		        // When no thumbnail is returned for the picture id, image 117 is drawn instead.
		        Image thumbnail = Content.thumbnail(profile._pictureId);
		        if (thumbnail == null)
		            thumbnail = MenuData.sharedData.images[117];
		        // The 64 x 64 picture is centred horizontally, e.g. (104 - 64) / 2 = 20 in a 104
		        // px layer.
		        g.drawImage(thumbnail, (layer.width()-64)/2, point.y-8-32, 64, 64);
			    // The win/lose line is shown once there is at least one win or loss.
			    if (profile._win > 0 || profile._lose > 0) {
				    g.drawString(String.format(MenuData.sharedData.messages[5], profile._win, profile._lose), point.x, layer.height()-18, 1);
		        }
	        }
	    }
    };

    private OnTouchesListener onTouchesBeganPicture = new OnTouchesListener() {

	    @Override
	    public void onTouches(Layer layer) {
		    // On the user's own page, the picture picker gets this layer as its delegate, so the
		    // chosen content comes back through contentsSelected.
		    if (_accountId == Battlenet.accountId()) {
			    SelectPictureLayer selectPictureLayer = new SelectPictureLayer(ProfileLayer.this);
		        layer.view().addLayerAsPopup(selectPictureLayer);
		    } else {
			    Account profile = (Account)tag();
			    // Other accounts' pictures open full-frame at 480 x 320, and only when the picture
			    // id is positive.
			    if (profile != null && profile._pictureId > 0) {
				    OnlinePictureLayer pictureLayer = new OnlinePictureLayer(profile._pictureId);
				    pictureLayer.setFrame(0, 0, 480, 320);
			        pictureLayer.setTransition(32);
			        layer.view().addLayer(pictureLayer);
		        }
		    }
	    }
    };

    // 성취도 드로잉 리스너.
    private OnDrawListener onDrawAchievePoint = new OnDrawListener() {

	    @Override
	    public void onDraw(Layer layer, Graphics g) {
			CommonInterface.drawInnerBox(g, layer.bounds());
	        Point point = layer.center();
	        Account profile = (Account)tag();
	        g.setColor(Color.White);
	        g.drawImage(MenuData.sharedData.images[118], 4, point.y, 4);
	        if (profile != null) {
		        // Text starts 20 px in, to the right of the icon drawn at x 4, and keeps a 4 px
		        // right margin.
		        g.drawFormatString(String.format(MenuData.sharedData.messages[7], profile._achievement),
			        20, 0, layer.width()-20-4, layer.height()-22, 6);
	        }
	    }
    };

    // 계급 드로잉 리스너.
    private OnDrawListener onDrawLevel = new OnDrawListener() {

	    @Override
	    public void onDraw(Layer layer, Graphics g) {
	        CommonInterface.drawInnerBox(g, layer.bounds());
	        Point point = layer.center();
	        Account profile = (Account)tag();
	        g.setColor(Color.White);
	        if (profile != null) {
		        // Level n picks image 212 + n - 1 and message 9 + n - 1, so level 1 uses image 212
		        // and message 9. A level of 0 or below draws neither.
		        if (profile._level > 0) {
		            g.drawImage(MenuData.sharedData.images[212+profile._level-1], 4, point.y, 4);
		            g.drawString(MenuData.sharedData.messages[9+profile._level-1], layer.width()-4, 4, 2);
		        }
		        if (profile._rank > 0) {
			        // The rank line appears only for a positive rank.
			        g.drawFormatString(String.format(MenuData.sharedData.messages[8], profile._rank), 20, 20, layer.width()-20-4, layer.height(),
				        2);
		        }
	        }
	    }
    };

    private OnDrawListener onDrawFriendMenu = new OnDrawListener() {

	    @Override
	    public void onDraw(Layer layer, Graphics g) {
		    Account profile = (Account)tag();
		    // The button draws only when _relation is 0. While touched it shows image 19 instead
		    // of 18.
		    if (profile != null && profile._relation == 0) {
		        Point point = layer.center();
		        g.drawImage(BaseData.sharedData.images[18+(layer.touching() ? 1 : 0)], point, 5);
			    g.setColor(Color.Black);
			    g.drawString(MenuData.sharedData.messages[31], point, 5);
		    }
	    }
    };

    private OnTouchesListener onTouchesEndedFriendMenu = new OnTouchesListener() {

	    @Override
	    public void onTouches(Layer layer) {
		    Account profile = (Account)tag();
		    // The same _relation check as the draw listener, so a hidden button sends no request.
		    if (profile != null && profile._relation == 0)
		        Battlenet.requestAddFriend(profile._accountId, profile._name);
	    }
    };
    
    public ProfileLayer()
    {
	    // Without an id, the page shows the signed-in account and so becomes the editable own
	    // page.
	    this(Battlenet.accountId());
    }
    
    public ProfileLayer(int accountId)
    {
	    _accountId = accountId;

	    Layer descLayer = new Layer();
	    // Children of the 140 px panel are 104 px wide, centred at x = 18, and stacked with 4 px
	    // gaps. The picture takes y 26 to 128, achievements start at 132, level at 174, and the 82
	    // px friend button sits at x 29, y 216.
	    descLayer.setFrame(0, 2, 140, height()-4);
	    descLayer.setDrawListener(onDrawDesc);
	    Layer pictureLayer = new Layer();
	    pictureLayer.setFrame((descLayer.width()-104)/2, 26, 104, 102);
	    pictureLayer.setDrawListener(onDrawPicture);
	    pictureLayer.setTouchesBeganListener(onTouchesBeganPicture);
	    descLayer.addLayer(pictureLayer);
	    Layer achievePointLayer = new Layer();
	    achievePointLayer.setFrame((descLayer.width()-104)/2, pictureLayer.y()+pictureLayer.height()+4, 104, 38);
	    achievePointLayer.setDrawListener(onDrawAchievePoint);
	    descLayer.addLayer(achievePointLayer);
	    Layer levelLayer = new Layer();
	    levelLayer.setFrame((descLayer.width()-104)/2, achievePointLayer.y()+achievePointLayer.height()+4, 104, 38);
	    levelLayer.setDrawListener(onDrawLevel);
	    descLayer.addLayer(levelLayer);
	    Button friendMenuButton = new Button();
	    friendMenuButton.setFrame((descLayer.width()-82)/2, levelLayer.y()+levelLayer.height()+4, 82, 18);
	    friendMenuButton.setDrawListener(onDrawFriendMenu);
	    friendMenuButton.setTouchesEndedListener(onTouchesEndedFriendMenu);
	    descLayer.addLayer(friendMenuButton);
	    addLayer(descLayer);

	    for (int i = 0; i < PROFILE_MENU_COUNT; i++) {
		    Button button = new Button();
	        button.setTagAsInt(i);
	        // Tabs sit at x 150, 228 and 306; each is 75 px wide with 3 px gaps.
	        button.setFrame(150+i*78, 2, 75, 24);
	        button.setDrawListener(onDrawTab);
	        button.setTouchesEndedListener(onTouchesEndedTab);
		    addLayer(button);
		}

		_contentParentLayer = new Layer();
        // The content area starts at x 144, just right of the panel, and at y 26, just below the
        // tabs.
        _contentParentLayer.setFrame(144, 26, width()-144, height()-4-24);
		_contentParentLayer.setDrawListener(onDrawContentParent);
		addLayer(_contentParentLayer);

	    // The delegate is registered before the profile request is sent, and stays registered
	    // until onStateChanged removes it.
	    Battlenet.addDelegate(networkDelegate, (short) 801, (short) 802, (short) 806);
	    Battlenet.requestProfile(_accountId);
		// Shows the initial tab, index 0.
		applySelection();
	}

	@Override
	public void onStateChanged()
	{
		super.onStateChanged();
		// A removed page is not shown again, so it stops taking replies.
		if (state() == 0)
			Battlenet.removeDelegate(networkDelegate);
	}

	/**
	 * 선택된 탭의 콘텐츠 레이어를 생성해 붙인다.
	 */
	private void applySelection()
	{
		// A layer is built only once per tab, so returning to a tab reuses its cached layer.
		if (_contentLayers[_selection] == null) {
			switch (_selection) {
				case PROFILE_MENU_MY_ACHIEVES:
					// Both achievement tabs use AchievementsLayer and differ only in the boolean
					// passed.
					_contentLayers[_selection] = new AchievementsLayer(_contentParentLayer.bounds(), _accountId, true);
					break;
				case PROFILE_MENU_ACHIEVES:
					_contentLayers[_selection] = new AchievementsLayer(_contentParentLayer.bounds(), _accountId, false);
					break;
				case PROFILE_MENU_EMBLEMS:
					_contentLayers[_selection] = new EmblemsLayer(_contentParentLayer.bounds(), _accountId);
					break;
			}
		}
		// Attaching here relies on setSelection having removed the previous tab's layer first.
		_contentParentLayer.addLayer(_contentLayers[_selection]);
	}

	/**
	 * 선택된 탭 레이어를 설정한다.
	 */
	private void setSelection(int selection)
	{
		// The old layer is removed from the view but kept in _contentLayers, so switching back to
		// its tab reuses it.
		if (_selection != selection) {
			_contentLayers[_selection].removeFromParent(true);
	        _selection = selection;
		applySelection();
	}
	}
}
