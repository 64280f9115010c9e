/*
 * Pairs an account id with a name, both stored as given.
 */
package com.zalrivio.android.client.Network;

public class MessageTarget {
    public int _accountId;
    public String _name;

    public MessageTarget(int accountId, String name) {
        _accountId = accountId;
        _name = name;
    }
}
