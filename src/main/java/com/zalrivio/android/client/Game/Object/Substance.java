/*
 * Game object whose subclasses must implement fog for an alliance.
 */
package com.zalrivio.android.client.Game.Object;

public abstract class Substance extends GameObject
{
    public abstract void fog (int allience);
}
