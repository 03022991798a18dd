/*
 * Gives the styler a view's style id and brand index, whatever the widget class of the view.
 */
package StyledViewObjects;

/**
 * A view that carries a style id and a style index. The style index is the brand id whose
 * configuration holds the style; -1 means the default brand.
 */
public interface Styleable {

    String getStyleId();

    void setStyleId(String styleId);

    int getStyleIndex();
}
