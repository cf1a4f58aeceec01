package flipboard.model;

import com.google.gson.annotations.SerializedName;

/** How an item (or a group's children) should be drawn. */
public class CustomizationsRenderHints {
    public enum Size {
        @SerializedName("small") Small,
        @SerializedName("medium") Medium,
        @SerializedName("large") Large
    }

    public Size size;
    /** "intro" makes a status an intro; anything else is plain. */
    public String style;
    /** A group whose children are numbered 1, 2, 3. */
    public boolean numbered;
}
