package au.com.evrevio.lehrastudioultimate;

/**
 * A taal or raag of the catalogue: its id, and whether its menu entry can be chosen.
 */
public class LehraItem {
    public String Name;
    public boolean Enabled;

    public LehraItem(String name, boolean enabled) {
        Name = name;
        Enabled = enabled;
    }
}
