/*
 * Campaign picker. A Flicker holds one card per local campaign, each with a delete button, flanked
 * by two arrow layers, plus an exit button and an ad banner with a close button. Touching a card
 * builds a CampaignState. If no stage is cleared, it clears the view and shows the intermission;
 * otherwise it shows the stage layer. The timer cycles _seq through arrow animation frames.
 * Deleting asks for confirmation on editable content, then removes the file and the card.
 */
package com.zalrivio.android.client.Interface.Campaign;

import com.zalrivio.android.client.Content.CampaignContent;
import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Game.State.CampaignState;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Menu.BackgroundLayer;
import com.zalrivio.android.client.Interface.Menu.MenuLayer;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Advertisement;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Flicker;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.utils.IMath;
import com.zalrivio.android.igame.view.IEngine;

public class CampaignLayer extends Layer {
	Flicker _flicker;
	int _seq;
	int _kindLanguageType;
	
	public CampaignLayer(int contentId) {
		setFrame(0.0f,0.0f,480.0f,320.0f);		
		setTransition(32);
		setTransitionDuration(0.25f);
		setTimeoutDuration(0.1f);
		
		// FLICKER
		
		_flicker = new Flicker();
		_flicker.setFrame(bounds());
		addLayer(_flicker);
		
		// EXIT
		
		Button exit = new Button();
		exit.setFrame(1.0f,1.0f,47.0f,47.0f);
		exit.setDrawListener(onDrawExit);
		exit.setTouchesEndedListener(onTouchesEndedExit);
		addLayer(exit);
		
		// CAMPAIGN

		for (CampaignContent i : Content.localCampaigns()) {
			Layer campaign = new Layer();
			campaign.setTag(i);
			// Centers the card in the 480x320 frame, offset 10 px down: x = (480 - 320) / 2 = 80,
			// y = (320 - 237) / 2 + 10 = 51.5.
			campaign.setFrame((width()-320.0f)/2.0f,(height()-237.0f)/2.0f+10.0f,320.0f,237.0f);
			campaign.setDrawListener(onDrawCampaign);
			campaign.setTouchesEndedListener(onTouchesEndedCampaign);
			// DELETE
			Button delete = new Button();
			delete.setTag(i);
			// 7 px from the left and 6 px above the card's bottom: y = 237 - 6 - 33 = 198.
			delete.setFrame(7.0f,campaign.height()-6.0f-33.0f,33.0f,33.0f);
			delete.setDrawListener(onDrawDelete);
			delete.setTouchesEndedListener(onTouchesEndedDelete);
			campaign.addLayer(delete);			
			_flicker.addItem(campaign);
			// Preselects the card matching contentId. If none matches, setSelectedItem is never
			// called.
			if (i._contentId == contentId) {
				_flicker.setSelectedItem(campaign);
			}
		}
		
		// FLIP
		
		Layer prev = new Layer();
		// Tag 1 selects the previous item and draws animations[1]. Tag 0 selects the next item and
		// draws animations[0].
		prev.setTagAsInt(1);
		prev.setFrame(401.0f,143.0f,38.0f,35.0f);
		prev.setTouchesBeganListener(onTouchesBeganFlipButton);
		prev.setDrawListener(onDrawFlipButton);
		addLayer(prev);
		
		Layer next = new Layer();
		next.setTagAsInt(0);
		next.setFrame(41.0f,143.0f,38.0f,35.0f);
		next.setTouchesBeganListener(onTouchesBeganFlipButton);
		next.setDrawListener(onDrawFlipButton);
		addLayer(next);
		
		_admobLayer=new Advertisement();
		_admobLayer.setFrame(30, 0, IEngine.admobWidth, 24);
		_admobLayer.setTransition(40);
		_admobLayer.setTransitionDuration(0.3f);
		_admobLayer.setTransitionLatency(0.70000005f);
		addLayer(_admobLayer);
		
		admobExitBtn=new Button();
		admobExitBtn.setTagAsInt(0);
		admobExitBtn.setFrame(0,0, 12, 50);
		admobExitBtn.setDrawListener(onDrawAdmobFunc);
		admobExitBtn.setTouchesEndedListener(onTouchesAdmobFunc);
		admobExitBtn.setTransition(40);
		admobExitBtn.setTransitionDuration(0.3f);
		admobExitBtn.setTransitionLatency(0.70000005f);
		addLayer(admobExitBtn);
		
	}
	
	@Override
	public void onDraw(Graphics graphics) {
		graphics.setColor(Color.f(0.0f,0.0f,0.0f,0.75f));
		graphics.drawRect(bounds(),true);		
	}
	
	@Override
	public void onTimeout() {
		super.onTimeout();
		// Wraps to 0 after the last frame of animations[0]. The same _seq also indexes
		// animations[1] in onDrawFlipButton.
		if (_seq < MenuData.sharedData.animations[0].length-1) {
			_seq++;
		} else {
			_seq=0;
		}
		refresh();
	}	
	
