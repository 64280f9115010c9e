package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.CommandReturn;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Interface.Game.GameLayer;
import com.zalrivio.android.client.Network.Network;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Size;
import com.zalrivio.android.igame.view.EAGLView;

public class Unit extends Substance {
	public int _key, _index;
	public Player _player;
	
	public int _hp, _mp;
	
	public Buff _buffs;
	
	public boolean _cloaking, _changed;
	
	public class CommandExecution {
		public int retry;
		public byte[][] actionTrigger;
		public boolean hostile;
	}
	
	private class FrameTriggerStatus {
		private int ip;
		private Buffer trigger;
		
	}
	
	class CommandTriggerStatus {
		int ip, tab;
		Buffer trigger;
		GameObject target;
		byte[][] commandTrigger;
		CommandReturn rtn;
		
		boolean link;
		
		CommandExecution execution;
	}
	
	public ProduceAttribute _produceAttr;
	public UpgradeAttribute _upgradeAttr;
	public TransportAttribute _transportAttr;
	
	@Override public void drawBody(Graphics graphics) {
		float x = x(), y = y();

        // Cloaked units are drawn at half alpha.
        graphics.setColor(_cloaking ? Color.a(0.5f) : Color.White);
        graphics.drawAnimation(motionFrame(0), GameData.sharedData.objectAnimationImageEntry, GameData.sharedData.objectAnimationFilter, _player, x, y);
        // Layer 1 is drawn after layer 0, so it appears on top.
        graphics.drawAnimation(motionFrame(1), GameData.sharedData.objectAnimationImageEntry, GameData.sharedData.objectAnimationFilter, _player, x, y);
		
		if (_buffs != null) {
			Buff buff = _buffs;
			// Buff overlays are sized for a 32 px sprite and scaled to this one.
			float scale = (float)spriteWidth()/32.0f;
			graphics.setColor(Color.White);
	        graphics.push();
			graphics.translate(x, y);
			graphics.scale(scale, scale);
			for (buff = _buffs; buff != null; buff = buff.next) {
				// Only the odd entries of a buff's animations are drawn here, chosen by step. Step
				// 2 reads entry 5.
				byte[][] animation = GameData.sharedData.buffs[buff.idx].animations[(buff.step << 1) | 1];
				if (animation != null)
					graphics.drawAnimation(animation[buff.frame], GameData.sharedData.objectAnimationImageEntry, GameData.sharedData.objectAnimationFilter, _player, 0.0f, 0.0f);
			}
			graphics.pop();
		}
	}
	
	@Override public void drawTop(Graphics graphics) {
		if (Map._sharedMap._control.isSelected(this)) {
			float x = x(), y = y();

			float w = spriteWidth();
			float h = spriteTop();

            Image gageImg = GameData.sharedData.images[16];
			
			// Gauge cells are 5 px wide, with at least 4 of them. A 32 px sprite gives (32+4)/5 =
			// 7 cells, so w1 = 36; a 10 px sprite still gets 4 cells and w1 = 21.
			int cnt = (int)Math.max((w+4.0f)/5.0f, 4.0f);
			int w1 = cnt*5+1;
			
			int hpMax = ability(2);
			int mpMax = ability(3);
			
			// Units with a zero maximum get no bar, so the ratio never divides by zero.
			if (hpMax != 0) {
                float hpRatio = (float)_hp/hpMax;
                float[][] hpColors = new float[][]{{1.0f,0.0f,0.0f}, {1.0f,0.5f,0.0f}, {1.0f,1.0f,0.0f}, {0.0f,1.0f,0.0f}};
                // The clamp keeps full health at index 3 instead of 4. A ratio of 0.3 gives 1.2,
                // which is index 1 (orange).
                float[] hpColor = hpColors[(int)Math.min(hpRatio * 4.0f, 3.0f)];

                float x1 = x - w1/2.0f;
                for (int i = 0; i < cnt; ++i) {
                    // This is the fill of cell i from 0 to 1. With cnt 4 and ratio 0.6, cell 2
                    // gives (0.6-0.5)*4 = 0.4, so it is drawn 40% bar colour and 60% white.
                    float v = (hpRatio - (float)i/cnt) * cnt;
                    if (v >= 1.0f)
                        graphics.setColor(Color.f(hpColor[0], hpColor[1], hpColor[2], 1.0f));
                    else if (v <= 0.0f)
                        graphics.setColor(Color.White);
                    else
                        graphics.setColor(Color.f(hpColor[0]*v + 1 - v, hpColor[1]*v + 1 - v, hpColor[2]*v + 1 - v, 1.0f));
                    graphics.drawImage(gageImg, x1, y - h - 13.0f);
                    x1 += 5.0f;
                }
            }
            if (mpMax != 0) {
                float mpRatio = (float)_mp/mpMax;
                float x1 = x - w1/2.0f;
                for (int i = 0; i < cnt; ++i) {
                    float v = (mpRatio - (float)i/cnt) * cnt;
                    if (v >= 1.0f)
                        graphics.setColor(Color.f(1.0f, 0.0f, 1.0f, 1.0f));
                    else if (v <= 0.0f)
                        graphics.setColor(Color.White);
                    else
                        graphics.setColor(Color.f(1.0f*v + 1 - v, 0.0f*v + 1 - v, 1.0f*v + 1 - v, 1.0f));
                    graphics.drawImage(gageImg, x1, y - h - 7.0f, 5.0f, 5.0f);
                    x1 += 5.0f;
                }
            }
		}
	}
	
