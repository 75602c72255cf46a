/*
 * Mutable holder for one drawer row: a numeric id, a display name and the latitude and longitude
 * already as text, which DrawerAdapter joins for display. Nothing is validated, and fields left
 * unset stay 0 or null.
 */
package unnamed;

/**
 * One location row of the navigation drawer.
 */
public final class DrawerItem {
    private int id;
    private String name;
    private String latitudeText;
    private String longitudeText;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLatitudeText() {
        return latitudeText;
    }

    public void setLatitudeText(String latitudeText) {
        this.latitudeText = latitudeText;
    }

    public String getLongitudeText() {
        return longitudeText;
    }

    public void setLongitudeText(String longitudeText) {
        this.longitudeText = longitudeText;
    }
}
