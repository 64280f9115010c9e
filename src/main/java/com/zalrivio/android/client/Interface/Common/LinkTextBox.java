package com.zalrivio.android.client.Interface.Common;

import com.zalrivio.android.client.Interface.Board.SelectUrlLayer;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wrapped text in the default font whose web links are drawn in yellow. Tapping it lists the
 * links in a SelectUrlLayer.
 */
public class LinkTextBox extends Layer
{
	private static final Pattern LINK = Pattern.compile("(https?://|www\\.)[^\\s\"\\\\]+");
	
	/** The text with colour escapes around each link */
	String _text;
	List<String> _urls = new ArrayList<String>();
	
	public LinkTextBox()
	{
		setTouchesEndedListener(onTouchesEndedText);
	}
	
	public void setText(String text)
	{
		_urls.clear();
		_text = null;
		if (text != null)
		{
			Matcher m = LINK.matcher(text);
			StringBuffer sb = new StringBuffer();
			while (m.find())
			{
				String url = m.group();
				_urls.add(url.startsWith("www.") ? "http://" + url : url);
				// The colour escapes take no room, so the wrapping matches formatStringSize of the
				// plain text.
				m.appendReplacement(sb, Matcher.quoteReplacement("\\C\"ffff00ff\"" + url + "\\C\"ffffffff\""));
			}
			m.appendTail(sb);
			_text = sb.toString();
		}
		refresh();
	}
	
	public void onDraw(Graphics g)
	{
		g.setColor(Color.White);
		g.setFont(Graphics.DEFAULT_FONT);
		g.drawFormatString(_text, bounds());
	}
	
	private Layer.OnTouchesListener onTouchesEndedText = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			if (_urls.size() > 0)
			{
				Sound.sharedSound.playEffect(2, 1.0f);
				layer.view().addLayerAsPopup(new SelectUrlLayer(new ArrayList<String>(_urls)));
			}
		}
	};
}
