package com.zalrivio.android.client.Game.Object;

/**
 * Production queue of up to five unit indices, with progress toward the next.
 */
class ProduceAttribute
{
    short[] indices = new short [5];    // The index array of units to be produced.
    int progress;               // The progress of the next unit.
    int count;
    boolean blocked;
    GameObject rally;               // The point or unit to rally units.

    ProduceAttribute () {}
}
