package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Data.TerrainData;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.Terrain;
import com.zalrivio.android.client.Game.Object.GameObject;
import com.zalrivio.android.client.Game.Object.Unit;
import com.zalrivio.android.client.Game.Object.UnitLocation;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.graphics.GraphicsQueue;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.image.RootImage;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.ColorPoint;
import com.zalrivio.android.igame.types.ImagePoint;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.types.Size;
import com.zalrivio.android.igame.types.Touch;
import java.util.ArrayList;
import java.util.List;

/**
 * The in-game layer. It renders the map, objects, vision shading and overlays, or a progress
 * spinner while _seekFrame is nonzero.
 */
public class GameLayer extends Layer
{
    ScreenColor _screenColor;
    int _seekFrame;
    float _zoom;
    Graphics _screenGraphics;
    RootImage _screenImage;

    @Override
    public void onDraw(Graphics g)
    {
        // A nonzero _seekFrame replaces the whole scene with a spinner and a progress percentage.
        if(_seekFrame == 0)
        {
            // Set Up to Render Map.
            _screenGraphics.reset();
            // The map is drawn into _screenImage first, then composited onto g with the screen
            // colour tint.
            _screenGraphics.clear(Color.Black);
            _screenGraphics.scale(_zoom, _zoom);
            Rect screen = screen();
            _screenGraphics.translate(-screen.x, -screen.y);

            // Render Background Image.
            Image image = Map._sharedMap._image;
            if(image != null)
            {
                _screenGraphics.setBlendMode(5);
                // The background extends half of the 480 by 320 screen, in map units, beyond each
                // map edge. At zoom 2 on a 10-cell-wide map, x is -120 and width is 320 + 240 =
                // 560, covering -120 to 440.
                float x = -240.0f/_zoom;
                float y = -160.0f/_zoom;
                float width = Map._sharedMap._width * 32 + 480.0f/_zoom;
                float height = Map._sharedMap._height * 32 + 320.0f/_zoom;
                float iw = image.width();
                float ih = image.height();

                // Horizontal and vertical align each select a layout. 0 draws a single copy placed
                // at the middle of the area, 1 repeats the image every iw or ih, and 2 stretches
                // it to the full width or height.
                switch(Map._sharedMap._imageHorizontalAlign)
                {
                case 0:
                    switch(Map._sharedMap._imageVerticalAlign)
                    {
                    case 0:
                        _screenGraphics.drawImage(image, width/2 + x, height/2 + y, 5);
                        break;
                    case 1:
                        for(float j = 0; j < height; j+= ih)
                            _screenGraphics.drawImage(image, width/2 + x, y + j, 1);
                        break;
                    case 2:
                        _screenGraphics.drawImage(image, (width - iw)/2 + x, y, iw, height);
                        break;
                    }
                    break;
                case 1:
                    switch(Map._sharedMap._imageVerticalAlign)
                    {
                    case 0:
                        for(float i = 0; i < width; i+= iw)
                            _screenGraphics.drawImage(image, x + i, height/2 + y, 4);
                        break;
                    case 1:
                        for(float j = 0; j < height; j+= ih)
                            for(float i = 0; i < width; i+= iw)
                                _screenGraphics.drawImage(image, x + i, y + j);
                        break;
                    case 2:
                        for(float i = 0; i < width; i+= iw)
                            _screenGraphics.drawImage(image, x + i, y, iw, height);
                        break;
                    }
                    break;
                case 2:
                    switch(Map._sharedMap._imageVerticalAlign)
                    {
                    case 0:
                        _screenGraphics.drawImage(image, x, y + (height - ih)/2, width, ih);
                        break;
                    case 1:
                        for(float j = 0; j < height; j+= ih)
                            _screenGraphics.drawImage(image, x, y + j, width, ih);
                        break;
                    case 2:
                        _screenGraphics.drawImage(image, x, y, width, height);
                        break;
                    }
                    break;
                }
                _screenGraphics.setBlendMode(0);
            }

            // Get Draw Candidates.
            int minX = Math.max(Map.isoX((int)screen.x) - 1, 0);
            int minY = Math.max(Map.isoY((int)screen.y) - 1, 0);
            int maxX = Math.min(Map.isoX((int)(screen.x+screen.width)) + 1, Map._sharedMap._width - 1);
            int maxY = Math.min(Map.isoY((int)(screen.y+screen.height)) + 1, Map._sharedMap._height - 1);
            List<GameObject> drawObjects = new ArrayList<GameObject>();
            List<GameObject> distortionObjects = new ArrayList<GameObject>();
            // Clears marks left from earlier gathering so mark() below starts from the same state
            // each frame.
            Map._sharedMap.unmarkObjects();

            GraphicsQueue queue = _screenGraphics.queue();
            int baseX, baseY, scrX, scrY;

            // Render Map Pattern.
            baseX = minX * 32;
            baseY = minY * 32;
            int verticeCount = (maxX - minX) * (maxY - minY) * 5 * TerrainData.sharedData.patternImageFrames.length;
            int indexCount = (verticeCount - 1) * 3;
            queue.begin(TerrainData.sharedData.patternImage, _screenGraphics.transform(),
                        0, 4, 1.0f, true,
                        verticeCount, indexCount);
            float textureWidth = TerrainData.sharedData.patternImage.textureWidth();
            float textureHeight = TerrainData.sharedData.patternImage.textureHeight();

            // vtxIndex is declared once for the whole pass, so vertex numbering keeps counting
            // across rows and matches the order of the addUnit calls.
            for(int mapY = minY, vtxIndex = 0; mapY <= maxY; ++mapY)
            {
                for(int mapX = minX; mapX <= maxX; ++mapX)
                {
                    Terrain terrain = Map._sharedMap.terrain(mapX, mapY);
                    if(terrain._patterns != null)
                    {
                        for(int i = 0; i < terrain._patterns.length;)
                        {
                            // Each pattern entry is five bytes: a frame index read unsigned, then
                            // four corner values for top-left, top-right, bottom-right and
                            // bottom-left. The loop steps through the array five bytes at a time.
                            int patternIndex = terrain._patterns[i++] & 0xff;

                            byte p1 = terrain._patterns[i++];
                            byte p2 = terrain._patterns[i++];
                            byte p3 = terrain._patterns[i++];
                            byte p4 = terrain._patterns[i++];
                            // The centre vertex takes the rounded-down unsigned mean of the
                            // corners. For example, corners 255, 255, 0 and 0 give 127.
                            byte pc = (byte)(((p1&0xff)+(p2&0xff)+(p3&0xff)+(p4&0xff))/4);

                            // Four triangles fan out from the centre vertex (vtxIndex + 0) to each
                            // edge of the cell, so corner values blend towards the middle instead
                            // of along one diagonal.
                            queue.addIndex(vtxIndex + 0);
                            queue.addIndex(vtxIndex + 1);
                            queue.addIndex(vtxIndex + 2);
                            queue.addIndex(vtxIndex + 0);
                            queue.addIndex(vtxIndex + 2);
                            queue.addIndex(vtxIndex + 3);

                            queue.addIndex(vtxIndex + 0);
                            queue.addIndex(vtxIndex + 3);
                            queue.addIndex(vtxIndex + 4);
                            queue.addIndex(vtxIndex + 0);
                            queue.addIndex(vtxIndex + 1);
                            queue.addIndex(vtxIndex + 4);
                            vtxIndex += 5;

                            TerrainData.PatternFrame frame = TerrainData.sharedData.patternImageFrames[patternIndex];
                            // The texture offset wraps by the frame size, so a frame larger than a
                            // cell continues seamlessly across neighbouring cells. For example,
                            // with frame.width 128 and baseX 160, sampling starts 32 pixels into
                            // the frame.
                            scrX = frame.x + (baseX % frame.width);
                            scrY = frame.y + (baseY % frame.height);
                            queue.addUnit(baseX + 16,
                                          baseY + 16,
                                          (scrX + 16)/textureWidth,
                                          (scrY + 16)/textureHeight,
                                          pc, pc, pc, pc);
                            // Corner UVs are inset by half a texel so sampling stays inside this
                            // frame and does not pick up neighbouring atlas pixels.
                            queue.addUnit(baseX,
                                          baseY,
                                          (scrX + 0.5f)/textureWidth,
                                          (scrY + 0.5f)/textureHeight,
                                          p1, p1, p1, p1);
                            queue.addUnit(baseX + 32,
                                          baseY,
                                          (scrX + 32 - 0.5f)/textureWidth,
                                          (scrY + 0.5f)/textureHeight,
                                          p2, p2, p2, p2);
                            queue.addUnit(baseX + 32,
                                          baseY + 32,
                                          (scrX + 32 - 0.5f)/textureWidth,
                                          (scrY + 32 - 0.5f)/textureHeight,
                                          p3, p3, p3, p3);
                            queue.addUnit(baseX,
                                          baseY + 32,
                                          (scrX + 0.5f)/textureWidth,
                                          (scrY + 32 - 0.5f)/textureHeight,
                                          p4, p4, p4, p4);
                        }
                    }
                    baseX += 32;
                }
                baseX = minX * 32;
                baseY += 32;
            } /* end of FOR */

            // Render Terrain Tiles.
            baseX = minX * 32;
            baseY = minY * 32;
            verticeCount = (maxX - minX) * (maxY - minY) * 4;
            indexCount = (verticeCount - 2) * 3;
            queue.begin(TerrainData.sharedData.tileImage, _screenGraphics.transform(),
                        0, 4, 1.0f, true,
                        verticeCount, indexCount);
            textureWidth = TerrainData.sharedData.tileImage.textureWidth();
            textureHeight = TerrainData.sharedData.tileImage.textureHeight();

            for(int mapY = minY, vtxIndex = 0; mapY <= maxY; ++mapY)
            {
                for(int mapX = minX; mapX <= maxX; ++mapX)
                {
                    Terrain terrain = Map._sharedMap.terrain(mapX, mapY);
                    if(terrain._tile >= 0)
                    {
                        // Vertices are added as top-left, top-right, bottom-left, bottom-right, so
                        // triangles (0,1,2) and (3,2,1) cover the quad.
                        queue.addIndex(vtxIndex + 0);
                        queue.addIndex(vtxIndex + 1);
                        queue.addIndex(vtxIndex + 2);
                        queue.addIndex(vtxIndex + 3);
                        queue.addIndex(vtxIndex + 2);
                        queue.addIndex(vtxIndex + 1);
                        vtxIndex += 4;

                        // The tile atlas holds 32 tiles of 32 pixels per row. Tile 70 maps to
                        // column 6 and row 2, which is pixel (192, 64).
                        scrX = 32 * (terrain._tile % 32);
                        scrY = 32 * (terrain._tile / 32);
                        queue.addUnit(baseX, baseY,
                                      (scrX + 0.5f)/textureWidth, (scrY + 0.5f)/textureHeight,
                                      (byte)255, (byte)255, (byte)255, (byte)255);
                        queue.addUnit(baseX + 32, baseY,
                                      (scrX + 32 - 0.5f)/textureWidth, (scrY + 0.5f)/textureHeight,
                                      (byte)255, (byte)255, (byte)255, (byte)255);
                        queue.addUnit(baseX, baseY + 32,
                                      (scrX + 0.5f)/textureWidth, (scrY + 32 - 0.5f)/textureHeight,
                                      (byte)255, (byte)255, (byte)255, (byte)255);
                        queue.addUnit(baseX + 32, baseY + 32,
                                      (scrX + 32 - 0.5f)/textureWidth, (scrY + 32 - 0.5f)/textureHeight,
                                      (byte)255, (byte)255, (byte)255, (byte)255);
                    }
                    // Objects are gathered even when the cell has no tile (_tile < 0). Visibility
                    // of objects depends on the cell's _display being 2.
                    boolean canSeeObjects = terrain._display == 2;
                    for(Terrain.ObjectEntry e = terrain._objects; e != null; e = e.next)
                        switch(e.obj.display(canSeeObjects))
                        {
                        case 1:
                        case 3:
                            // An object reachable from several cells is added only when mark()
                            // returns true for it.
                            if(e.obj.mark())
                            {
                                // Insert sorted by layer.
                                int layer = e.obj.layer();
                                int drawIndex = drawObjects.size();
                                // Scans back only past strictly higher layers, so objects of equal
                                // layer keep their scan order: row by row, top to bottom, left to
                                // right.
                                while(drawIndex > 0 && layer < drawObjects.get(drawIndex - 1).layer())
                                    --drawIndex;
                                drawObjects.add(drawIndex, e.obj);
                            }
                            break;
                        // Objects reporting display 4 are not drawn directly. They are collected
                        // for the cloaking distortion applied after the screen image is
                        // composited.
                        case 4:
                            if(e.obj.mark())
                                distortionObjects.add(e.obj);
                            break;
                        }
                    baseX += 32;
                }
                baseX = minX * 32;
                baseY += 32;
            } /* end of FOR */

            // Render Ground Animation.
            drawMapAnimation(_screenGraphics, 0);

            // Render Map Objects.
            Map._sharedMap.unmarkObjects();
            // The bottoms of all objects are drawn, then all bodies, then all tops, so no object's
            // body covers another's bottom part.
            for(GameObject obj : drawObjects)
                obj.drawBottom(_screenGraphics);
            // The selection is drawn after every object's bottom part but before any body, so it
            // sits under the sprites.
            Map._sharedMap._control.drawSelection(_screenGraphics);
            for(GameObject obj : drawObjects)
                obj.drawBody(_screenGraphics);
            for(GameObject obj : drawObjects)
                obj.drawTop(_screenGraphics);
            _screenGraphics.setColor(Color.White);

            // Render Sky Animation.
            drawMapAnimation(_screenGraphics, 1);

            // Render Vision Area.
            _screenGraphics.setBlendMode(3);
            _screenGraphics.setColor(Color.White);
            // The five points are gathered once and overwritten for every cell, so each frame
            // allocates them only once.
            ColorPoint visionPoint[] = {ColorPoint.gather(), ColorPoint.gather(), ColorPoint.gather(),
                                        ColorPoint.gather(), ColorPoint.gather()};

            baseX = minX * 32;
            baseY = minY * 32;
            for(int mapY = minY; mapY <= maxY; ++mapY)
            {
                for(int mapX = minX; mapX <= maxX; ++mapX)
                {
                    float topLeft = 1.0f, topRight = 1.0f, bottomRight = 1.0f, bottomLeft = 1.0f;
                    // Corner luminance is sampled only at interior grid points. Corners on the map
                    // border stay 1.0.
                    if(mapX > 0)
                    {
                        if(mapY > 0)
                            topLeft = pointLuminance(mapX, mapY);
                        if(mapY < Map._sharedMap._height - 1)
                            bottomLeft = pointLuminance(mapX, mapY + 1);
                    }
                    if(mapX < Map._sharedMap._width - 1)
                    {
                        if(mapY > 0)
                            topRight = pointLuminance(mapX + 1, mapY);
                        if(mapY < Map._sharedMap._height - 1)
                            bottomRight = pointLuminance(mapX + 1, mapY + 1);
                    }
                    // Cells whose four corners are all 1.0 are skipped, so the gradient is drawn
                    // only where vision changes the shade.
                    if(topLeft != 1.0f || topRight != 1.0f || bottomRight != 1.0f || bottomLeft != 1.0f)
                    {
                        visionPoint[0].x = baseX + 16;
                        visionPoint[0].y = baseY + 16;
                        // The centre takes the average of the corners. For example, corners 1, 1,
                        // 0 and 0 give 0.5.
                        visionPoint[0].color.initl((topLeft + topRight + bottomRight + bottomLeft)/4);
                        visionPoint[1].x = baseX;
                        visionPoint[1].y = baseY;
                        visionPoint[1].color.initl(topLeft);
                        visionPoint[2].x = baseX + 32;
                        visionPoint[2].y = baseY;
                        visionPoint[2].color.initl(topRight);
                        visionPoint[3].x = baseX + 32;
                        visionPoint[3].y = baseY + 32;
                        visionPoint[3].color.initl(bottomRight);
                        visionPoint[4].x = baseX;
                        visionPoint[4].y = baseY + 32;
                        visionPoint[4].color.initl(bottomLeft);
                        _screenGraphics.drawGradientFigure(visionPoint, 3);
                    }
                    baseX += 32;
                }
                baseX = minX * 32;
                baseY += 32;
            } /* end of FOR */

            // End Map Render.
            g.setBlendMode(5);
            g.setColor(_screenColor.color());
            g.drawImage(_screenImage, bounds());
            g.setColor(Color.White);
            // g receives the same zoom and camera offset as the map pass, so the distortion
            // targets and the unit location confirm draw in map coordinates.
            g.scale(_zoom, _zoom);
            g.translate(-screen.x, -screen.y);

            // Apply Screen Effect.
            float xrate = _screenImage.width()/480.0f;
            float yrate = _screenImage.height()/320.0f;

            // Apply Cloaking Distortion Effect.
            if(distortionObjects.size() != 0)
            {
                ImagePoint points[] = new ImagePoint[cloakingDistortionPoints.length/4];
                for(int i = 0; i < points.length; ++i)
                    points[i] = ImagePoint.gather();
                Rect srcRect = Rect.make(0.0f, 0.0f, 0.0f, 0.0f);
                Rect dstRect = Rect.make(0.0f, 0.0f, 0.0f, 0.0f);
                Rect clientRect = _screenImage.contentFrame();

                for(GameObject obj : distortionObjects)
                {
                    // Test If Valid Render Area.
                    float x = obj.x();
                    float y = obj.y();
                    float w = obj.spriteWidth();
                    float t = obj.spriteTop();
                    float b = obj.spriteBottom();
                    // srcRect locates the sprite inside _screenImage pixels. It applies the same
                    // zoom and camera offset used when rendering, then scales by the image ratio.
                    srcRect.x = (x - screen.x - w/2) * _zoom * xrate;
                    srcRect.y = (y - screen.y - t) * _zoom * yrate;
                    srcRect.width = _zoom * w * xrate;
                    srcRect.height = (t + b) * _zoom * yrate;
                    // Objects whose sprite rectangle is not wholly inside the image's content
                    // frame are skipped.
                    if(!clientRect.contains(srcRect))
                        continue;

                    // Calculate Lerped Position
                    dstRect.x = x - w/2;
                    dstRect.y = y - t;
                    dstRect.width = w;
                    dstRect.height = t + b;
                    for(int i = 0; i < points.length; ++i)
                    {
                        // cloakingDistortionPoints holds four floats per point: the destination x
                        // and y fractions of the sprite rectangle, then the source x and y
                        // fractions within srcRect.
                        points[i].dx = dstRect.x + cloakingDistortionPoints[i*4+0] * dstRect.width;
                        points[i].dy = dstRect.y + cloakingDistortionPoints[i*4+1] * dstRect.height;
                        points[i].sx = srcRect.x + cloakingDistortionPoints[i*4+2] * srcRect.width;
                        points[i].sy = srcRect.y + cloakingDistortionPoints[i*4+3] * srcRect.height;
                    }
                    g.drawImage(_screenImage, points, 1);
                }
            }

            // Render Unit Location Confirm.
            if(_unitLocation != null)
                _unitLocation.drawConfirm(g);

            // Everything from here on is interface drawn in unscaled screen coordinates.
            g.reset();

            // Render Map Speech.
            if(_mapSpeech != null)
            {
                Rect rect = Rect.make(0.0f, 240.0f, 480.0f, 80.0f);
                g.setColor(Color.f(0.0f, 0.0f, 0.0f, 0.5f));
                g.drawRect(rect, true);
                g.setColor(Color.White);

                // Render Portrait.
                if(_mapSpeech.portrait >= 0)
                    g.drawImage(GameData.sharedData.portrait(_mapSpeech.portrait), 0.0f, 320.0f, 8);

                // Render Name.
                String name = _mapSpeech.name;
                // The name falls back from the speech's own name, to the squad name, to the first
                // squad unit's name. If all of these are null, no name is drawn.
                if(name == null && _mapSpeech.squad != null)
                {
                    name = _mapSpeech.squad.name;
                    if(name == null && !_mapSpeech.squad.units.isEmpty())
                        name = _mapSpeech.squad.units.get(0).name();
                }
                if(name != null)
                {
                    g.setColor(Color.ui(0xf9c026ff));
                    g.drawString(name, 100.0f, 245.0f);
                    g.setColor(Color.White);
                }

                // Render Speech.
                g.drawFormatString(_mapSpeech.msg, 100.0f, 260.0f, 375.0f, 55.0f);
                // While map speech is shown, the selection box, resources, menu button and
                // messages are not drawn.
                return;
            }

            // Render Selection.
            else if(_controlState == 2)
            {
                Touch touch = touch();
                if(touch != null)
                {
                    Point begin = touch.firstPoint(this);
                    Point end = touch.point(this);
                    // Normalises the drag so either corner may be the start. A zero width or
                    // height draws nothing.
                    float x = Math.min(begin.x, end.x);
                    float y = Math.min(begin.y, end.y);
                    float w = Math.max(begin.x, end.x) - x;
                    float h = Math.max(begin.y, end.y) - y;
                    if(w != 0 && h != 0)
                    {
                        g.setColor(Color.ui(0x00ff0040));
                        g.drawRect(x, y, w, h, true);
                        g.setColor(Color.ui(0x00ff00ff));
                        g.drawRect(x, y, w, h, false);
                    }
                }
            }

            // Draw Resource State.
            if(uiEnabled(512))
            {
                Player player = Map._sharedMap._control.focusPlayer();
                // With no focus player, the first unit in the selection that has a player is used.
                // A selection entry may be a list of objects or a single object.
                if(player == null)
                    objects: for(Object obj : Map._sharedMap._control.selection())
                {
                    if(obj instanceof List)
                    {
                        for(GameObject object : (List<GameObject>)obj)
                            if(object.compare(GameObject.MASK_UNIT))
                            {
                                player = ((Unit)object)._player;
                                if(player != null)
                                    break objects;
                            }
                    }
                    else if(((GameObject)obj).compare(GameObject.MASK_UNIT))
                    {
                        player = ((Unit)obj)._player;
                        if(player != null)
                            break objects;
                    }
                }
                if(player != null)
                {
                    g.setColor(Color.White);
                    g.drawImage(GameData.sharedData.images[15], 154, 4);
                    g.drawImage(GameData.sharedData.images[15], 224, 4);
                    g.drawImage(GameData.sharedData.images[15], 294, 4);
                    g.drawImage(GameData.sharedData.images[12], 152.0f, 15.0f, 5);
                    g.drawImage(GameData.sharedData.images[13], 222.0f, 15.0f, 5);
                    g.drawImage(GameData.sharedData.images[14], 292.0f, 15.0f, 5);
                    String strResource = String.format("%d", player.displayingResource(0));
                    g.drawString(strResource, 184.0f, 15.0f, 5);
                    strResource = String.format("%d", player.displayingResource(1));
                    g.drawString(strResource, 254.0f, 15.0f, 5);
                    strResource = String.format("%d/%d", player._population, player.supply());
                    // The population is drawn in red once it exceeds supply.
                    if(player._population > player.supply())
                        g.setColor(Color.Red);
                    g.drawString(strResource, 324.0f, 15.0f, 5);
                }
            }

            // Apply Menu Button.
            g.setColor(Color.White);
            if(uiEnabled(1024))
                g.drawImage(GameData.sharedData.images[0], 0.0f, height(), 8);
            if(_selectionLayer.parent() != null)
            {
                g.setColor(Color.f(0.0f, 0.0f, 0.0f, 0.5f));
                g.drawRoundRect(_selectionLayer.frame(), 6.0f, true);
            }

            // Render Map Message.
            if(_mapMessage != null)
            {
                float x = (width() - 240.0f)/2;
                float y = 30;
                g.setColor(Color.Black);
                // The text is drawn first one pixel offset in black, then in white, to give a drop
                // shadow.
                g.drawFormatString(_mapMessage, x + 1, y + 1, 240.0f, 60.0f, 5);
                g.setColor(Color.White);
                g.drawFormatString(_mapMessage, x, y, 240.0f, 60.0f, 5);
            }

            // Render Game Message.
            if(Map._sharedMap._messages.size() != 0)
            {
                StringBuffer strbuf = new StringBuffer();
                strbuf.append(Map._sharedMap._messages.get(0));
                for(int i = 1; i < Map._sharedMap._messages.size(); ++i)
                {
                    strbuf.append("\n");
                    strbuf.append(Map._sharedMap._messages.get(i));
                }
                // Messages are joined with newlines and drawn upward from y, so the newest line
                // stays anchored at the bottom.
                Size strSize = g.formatStringSize(strbuf.toString(), 250.0f);
                float x, y;
                // When the chat layer is shown, the 250-wide block is centred above it. Otherwise
                // it is drawn at a fixed spot.
                if(_gameChatLayer.parent() != null)
                {
                    x = _gameChatLayer.x() + (_gameChatLayer.width() - 250)/2;
                    y = _gameChatLayer.y() - 5;
                }
                else
                {
                    x = 170;
                    y = 230;
                }
                // Draw Message.
                g.setColor(Color.Black);
                g.drawFormatString(strbuf.toString(), x + 1, y - strSize.height + 1, 255.0f, strSize.height);
                g.setColor(Color.White);
                g.drawFormatString(strbuf.toString(), x, y - strSize.height, 255.0f, strSize.height);
            }
            return;
        }

        Point point = center();
        g.translate(point.x, point.y);
        // The spinner turns one degree per map frame.
        g.rotate(Map._sharedMap._frame % 360);
        g.drawImage(BaseData.sharedData.images[0], 0.0f, 0.0f, 5);

        // Render Processing Percent.
        int percent = (Map._sharedMap._frame * 100)/_seekFrame;
        g.reset();
        g.drawString(String.format("%d%%", percent), point, 5);
    }

/* Local Definitions ========================================================*/

    /* Control State. */
    int _controlState;

    /* Map Message. */
    String _mapMessage;

    /* Selection Layer. */
    Layer _selectionLayer;

    /* Game Chat Layer. */
    GameChatLayer _gameChatLayer;

    /* MapSpeech. */
    MapSpeech _mapSpeech;

    /* Unit Location. */
    UnitLocation _unitLocation;
} /* End of GameLayer */
