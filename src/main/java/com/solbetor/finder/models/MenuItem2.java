/*
 * Wraps a menu item kind and maps each kind to a fixed integer index. Unknown gives 0, and the
 * other kinds give 1 through 6 in declaration order.
 */
package com.solbetor.finder.models;

public class MenuItem2 {
    public enum Kind {
        Unknown,
        MessageCount,
        Games,
        Favorites,
        Location,
        Loyalty,
        PromotionList
    }

    public Kind kind;

    public MenuItem2(Kind kind) {
        setKind(kind);
    }

    /**
     * For every current kind the returned index equals kind.ordinal(), and a constant with no case
     * falls to 0. A null kind throws NullPointerException at the switch.
     */
    public static int toIndex(Kind kind) {
        switch (kind) {
            case MessageCount:
                return 1;
            case Games:
                return 2;
            case Favorites:
                return 3;
            case Location:
                return 4;
            case Loyalty:
                return 5;
            case PromotionList:
                return 6;
            default:
                return 0;
        }
    }


    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public int getIndex() {
        return toIndex(getKind());
    }

}
