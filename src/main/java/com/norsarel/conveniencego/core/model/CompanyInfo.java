/*
 * Holds a company's parsed configuration: its code, its file prefix, the payment card types (offer
 * filters) and the reward programs (card groups). Several getters are aliases over the same
 * fields, such as getCode and getCompanyCode, getPaymentCardTypes and getOfferFilters, and
 * getProgram and getRewardProgram. The lookups treat a null list like an empty one and return null
 * or -1. They match by filter name or by group id and take the first match.
 */
package com.norsarel.conveniencego.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What GetCompanyInfo tells about a company: its code, the prefix of its downloaded files, the
 * payment card types it accepts (offer filters) and its reward programs (card groups).
 */
public class CompanyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String companyCode;
    private String filePrefix;
    /**
     * Null until setOfferFilters is called; JsonCompanyInfoParser leaves it null when the reply
     * has no OfferFilters list.
     */
    private List<OfferFilter> offerFilters;
    /**
     * Follows the same rule as offerFilters, for the CardGroups list.
     */
    private List<CardGroup> cardGroups;

    public CompanyInfo(String companyCode) {
        this.companyCode = companyCode;
    }

    public String getCode() {
        return companyCode;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public String getFilePrefix() {
        return filePrefix;
    }

    public void setFilePrefix(String filePrefix) {
        this.filePrefix = filePrefix;
    }

    public List<OfferFilter> getOfferFilters() {
        return offerFilters;
    }

    public void setOfferFilters(List<OfferFilter> offerFilters) {
        this.offerFilters = offerFilters;
    }

    public List<CardGroup> getCardGroups() {
        return cardGroups;
    }

    public void setCardGroups(List<CardGroup> cardGroups) {
        this.cardGroups = cardGroups;
    }

    public List<OfferFilter> getPaymentCardTypes() {
        return offerFilters;
    }

    public List<CardGroup> getRewardCardTypes() {
        return cardGroups;
    }

    /**
     * The offer filter named type (a payment card's type name), or null.
     */
    public OfferFilter getOfferFilter(String type) {
        if (offerFilters != null) {
            for (OfferFilter filter : offerFilters) {
                // Exact, case-sensitive comparison; a null type never matches, and neither does a
                // filter without a name.
                if (filter.getName() != null && filter.getName().equals(type)) {
                    return filter;
                }
            }
        }
        return null;
    }

    public OfferFilter getPaymentCardType(String key) {
        return getOfferFilter(key);
    }

    /**
     * Names of the payment card types, in the order of getPaymentCardTypes, or null when the
     * company has none.
     */
    public List<String> getCardLabels() {
        if (offerFilters == null) {
            return null;
        }
        // Builds a new list on each call, so changing it leaves offerFilters untouched. A null
        // name is added as null, which keeps each position aligned with its filter.
        List<String> labels = new ArrayList<String>();
        for (OfferFilter filter : offerFilters) {
            labels.add(filter.getName());
        }
        return labels;
    }

    /**
     * Index in getCardGroups of the group with this id, or -1.
     */
    public int getCardGroupIndex(int groupId) {
        if (cardGroups != null) {
            for (int i = 0; i < cardGroups.size(); i++) {
                if (cardGroups.get(i).getId() == groupId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The reward program with this id, or null.
     */
    public CardGroup getRewardProgram(int groupId) {
        int index = getCardGroupIndex(groupId);
        // Reuses the index lookup, so when ids repeat, the first group with that id wins.
        return (index != -1) ? cardGroups.get(index) : null;
    }

    public CardGroup getProgram(int groupId) {
        return getRewardProgram(groupId);
    }
}