	private Layer.OnDrawListener onDrawExit = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer,Graphics graphics) {
			Image image[] = MenuData.sharedData.images;
			int index = 2;
			// Image 2 is drawn normally and image 3 while touched.
			if (layer.touching()) index++;
			graphics.drawImage(image[index],layer.center(),5);
		}
	};
	private Layer.OnTouchesListener onTouchesEndedExit = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2,1.0f);
			CampaignLayer.this.removeFromParent(true);
			// Swaps the background before adding the new MenuLayer on top.
			BackgroundLayer bgLayer = (BackgroundLayer)layer.view().findLayer("BackgroundLayer");
			bgLayer.swap(IMath.randomWithRange(0, 2));
			layer.view().addLayer(new MenuLayer(false));
		}
	};

	private Layer.OnDrawListener onDrawFlipButton = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer,Graphics graphics) {
			if (layer.touching()) {
				graphics.setColor(Color.l(0.5f));
			} else {
				// Fades the arrows out and back during a flip. Progress 0 gives alpha 1, 0.25
				// gives 0.5, 0.5 gives 0, 0.75 gives 0.5, and 1 gives 1.
				float progress = Math.abs(_flicker.progress());
				if (progress <= 0.5f) {
					progress = 1.0f-progress*2.0f;
				} else {
					progress = (progress-0.5f)*2.0f;
				}
				graphics.setColor(Color.a(progress));
			}
			int index = _flicker.selectedIndex();
			// Past halfway the arrows judge from the item being flipped to. For example, with
			// selectedIndex 2 and progress 0.6, index becomes 3.
			if (_flicker.progress() < -0.5f) {
				index-=1;
			} else if (_flicker.progress() > 0.5f) {
				index+=1;
			}
			// An arrow appears only if there is an item in its direction.
			if (layer.tagAsInt() == 0) {
				if (index < _flicker.items().size()-1) {
					graphics.drawAnimation(MenuData.sharedData.animations[0][_seq],MenuData.sharedData.images,layer.center());
				}
			} else {
				if (index > 0) {
					graphics.drawAnimation(MenuData.sharedData.animations[1][_seq],MenuData.sharedData.images,layer.center());
				}
			}
		}
	};
	
	private Layer.OnTouchesListener onTouchesBeganFlipButton = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			// Ignores taps unless the flicker is at rest (progress exactly 0).
			if (_flicker.progress() == 0.0f) {
				if (layer.tagAsInt() == 0) {
					_flicker.selectNext();
				} else {
					_flicker.selectPrev();
				}
			}
		}
	};
	
	private Layer.OnDrawListener onDrawCampaign = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer,Graphics graphics) {
			CampaignContent cc = (CampaignContent)layer.tag();
			CommonInterface.drawOuterBox(graphics,layer.bounds());
			graphics.setColor(Color.White);
			Image screenshot = Content.picture(cc._contentId);
			if (screenshot == null) {
				screenshot = MenuData.sharedData.images[117];				
			}
			// Insets the picture 7 px and leaves a 37 px strip at the bottom for the delete
			// button. The picture height is 237 - 14 - 37 = 186.
			graphics.drawImage(
				screenshot,
				7.0f,7.0f,
				layer.width()-14.0f,layer.height()-14.0f-37.0f);
		}
	};
	private Layer.OnTouchesListener onTouchesEndedCampaign = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2,1.0f);
			int id = ((CampaignContent)layer.tag())._contentId;
			CampaignState state = CampaignState.create(id);
			// If the state cannot be created, nothing changes and the ad stays.
			if (state != null) {
				_admobLayer.removeFromParent(true);
				admobExitBtn.removeFromParent(true);
				// A negative _clearedStage clears every layer and opens the intermission.
				// Otherwise only this picker is removed and the stage layer is added.
				if (state._clearedStage < 0) {
					Sound.sharedSound.playEffect(0,1.0f);
					layer.view().clearLayers(true);
					layer.view().addLayer(new CampaignIntermissionLayer(state));
				} else {
					CampaignLayer.this.removeFromParent(true);
					layer.view().addLayer(new CampaignStageLayer(state));
				}
			}
		}
	};
	private Layer.OnDrawListener onDrawDelete = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer,Graphics graphics) {
			if (layer.touching()) {
				graphics.setColor(Color.l(0.5f));
			}
			Point c = layer.center();
			graphics.drawImage(MenuData.sharedData.images[35],c,5);
		}
	};
	private Layer.OnTouchesListener onTouchesEndedDelete = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2,1.0f);
			CampaignContent cc = (CampaignContent)layer.tag();
			// Editable content gets a two-button confirmation tagged with the content so
			// onSelectDialogDeleteConfirm can find it. Other content gets a one-button message.
			if (cc.editable()) {
				DialogLayer dialog = new DialogLayer(MenuData.sharedData.messages[71],2);
				dialog.setTag(cc);
				dialog.setSelectListener(onSelectDialogDeleteConfirm);				
				layer.view().addLayerAsPopup(dialog);
			} else {
				layer.view().addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[111],1));
			}
		}
	};
	private DialogLayer.OnSelectListener onSelectDialogDeleteConfirm = new DialogLayer.OnSelectListener() {
		@Override
		public void onSelect(DialogLayer dialog) {
			// Selection 0 deletes. Any selection closes the dialog.
			if (dialog.selection() == 0) {
				CampaignContent cc = (CampaignContent)dialog.tag();
				FileSupport.removeFile(cc.path());
				for(Layer layer : _flicker.items()) {
					// Matches by identity against the same CampaignContent instance tagged on the
					// card in the constructor.
					if (layer.tag() == cc) {
						layer.removeFromParent(true);
					}
				}
			}
			dialog.removeFromParent(true);
		}
	};

	/**
	 * Assigned in the constructor. The listeners above read these fields only when they fire.
	 */
	private Advertisement _admobLayer;
	private Button admobExitBtn;
	
	private Layer.OnDrawListener onDrawAdmobFunc = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			Point pt = layer.center();
			graphics.scale(0.8f, 0.8f);
			graphics.drawImage(BaseData.sharedData.images[29], pt, 5);			
		}
	};
	
	private Layer.OnTouchesListener onTouchesAdmobFunc = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			// Removes both the banner and its close button, just as selecting a campaign does.
			_admobLayer.removeFromParent(true);
			admobExitBtn.removeFromParent(true);			
		}
	};
}
