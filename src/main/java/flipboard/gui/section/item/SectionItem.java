package flipboard.gui.section.item;

import android.view.View;
import android.view.ViewGroup;

import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.toolbox.view.Activatable;

/**
 * A view that a section feed shows one item in. Java, so that implementations may take the
 * arguments as nullable or not. The defaults serve views with no actions and no inset handling.
 */
public interface SectionItem {
    void bind(Section section, FeedItem item);

    FeedItem getItem();

    View getView();

    /** Sets the listener of the item's action at index; by default that of the whole view. */
    default void setActionClickListener(int index, View.OnClickListener listener) {
        setClickListener(index, listener);
    }

    /** Sets the listener for taps on the item shown at position. */
    default void setClickListener(int position, View.OnClickListener listener) {
        getView().setOnClickListener(listener);
    }

    /** Whether the view draws to the screen's edges. */
    default boolean isFullBleed() {
        return false;
    }

    /** Makes room for a bar of topInset pixels over the view; returns whether it did. */
    default boolean applyTopInset(int topInset) {
        return false;
    }

    /** The carousel page showing this view became (in)active: tells the Activatable views in it. */
    default void setCarouselPageActive(boolean active) {
        setActive(getView(), active);
    }

    default boolean isSelectableAt(int position) {
        return true;
    }

    default boolean isDraggable() {
        return true;
    }

    private static void setActive(View view, boolean active) {
        if (view instanceof Activatable) ((Activatable) view).onActiveChanged(active);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) setActive(group.getChildAt(i), active);
        }
    }
}
