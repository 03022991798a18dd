/*
 * One configuration section: a version number, the brand id it applies to, and a list of Data
 * entries, each mapping keys to one value.
 */
package com.solbetor.finder.entities.styledviewdata;

import java.io.Serializable;
import java.util.List;

/**
 * The values of one configuration section for one brand, at a version.
 */
public class MobileAppConfiguration implements Serializable {

    private int version;
    private int brandId;
    private List<Data> data;

    public int getVersion() {
        return version;
    }

    public int getBrandId() {
        return brandId;
    }

    public List<Data> getData() {
        return data;
    }
}
