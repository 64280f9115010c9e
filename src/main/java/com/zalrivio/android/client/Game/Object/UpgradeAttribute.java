/*
 * Holds five upgrade index slots, a progress value and a count.
 */
package com.zalrivio.android.client.Game.Object;

class UpgradeAttribute
{
    short[] indices = new short [5];
    int progress;
    int count;

    UpgradeAttribute () {}
}
