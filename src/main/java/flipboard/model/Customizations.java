package flipboard.model;

/** A curator's title, text and render hints for an item or group. */
public class Customizations {
    public String title;
    public String text;
    public CustomizationsRenderHints itemRenderHints;
}
