package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Game.Map.Path;

/**
 * Movement state of a unit: its planned path and how it is moved.
 */
class MoveAttribute
{
    Path path = new Path ();            // List of the path steps.
    int dir;                            // Predicted direction by the path.
    boolean substance;              // If this moving will be substance field.
    boolean external;               // If this moving is moved by other unit.
    int seq;
    int maxSeq;
    int waiting;

    MoveAttribute () {}
}
