/*
 * One home tile: id chooses the screen, icon is a drawable resource, and title is the shown text.
 */
package homemenu;

public class HomeMenuItem {

    final String id, title;
    final int icon;

    public HomeMenuItem(String id, int icon, String title, String count) {
        this.id = id;
        this.icon = icon;
        this.title = title;
    }
}
