/*
 * Holds one reward program: its numeric id, its name and the ordered CardOption entries it
 * accepts. Every lookup walks that list from the start. getCardOption reuses getOptionIndex to
 * search by option id, and findOption reuses getOption to search by option code after checking
 * that the card's code equals this group's id.
 */
package com.norsarel.conveniencego.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A reward program of the company and the card options it accepts.
 */
public class CardGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    /**
     * Starts as an empty list, so lookups on a new group return -1 or null.
     */
    private List<CardOption> options = new ArrayList<CardOption>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CardOption> getOptions() {
        return options;
    }

    public void setOptions(List<CardOption> options) {
        this.options = options;
    }

    /**
     * Index in getOptions of the option with this id, or -1.
     */
    public int getOptionIndex(int optionId) {
        // Returns the first match, so when two options share an id, the later one is never found.
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getId() == optionId) {
                return i;
            }
        }
        return -1;
    }

    public CardOption getCardOption(int optionId) {
        int index = getOptionIndex(optionId);
        return (index != -1) ? options.get(index) : null;
    }

    /**
     * The option with this code, or null.
     */
    public CardOption getOption(String optionCode) {
        for (CardOption option : options) {
            // The null check skips options that have no code; a null optionCode therefore finds
            // nothing.
            if (option.getCode() != null && option.getCode().equals(optionCode)) {
                return option;
            }
        }
        return null;
    }

    /**
     * The option with optionCode when code is this group's code (a reward card's getCode), or null.
     */
    public CardOption findOption(String code, String optionCode) {
        // Compares the id as decimal text: group id 12 matches code "12" but not "012" or " 12".
        return String.valueOf(id).equals(code) ? getOption(optionCode) : null;
    }
}
