package com.zalrivio.android.client.Game.Object;

import java.util.List;

/**
 * Lists of crew units and following units.
 */
class TransportAttribute
{
    List<Unit> crews;               // List of the crews.
    List<Unit> follows;             // List of the follows.

    public TransportAttribute () {}
}
