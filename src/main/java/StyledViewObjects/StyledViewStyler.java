/*
 * Turns style ids into backgrounds for the styled views. On attach, applyStyle reads the view's
 * index, looks the style up through ViewFactory.findLabel under the resolved id, and has
 * StyledViewRenderer build a drawable from it. refreshStyle repeats this over a whole view tree.
 * applyStyleSpec builds tinted icon drawables from a button style's state colours. Nothing is
 * cached; every call looks the style up again.
 */
package StyledViewObjects;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.solbetor.finder.entities.styledviewdata.StateColor;
import com.solbetor.finder.entities.styledviewdata.StyledButton;
import com.solbetor.finder.entities.styledviewdata.StyledView;
import com.solbetor.finder.helpers.ImageSpec;
import com.solbetor.finder.util.ViewFactory;
import com.solbetor.finder.util.styling.StyledViewRenderer;

import java.util.List;

/**
 * Applies the styles of the app's configuration to styled views. A style is found under the
 * view's style id for its style index. A style id starting with "." is relative: it is appended
 * to the style id of the nearest styled parent, so ".Title" inside "StatsScreen.ChildView" is
 * looked up as "StatsScreen.ChildView.Title". Views without a style id, and ids without a style,
 * keep their look.
 */
public final class StyledViewStyler {

    private StyledViewStyler() {
    }

    /**
     * Applies the view's style for its own style index.
     */
    public static void applyStyle(final View view) {
        // Views that are not Styleable carry no id, so they are left as they are.
        if (view instanceof Styleable) {
            applyStyleForIndex(view, ((Styleable) view).getStyleIndex());
        }
    }

    /**
     * Applies the view's style as stored for the given style index.
     */
    public static void applyStyleForIndex(final View view, final int styleIndex) {
        if (view instanceof Styleable) {
            final StyledView style = findStyle(view, styleIndex, ((Styleable) view).getStyleId());
            // findStyle returns null both for a missing id and for a label that is not a
            // StyledView, so in either case the current background stays.
            if (style != null) {
                applyStyle(view, style);
            }
        }
    }

    /**
     * Sets the style's background, with its pressed colour, on the view.
     */
    public static void applyStyle(final View view, final StyledView style) {
        final Drawable background = StyledViewRenderer.createDrawable(style, view.getContext());
        if (background != null) {
            view.setBackground(background);
        }
    }

    /**
     * Applies the style again to the view and to every styled view below it, for example after a
     * child's style id has changed. Children keep their own style index.
     */
    public static void refreshStyle(final View view, final int styleIndex) {
        applyStyleForIndex(view, styleIndex);
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View child = group.getChildAt(i);
                // Only the root view is styled with the index passed in. Every styled descendant
                // uses its own index, and plain views in between are just walked through.
                refreshStyle(child, child instanceof Styleable ? ((Styleable) child).getStyleIndex() : styleIndex);
            }
        }
    }

    /**
     * Returns the style stored under the style id, resolved against the view's styled parents, or
     * null when there is none.
     */
    public static StyledView findStyle(final View view, final int styleIndex, final String styleId) {
        // This check runs before resolving, so resolveStyleId never receives a null id.
        if (styleId == null || styleId.length() == 0) {
            return null;
        }
        final Object value = ViewFactory.findLabel(styleIndex, resolveStyleId(view, styleId));
        return value instanceof StyledView ? (StyledView) value : null;
    }

    /**
     * Shows the spec's icon layers, tinted with the colours of the button style stored under the
     * spec's key: the normal colours by default and the pressed colours while pressed. Without
     * such a style the spec's default icon is shown, or the layers untinted when it has none.
     */
    public static void applyStyleSpec(final View view, final ImageSpec spec) {
        // Always looks in the default brand, whatever the view's style index is.
        final Object value = ViewFactory.findLabel(-1, spec.getStyleKey());
        final List<StateColor> colours = value instanceof StyledButton ? ((StyledButton) value).getColours() : null;
        Drawable drawable;
        if (colours != null && !colours.isEmpty()) {
            final StateListDrawable states = new StateListDrawable();
            // The pressed state is added first because a StateListDrawable uses the first state
            // set that matches. The empty set matches every state, so it must stay last.
            states.addState(new int[]{android.R.attr.state_pressed}, createLayers(view, spec.getImages(), colours, true));
            states.addState(new int[]{}, createLayers(view, spec.getImages(), colours, false));
            drawable = states;
        } else if (spec.getDefaultImage() > 0) {
            drawable = view.getResources().getDrawable(spec.getDefaultImage());
        } else {
            drawable = createLayers(view, spec.getImages(), null, false);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Stacks the icons in order; icon i takes colour i when there is one.
     */
    private static Drawable createLayers(final View view, final int[] icons, final List<StateColor> colours, final boolean pressed) {
        final Drawable[] layers = new Drawable[icons.length];
        for (int i = 0; i < icons.length; i++) {
            // mutate gives this layer its own state, so the colour filter does not tint other
            // users of the same drawable resource.
            layers[i] = view.getResources().getDrawable(icons[i]).mutate();
            // Icons beyond the colour list are drawn untinted, and extra colours are ignored. With
            // three icons and two colours, icon 2 keeps its own colours.
            if (colours != null && i < colours.size()) {
                final StateColor colour = colours.get(i);
                // SRC_IN keeps the icon's alpha and replaces its colour, so the shape stays and
                // only the tint changes.
                layers[i].setColorFilter(pressed ? colour.getPressed() : colour.getNormal(), android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
        return new LayerDrawable(layers);
    }

    /**
     * Prefixes a relative style id with the full style id of the nearest styled parent that has
     * one. Without such a parent the id is returned as given.
     */
    public static String resolveStyleId(final View view, final String styleId) {
        if (!styleId.startsWith(".")) {
            return styleId;
        }
        // Walks up until a parent is not a View, such as the view root, checking each Styleable
        // parent on the way.
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent instanceof Styleable) {
                final String parentId = ((Styleable) parent).getStyleId();
                // Styled parents without an id are skipped, so the prefix comes from the nearest
                // ancestor that actually has one.
                if (parentId != null && parentId.length() > 0) {
                    // The parent's own id may be relative too, so it is resolved first: ".Title"
                    // under ".Header" under "Home" becomes "Home.Header.Title".
                    return resolveStyleId((View) parent, parentId) + styleId;
                }
            }
        }
        return styleId;
    }
}
