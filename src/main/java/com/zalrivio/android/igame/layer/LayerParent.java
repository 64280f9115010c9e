/*
 * Declares what a layer container offers: redraw and layout requests, a parent link, adding and
 * inserting children, lookup and removal by name, and point conversion between parent, local and
 * view space.
 */
package com.zalrivio.android.igame.layer;

import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.view.EAGLView;

import java.util.List;

public interface LayerParent {

    void refresh();

    void performLayout();

    LayerParent parent();

    void addLayer(Layer layer);

    void insertLayer(Layer layer, int index);

    List<Layer> layers();

    List<Layer> findLayers(String name);

    void findLayers(String name, List<Layer> layers);

    Layer findParent(String name);

    void removeLayers(String name, boolean recursive);

    void remainLayers(String name, boolean recursive);

    EAGLView view();

    void convertToParentSpace(Point point, String name);

    void convertToLocalSpace(Point point);

    void convertToViewSpace(Point point);

}
