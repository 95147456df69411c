/*
 * Static facade that forwards setup, login, score submission and soft-key settings to
 * GameCenterClient. It reports connection from that client's session field.
 */
package com.calmero.open;

import app.ui.GameCenterClient;

import javax.microedition.midlet.MIDlet;

public class GameCenter {

    
    public static void init(MIDlet mid)
    {
        GameCenterClient.init(mid);
    }
    public static boolean submitScore(int score, String name)
    {
        // Returns the client's success flag unchanged.
        return GameCenterClient.submitScore(score, name);
    }
    public static void login()
    {
        GameCenterClient.login();
    }
    public static void configure(int id, String channelID, String key)
    {
        // The id argument is not forwarded; the client always receives 10389.
        GameCenterClient.configure(10389, channelID, key);
    }
    public static void setSoftKeys(int firstKey, int secondKey)
    {
        GameCenterClient.setSoftKeys(firstKey, secondKey);
    }
    public static boolean isConnected()
    {
        // "Connected" here only means that the client's session field is non-null.
        if (GameCenterClient.session != null)
            return true;
        return false;
    }
}