	@Override public void drawTargeting(Graphics graphics, Point linePoint, boolean currentTarget) {
		float x = x(), y = y() + spriteBottom();

        Color color;

        Player player = Map._sharedMap._control.focusPlayer();
        // The current target always gets the enemy colour, whatever the relation.
        if (currentTarget || (player != null && player.isEnemy(this)))
            color = GameData.sharedData.enemyColor;
        else if (player != null && player.isAllience(this))
            color = GameData.sharedData.allienceColor;
        else
            color = GameData.sharedData.neutralColor;

        if (linePoint != null) {
            Point newPoint = Point.make(x, y);
            graphics.setColor(Color.alphaBlend(color, 0.5f));
            graphics.drawLine(linePoint, newPoint);
            // The caller's point is moved to this target so the next target's line starts here,
            // chaining the lines.
            linePoint.x = newPoint.x;
            linePoint.y = newPoint.y;
        }

        if (mark()) {
            byte[][] animation = GameData.sharedData.animations[2];
            // The map frame counter cycles the marker animation.
            byte[] frame = animation[Map._sharedMap._frame % animation.length];

            float scale = (float)spriteWidth()/32.0f;
            graphics.setColor(Color.White);
            graphics.push();
            graphics.setColor(color);
            graphics.translate(x, y);
            // The marker is drawn at half height relative to its width.
            graphics.scale(scale, 0.5f*scale);
            graphics.drawAnimation(frame, GameData.sharedData.images, 0.0f, 0.0f);
            graphics.pop();
        }
	}
	
	@Override public void drawIcon(Graphics graphics, Point point, int count) {
		int iconIdx = GameData.sharedData.units[_index].icon;
		Point point1 = Point.make(point);
		if (count > 1) {
			graphics.setColor(Color.White);
			if (iconIdx >= 0)
				graphics.drawImage(GameData.sharedData.icons[iconIdx], point1, 5);
			// Each extra digit shifts the start 6 px, half the 12 px step, so the number is
			// centred. For 123 the digits land at +12, 0 and -12.
			for (int temp = count/10; temp != 0; temp /= 10)
				point1.x += 6.0f;
			point1.y -= 2.0f;
			// draw the count digit by digit, right to left
			do {
				// Digit images sit at indexes 48 to 57. The do-while still draws a single "0".
				graphics.drawImage(GameData.sharedData.images[count%10 + 48], point1, 1);
				
				point1.x -= 12.0f;
				count /= 10;
			} while (count != 0);
		}
		else {
			// The tint runs from 0.5 (pink-red) at zero health to 1.0 (white) at full health.
			float v = 0.5f + 0.5f*(float)_hp/ability(2);
            graphics.setColor(Color.f(1.0f, v, v, 1.0f));
			if (iconIdx >= 0)
				graphics.drawImage(GameData.sharedData.icons[iconIdx], point1, 5);
			
			int count1 = 0;
			// A production count of zero falls through to the upgrade count.
			if (	_produceAttr != null && _produceAttr.count != 0) count1 = _produceAttr.count;
			else if (_upgradeAttr != null) count1 = _upgradeAttr.count;
			if (count1 != 0) {
				// one small box per queued production or upgrade
				float x = point1.x-20.0f+4.0f; float y = point1.y+18.0f-4.0f-4.0f; 
				for (int i = 0; i < count1; ++i) {
                    graphics.setColor(Color.Black);
                    graphics.drawRect(x, y, 4.0f, 4.0f, true);
                    graphics.setColor(Color.White);
                    graphics.drawRect(x + 1.0f, y + 1.0f, 2.0f, 2.0f, true);
					x += 4.0f;
				}
			}
		}
	}

