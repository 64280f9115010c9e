/*
 * Builds a ladder setup screen with a left panel of race and mode pickers and a right scroll pane
 * of ladder maps that can be toggled as excluded. The constructor registers a network delegate and
 * requests the map list keyed by the current mode. The delegate's callback prunes the stored
 * excluded ids, opens a download popup when the reply yields remote content, and otherwise lays
 * out matching local maps two per row. Both pickers open a full-screen overlay of choice buttons,
 * and choosing a mode re-requests maps. Shared state lives in Option.sharedOption (ladderMode,
 * ladderRace, ladderExcludedMaps per mode) plus _excludedMapsLimit and _mapScrollPane.
 */
package com.zalrivio.android.client.Interface.Ladder;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Content.MapContent;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Connect.DownloadsLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ScrollPane;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.view.EAGLView;

import java.util.Arrays;
import java.util.List;

public class LadderLayer extends Layer implements DownloadsLayer.Delegate
{

    /**
     * Registered with Battlenet in the constructor under (short) 600; only receiveLadderMaps is
     * overridden, and it rebuilds the map list each time it runs.
     */
    private NetworkDelegate networkDelegate = new NetworkDelegate()
    {
        public void receiveLadderMaps(Content[] availableMaps, int timeInSeconds, int excludedMapsLimit)
        {
            // The request key is (ladderMode + 1) * 2, so mode 0, 1 and 2 expect 2, 4 and 6. A
            // reply carrying another key, such as a late reply for mode 0 arriving after switching
            // to mode 1, is dropped before the pane is touched.
            if ((Option.sharedOption.ladderMode + 1) * 2 != timeInSeconds) return;

            // Clearing comes before the null check, so a null map array leaves the pane empty
            // rather than showing the previous list.
            _mapScrollPane.clearLayers(false);

            if (availableMaps == null) return;

            List<Content> remoteContent = Content.remoteContents(Arrays.asList(availableMaps));
            _excludedMapsLimit = excludedMapsLimit;

            // remove non existent maps from ladder excluding list
            List<Integer> list = Option.sharedOption.ladderExcludedMaps[Option.sharedOption.ladderMode];
            // Walks backwards so remove(i) does not shift entries still to be checked; with an int
            // argument remove takes an index, not a value.
            for (int i = list.size() - 1; i >= 0; i--)
            {
                boolean exist = false;
                for (Content map : availableMaps)
                {
                    if (map._contentId == list.get(i).intValue())
                    {
                        exist = true;
                        break;
                    }
                }
                if (exist == false) list.remove(i);
            }

            // clear over limit excluded map list
            if (_excludedMapsLimit < list.size())
            {
                list.clear();
                Option.sharedOption.save();
            }

            // On a null result the pruning above still applies but no maps are shown.
            if (remoteContent == null) return;

            if (remoteContent.size() > 0)
            {
                EAGLView view = view();
                if (view != null)
                {
                    // This layer is the popup's delegate: completion re-requests the maps so this
                    // callback runs again, and cancelling closes the whole ladder screen.
                    DownloadsLayer downloadsLayer = new DownloadsLayer(remoteContent, LadderLayer.this);
                    view.addLayerAsPopup(downloadsLayer);
                }
            }
            else
            {
                // reset excluded maps
                if (_excludedMapsLimit < list.size())
                {
                    list.clear();
                    Option.sharedOption.save();
                }

                float startX = 0;
                float startY = 0;
                // Two columns with a 4 pixel gap: the pane is 480 - 144 - 20 = 316 wide, so
                // lineWidth is 156, the right column starts at x 160 and rows step by 42 + 4 = 46.
                float lineWidth = _mapScrollPane.width() / 2 - 2;
                boolean nextLine = false;

                // Display order follows the local map list; only local maps whose id appears in
                // the reply get an item.
                for (MapContent localMap : Content.localMaps()) // all local maps
                {
                    for (Content remoteMap : availableMaps) // all remote maps
                    {
                        if (localMap._contentId == remoteMap._contentId)
                        {
                            Layer mapLayer = new Layer();
                            // The MapContent tag is what onDrawMap and onTouchesBeganMap read
                            // back.
                            mapLayer.setTag(localMap);
                            mapLayer.setFrame(startX, startY, lineWidth, 42);
                            mapLayer.setDrawListener(onDrawMap);
                            mapLayer.setTouchesBeganListener(onTouchesBeganMap);
                            _mapScrollPane.addLayer(mapLayer);

                            // nextLine is true when this item went into the right column, so the
                            // next one wraps to a new row at x 0.
                            if (nextLine)
                            {
                                startX = 0;
                                startY += mapLayer.height() + 4;
                            }
                            else
                                startX += mapLayer.width() + 4;

                            // Toggles the column and leaves the inner loop, so a duplicated id in
                            // the reply still yields only one item per local map.
                            if (nextLine == true)
                            {
                                nextLine = false;
                                break;
                            }
                            else
                            {
                                nextLine = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // DownloadLayer Delegates ///////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void downloadsCompleted(DownloadsLayer layer, List<Content> list)
    {
        // the operation is completed
        Battlenet.requestLadderMaps((Option.sharedOption.ladderMode + 1) * 2);
    }

    /**
     * Cancelling the downloads removes this entire ladder layer, not just the popup.
     */
    public void downloadsCancelled(DownloadsLayer layer, List<Content> list)
    {
        removeFromParent(true);
    }

    public LadderLayer()
    {
        // Sits 50 pixels down, with a 140-wide description panel on the left and the content panel
        // from x 144 filling the rest.
        setFrame(0, 50, 480, 238);
        setTransition(32);
        setTransitionDuration(0.25f);

        Layer descLayer = new Layer();
        descLayer.setFrame(0, 2, 140, height() - 4);
        descLayer.setDrawListener(onDrawDesc);
        addLayer(descLayer);

        Button raceOpenLayer = new Button();
        // Centres the 65 pixel button in the 140 wide panel, giving x 37.5.
        raceOpenLayer.setFrame((descLayer.width() - 65) / 2, 50, 65, 65);
        raceOpenLayer.setDrawListener(onDrawRaceOpen);
        raceOpenLayer.setTouchesEndedListener(onTouchesEndedRaceOpen);
        descLayer.addLayer(raceOpenLayer);
        
		Button modeOpenLayer = new Button();
		modeOpenLayer.setFrame((descLayer.width() - 65) / 2, 140, 65, 65);
		modeOpenLayer.setDrawListener(onDrawModeOpen);
		modeOpenLayer.setTouchesEndedListener(onTouchesEndedModeOpen);
		descLayer.addLayer(modeOpenLayer);

        Layer contentLayer = new Layer();
        contentLayer.setFrame(144, 2, width() - 140 - 4, height() - 4);
        contentLayer.setDrawListener(onDrawContent);
        addLayer(contentLayer);

        _mapScrollPane = new ScrollPane();
        // Insets the pane 10 on each side and 40 from the top to leave room for the header strip
        // and title.
        _mapScrollPane.setFrame(10, 40, contentLayer.width() - 10 - 10, contentLayer.height() - 40 - 15 - 5);
        _mapScrollPane.setScrollColor(Color.a(0.5f));
        contentLayer.addLayer(_mapScrollPane);

        Battlenet.addDelegate(networkDelegate, (short) 600);
        // The reply arrives through networkDelegate, which matches it against this same key.
        Battlenet.requestLadderMaps((Option.sharedOption.ladderMode + 1) * 2);
    }

    /**
     * The two inner boxes span y 20 to 125 and 130 to 215, framing the race button at y 50 and the
     * mode button at y 140.
     */
    private OnDrawListener onDrawDesc = new OnDrawListener()
    {
        public void onDraw(Layer layer, Graphics graphics)
        {
            CommonInterface.drawOuterBox(graphics, layer.bounds());
            CommonInterface.drawInnerBox(graphics, 20, 20, layer.width() - 40, 105);
            
            graphics.setColor(Color.White);
            graphics.drawString(MenuData.sharedData.messages[155], layer.width() / 2, 40, 5);
            
            CommonInterface.drawInnerBox(graphics, 20, 130, layer.width() - 40, 85);
        }
    };

    /**
     * The header image strip is 100 wide and centred; the scroll box frames the pane and reflects
     * its scroll direction.
     */
    private OnDrawListener onDrawContent = new OnDrawListener()
    {
        public void onDraw(Layer layer, Graphics graphics)
        {
        	CommonInterface.drawOuterBox(graphics, layer.bounds());      
        	CommonInterface.drawHorizontalImages(graphics, BaseData.sharedData.images, 6, (layer.width() - 100) / 2, 0, 100, 20);
        	
        	graphics.setColor(Color.White);
        	graphics.drawString(MenuData.sharedData.messages[156], layer.width() / 2, 10, 5);
        	CommonInterface.drawScrollBoxV(graphics, 5, 35, layer.width() - 10, layer.height() - 20 - 15 - 15, _mapScrollPane.scrollDirection());
        }
    };
    
    private OnDrawListener onDrawChangeBackground = new OnDrawListener()
    {
    	public void onDraw(Layer layer, Graphics graphics)
    	{
    		// A 70 percent black veil dims everything under the picker overlay.
    		graphics.setColor(Color.f(0, 0, 0, 0.7f));
    		graphics.drawRect(layer.bounds(), true);
    	}
    };

    // Race Open
    private OnDrawListener onDrawRaceOpen = new OnDrawListener()
    {
        public void onDraw(Layer layer, Graphics graphics)
        {
        	Point center = layer.center();  
        	// Image 32 is the button face and 33 its pressed face; the race icon is indexed from
        	// 61 by the stored race.
        	graphics.drawImage(MenuData.sharedData.images[32 + (layer.touching() ? 1 : 0)], center, 5);
        	graphics.drawImage(MenuData.sharedData.images[61 + Option.sharedOption.ladderRace], center, 5);
        }
    };

    /**
     * Ending a touch on the overlay itself closes it, leaving the stored race or mode unchanged.
     */
    private OnTouchesListener onTouchesEndedChangeBackground = new OnTouchesListener()
    {
    	public void onTouches(Layer layer)
    	{
    		layer.removeFromParent(true);
    	}
    };
    
    private OnTouchesListener onTouchesEndedRaceOpen = new OnTouchesListener()
    {
        public void onTouches(Layer layer)
        {
        	Layer backgroundLayer = new Layer();
        	// The overlay covers the full 480 by 320 view and is added to the view, not to this
        	// layer.
        	backgroundLayer.setFrame(0, 0, 480, 320);
        	backgroundLayer.setTransition(32);
        	backgroundLayer.setTransitionDuration(0.25f);
        	backgroundLayer.setDrawListener(onDrawChangeBackground);
        	backgroundLayer.setTouchesEndedListener(onTouchesEndedChangeBackground);
        	
        	Point point = new Point();
        	// Converting the origin gives the tapped button's top-left in view space, so the first
        	// choice appears over it and the rest extend right every 69 pixels.
        	layer.convertToViewSpace(point);
        	
        	int number = BaseData.sharedData.races.length;
        	for (int i = 0; i < number; i++)
        	{
        		Button button = new Button();
        		// With 3 races and ladderRace 0 the tags are 1 % 3 - 1 = 0, then 1, then 3 % 3 - 1
        		// = -1, so tags run from -1 to number - 2 and the current race comes first.
        		button.setTagAsInt((Option.sharedOption.ladderRace + 1 + i) %number - 1);
        		button.setFrame(point.x, point.y, 65, 65);
        		button.setDrawListener(onDrawChangeRace);
        		button.setTouchesEndedListener(onTouchesEndedChangeRace);
        		backgroundLayer.addLayer(button);
        		point.x += 69;
        	}
        	
        	layer.view().addLayer(backgroundLayer);
        }
    };
    
    // Change Race
    private OnDrawListener onDrawChangeRace = new OnDrawListener()
    {
        public void onDraw(Layer layer, Graphics graphics)
        {
        	Point center = layer.center();  
        	graphics.drawImage(MenuData.sharedData.images[32 + (layer.touching() ? 1 : 0)], center, 5);
        	graphics.drawImage(MenuData.sharedData.images[61 + layer.tagAsInt()], center, 5);
        }
    };
    
    private OnTouchesListener onTouchesEndedChangeRace = new OnTouchesListener()
    {
        public void onTouches(Layer layer)
        {
        	// Only the race is stored here; unlike a mode change, no new map request is sent.
        	Option.sharedOption.ladderRace = layer.tagAsInt();
        	
        	// The button's parent is the overlay built in onTouchesEndedRaceOpen, so closing it
        	// removes every choice at once.
        	Layer backgroundLayer = (Layer)layer.parent();
        	backgroundLayer.removeFromParent(true);
        }
    };
    
    // Mode Open
    private OnDrawListener onDrawModeOpen = new OnDrawListener()
    {
        public void onDraw(Layer layer, Graphics graphics)
        {
            Point center = layer.center();            
            graphics.drawImage(MenuData.sharedData.images[32 + (layer.touching() ? 1 : 0)], center, 5);
            graphics.drawImage(MenuData.sharedData.images[64 + Option.sharedOption.ladderMode], center, 5);
        }
    };
    
    private OnTouchesListener onTouchesEndedModeOpen = new OnTouchesListener()
    {
        public void onTouches(Layer layer)
        {
        	Layer backgroundLayer = new Layer();
        	backgroundLayer.setFrame(0, 0, 480, 320);
        	backgroundLayer.setTransition(32);
        	backgroundLayer.setTransitionDuration(0.25f);
        	backgroundLayer.setDrawListener(onDrawChangeBackground);
        	backgroundLayer.setTouchesEndedListener(onTouchesEndedChangeBackground);
        	
        	Point point = new Point();
        	layer.convertToViewSpace(point);
        	
        	// Three modes with tags (ladderMode + i + 1) % 3; from mode 1 the buttons read 2, 0,
        	// 1, so the current mode is placed last.
        	int number = 3;
        	for (int i = 0; i < number; i++)
        	{
        		Button button = new Button();
        		button.setTagAsInt((Option.sharedOption.ladderMode + i + 1) % number);
        		button.setFrame(point.x, point.y, 65, 65);
        		button.setDrawListener(onDrawChangeMode);
        		button.setTouchesEndedListener(onTouchesEndedChangeMode);
        		backgroundLayer.addLayer(button);
        		point.x += 69;
        	}
        	
        	layer.view().addLayer(backgroundLayer);
        }
    };
    
    // Change Mode
    private OnDrawListener onDrawChangeMode = new OnDrawListener()
    {
    	public void onDraw(Layer layer, Graphics graphics)
    	{
    		Point center = layer.center();  
    		graphics.drawImage(MenuData.sharedData.images[32 + (layer.touching() ? 1 : 0)], center, 5);
    		graphics.drawImage(MenuData.sharedData.images[64 + layer.tagAsInt()], center, 5);
    	}
    };
    
    private OnTouchesListener onTouchesEndedChangeMode = new OnTouchesListener()
    {
    	public void onTouches(Layer layer)
    	{
        	// Changing the mode also switches which excluded list the map items read, since
        	// ladderExcludedMaps is indexed by mode.
        	Option.sharedOption.ladderMode = layer.tagAsInt();
        	
        	Layer backgroundLayer = (Layer)layer.parent();
        	backgroundLayer.removeFromParent(true);
        	
        	// The new key lets the callback reject any reply still in flight for the old mode.
        	Battlenet.requestLadderMaps((Option.sharedOption.ladderMode + 1) * 2);
    	}
    };
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Map Items /////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    int _excludedMapsLimit;
    /**
     * Filled by networkDelegate and rebuilt on every accepted reply; each child layer carries a
     * MapContent tag.
     */
    ScrollPane _mapScrollPane;

    private OnDrawListener onDrawMap = new OnDrawListener()
    {
        public void onDraw(Layer layer, Graphics graphics)
        {
            CommonInterface.drawItemBox(graphics, layer.bounds(), false);

            MapContent map = (MapContent) layer.tag();
            Image image = Content.thumbnail(map._contentId);
            // Falls back to image 117 when no thumbnail is available.
            if (image == null) image = MenuData.sharedData.images[117];
            graphics.drawImage(image, 5, 5, 32, 32);

            graphics.drawTruncateString(map._name, 42, 5, layer.width() - 42 - 5);
            boolean selected = Option.sharedOption.ladderExcludedMaps[Option.sharedOption.ladderMode].contains(new Integer(map._contentId));
            // Image 119 or 120 depending on exclusion, centred at 21,21, over the middle of the 32
            // pixel thumbnail drawn at 5,5.
            graphics.drawImage(MenuData.sharedData.images[ 119 + (selected == true ? 1 : 0) ], Point.make(21, 21), 5);
        }
    };

    private OnTouchesListener onTouchesBeganMap = new OnTouchesListener()
    {
        public void onTouches(Layer layer)
        {
            Sound.sharedSound.playEffect(2, 1.0f);

            MapContent map = (MapContent) layer.tag();

            List<Integer> list = Option.sharedOption.ladderExcludedMaps[Option.sharedOption.ladderMode];
            // Wrapped as an Integer so contains and remove below match by value rather than
            // treating the id as an index.
            Integer value = new Integer(map._contentId);
            if (list.contains(value))
                list.remove(value);
            else
            {
                // Blocks adding once the list reaches the limit; before the first reply the limit
                // is 0, so every add shows the dialog.
                if (_excludedMapsLimit <= list.size())
                {
                    // Message 157 is formatted with the limit as its argument.
                    layer.view().addLayerAsPopup(new DialogLayer(String.format(MenuData.sharedData.messages[157], _excludedMapsLimit), 1));
                }
                else
                {
                    list.add(value);
                }
            }
            // Redraws so the toggle image changes; the option is not saved at this point.
            refresh(); 
        }
    };

}
