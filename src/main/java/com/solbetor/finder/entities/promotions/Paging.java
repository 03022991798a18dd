/*
 * Carries the page number for one paged list; it can be set but is never read back here.
 */
package com.solbetor.finder.entities.promotions;

import java.io.Serializable;

public class Paging implements Serializable {

    private int pageNumber;

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }
}