    private void drawDescriptionValue(Graphics graphics, int value, Color color, Point point) {
        Point currentPoint = Point.make(point.x - 3.0f, point.y + 5.0f);
        int currentValue = value;
        graphics.setColor(color);
        // background behind each digit
        do {
            graphics.drawImage(GameData.sharedData.images[33], currentPoint, 5);
            currentValue /= 10;
            currentPoint.x -= 6.0f;
        } while(currentValue != 0);

        graphics.setColor(Color.White);
        do {
            // Digit images sit at indexes 34 to 43. The caller's point is moved left as digits are
            // drawn.
            graphics.drawImage(GameData.sharedData.images[34+value%10], point, 2);

            point.x -= 6.0f;
            value /= 10;
        } while (value != 0);
    }

    private Layer.OnDrawListener onDrawSelection;

    private class OnTouchesBeganShowDescription implements Layer.OnTouchesListener {
        @Override
        public void onTouches(Layer layer) {
            EAGLView view = layer.view();

            Layer descriptionLayer = new Layer();
            descriptionLayer.setDrawListener(new OnDrawDescription());
            descriptionLayer.setTouchesBeganListener(new OnTouchesHideDescription());
            descriptionLayer.setTouchesCancelledListener(new OnTouchesHideDescription());
            Size size = Graphics.formatStringSize(description(), Graphics.DEFAULT_FONT, 200.0f);
            // The frame grows with the wrapped text height plus room for the name and cost row.
            // Its bottom edge always stays at y = 290.
            descriptionLayer.setFrame(200.0f, 290.0f - size.height - 32.0f - 20.0f, 220.0f, size.height + 32.0f + 20.0f);
            descriptionLayer.setTransitionDuration(0.25f);
            descriptionLayer.setTransition(32);
            view.addLayer(descriptionLayer);
        }
    }

    private class OnTouchesHideDescription implements Layer.OnTouchesListener {
        @Override
        public void onTouches(Layer layer) {
            layer.removeFromParent(true);
        }
    }

    private class OnDrawDescription implements Layer.OnDrawListener {
        @Override
        public void onDraw(Layer layer, Graphics graphics) {
            graphics.setColor(Color.f(0.0f, 0.0f, 0.0f, 0.5f));
            graphics.drawRoundRect(layer.bounds(), 10.0f, true);
            graphics.setColor(Color.White);
            graphics.drawString(name(), 10.0f, 10.0f);
            GameData.UnitData unit = GameData.sharedData.units[_index];
            float x = 10.0f;
            // Only nonzero costs are shown, and x moves 40 px only when one is drawn, so the
            // entries pack to the left.
            if (unit.resources[0] != 0) {
                graphics.drawImage(GameData.sharedData.images[12], x, 26.0f, 12.0f, 12.0f);
                // The point given is the right edge of the number, 32 px past the icon, because
                // digits are drawn right to left.
                drawDescriptionValue(graphics, unit.resources[0], Color.ui(0xa15b00ff), Point.make(x+12+2+18, 28.0f));
                x += 40.0f;
            }
            if (unit.resources[1] != 0) {
                graphics.drawImage(GameData.sharedData.images[13], x, 26.0f, 12.0f, 12.0f);
                drawDescriptionValue(graphics, unit.resources[1], Color.ui(0x457a00ff), Point.make(x + 12 + 2 + 18, 28.0f));
                x += 40.0f;
            }
            if (unit.population != 0) {
                graphics.drawImage(GameData.sharedData.images[14], x, 26.0f, 12.0f, 12.0f);
                drawDescriptionValue(graphics, unit.population, Color.ui(0x005d8dff), Point.make(x + 12 + 2 + 18, 28.0f));
                x += 40.0f;
            }
            graphics.drawFormatString(description(), 10.0f, 42.0f, layer.width()-20.0f, layer.height()-20.0f-16.0f-16.0f);
        }
    }

