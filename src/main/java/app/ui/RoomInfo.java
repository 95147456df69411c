/*
 * Plain holder for one room's text fields, each defaulting to empty.
 */
package app.ui;

public final class RoomInfo {
    public String onlineCount = "";
    public String downloadUrl = "";
    public String logoUrl = "";
    public String title = "";
}
