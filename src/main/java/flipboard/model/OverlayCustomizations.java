package flipboard.model;

/** An image or text laid over a page of an item. */
public class OverlayCustomizations {
    public int targetMultipageIndex;
    public Image image;
    public String text;
    /** "light", "medium", "bold", "black", else regular. */
    public String fontWeight;
    /** "serif", "condensed", else sans. */
    public String fontType;
    public float fontSize = 16f;
    public float lineHeightMultiple = 1f;
    public String clickOutURL;
    /** "top", "center", "bottom". */
    public String verticalAlignment;
    /** "left", "center", "right". */
    public String horizontalAlignment;
    public float leftInset, rightInset, topInset, bottomInset;
    public float imageMaxWidth, imageMaxHeight;
}