    @Override
    public void makeSelectionLayer(Layer layer, boolean force) {
        // The layer is rebuilt only after a change or when forced, and _changed is cleared at the
        // end.
        if (_changed || force) {
            layer.clearLayers(false);
            layer.setDrawListener(onDrawSelection);

            Layer descriptionLayer = new Layer();
            descriptionLayer.setFrame(0, 0, 100, layer.height());
            descriptionLayer.setTouchesBeganListener(new Unit.OnTouchesBeganShowDescription());
            layer.addLayer(descriptionLayer);

            if (Map._sharedMap._control.isControllable(this)) {
                float x;
                int i;
                Layer cancelLayer;
                // Only one kind of button row is built. Production wins over upgrade, which wins
                // over transport, the same order drawIcon uses for its boxes. Each tag holds the
                // slot index that the touch handler sends.
                if (_produceAttr != null && _produceAttr.count != 0) {
                    x = 93.0f;
                    for (i = 0; i < _produceAttr.count; ++i) {
                        cancelLayer = new Layer();
                        cancelLayer.setTagAsInt(i);
                        cancelLayer.setFrame(x, 30.0f, 31.0f, 29.0f);
                        cancelLayer.setTouchesBeganListener(new OnTouchesBeganCancelProduce());
                        layer.addLayer(cancelLayer);
                        x += 32.0f;
                    }
                }
                else if (_upgradeAttr != null) {
                    x = 93.0f;
                    for (i = 0; i < _upgradeAttr.count; ++i) {
                        cancelLayer = new Layer();
                        cancelLayer.setTagAsInt(i);
                        cancelLayer.setFrame(x, 30.0f, 31.0f, 29.0f);
                        cancelLayer.setTouchesBeganListener(new OnTouchesBeganCancelUpgrade());
                        layer.addLayer(cancelLayer);
                        x += 32.0f;
                    }
                }
                else if (this._transportAttr != null && _transportAttr.crews.size() != 0) {
                    x = 93.0f;
                    // At most 5 unload buttons are built, however many crews are aboard.
                    int count = Math.min(5, _transportAttr.crews.size());
                    for (i = 0; i < count; ++i) {
                        cancelLayer = new Layer();
                        cancelLayer.setTagAsInt(i);
                        cancelLayer.setFrame(x, 24.0f, 31.0f, 29.0f);
                        cancelLayer.setTouchesBeganListener(new OnTouchesBeganUnload());
                        layer.addLayer(cancelLayer);
                        x += 32.0f;
                    }
                }
            }

            // The unit's sound plays only on a forced rebuild.
            if (force) {
                int soundIdx = GameData.sharedData.units[_index].sound;
                if (soundIdx >= 0)
                    Sound.sharedSound.playEffect(soundIdx, 1.0f);
            }

            _changed = false;
        }
    }

    // command record: player index, command code, unit key, slot index
    private class OnTouchesBeganCancelProduce implements Layer.OnTouchesListener {
        @Override
        public void onTouches(Layer layer) {
            GameLayer gameLayer = (GameLayer)layer.findParent("GameLayer");
            // Touches are ignored while the game is paused.
            if (!gameLayer.paused()) {
                Buffer buffer = gameLayer.localCommandBuffer();
                int idx = layer.tagAsInt();
                buffer.writeByte((byte)((Player)Map._sharedMap._control)._index);
                buffer.writeByte((byte)5);
                buffer.writeInt(_key);
                // The player index and slot are written as single bytes.
                buffer.writeByte((byte)idx);
                // Offline, the command is applied at once. Otherwise it is only queued in the
                // local command buffer.
                if (Network.networkType() == Network.NetworkType.OFFLINE)
                    commandCancelProduce(idx);
            }
        }
    }

    private class OnTouchesBeganUnload implements Layer.OnTouchesListener {
        @Override
        public void onTouches(Layer layer) {
            GameLayer gameLayer = (GameLayer)layer.findParent("GameLayer");
            if (!gameLayer.paused()) {
                Buffer buffer = gameLayer.localCommandBuffer();
                int idx = layer.tagAsInt();
                buffer.writeByte((byte)((Player)Map._sharedMap._control)._index);
                buffer.writeByte((byte)7);
                buffer.writeInt(_key);
                buffer.writeByte((byte)idx);
                if (Network.networkType() == Network.NetworkType.OFFLINE)
                    commandUnload(idx);
            }
        }
    }

    private class OnTouchesBeganCancelUpgrade implements Layer.OnTouchesListener {
        @Override
        public void onTouches(Layer layer) {
            GameLayer gameLayer = (GameLayer)layer.findParent("GameLayer");
            if (!gameLayer.paused()) {
                Buffer buffer = gameLayer.localCommandBuffer();
                int idx = layer.tagAsInt();
                buffer.writeByte((byte)((Player)Map._sharedMap._control)._index);
                buffer.writeByte((byte)6);
                buffer.writeInt(_key);
                buffer.writeByte((byte)idx);
                if (Network.networkType() == Network.NetworkType.OFFLINE)
                    commandCancelUpgrade(idx);
            }
        }
    }
}
