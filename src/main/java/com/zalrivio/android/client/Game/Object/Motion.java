package com.zalrivio.android.client.Game.Object;

/**
 * Per-unit animation state: direction, motion sequence and frame within it.
 */
class Motion
{
    int dir;        // Actual direction.
    int idx;        // The index of the unit's motion sequence.
    int frame;      // The index of the image frame in the motion.
    int progress;
    int delay;
    boolean loop;
}
