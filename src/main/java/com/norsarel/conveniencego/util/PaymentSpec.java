/*
 * Holds one payment type as a mutable bean: a name, a map of string attributes and an ordered list
 * of rule maps, all set through its setters and addValidationRule.
 */
package com.norsarel.conveniencego.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A payment type a store accepts (an AcceptedPayment of the store lookup) with its attributes and
 * validation rules.
 */
public class PaymentSpec {

    private String name;
    private HashMap<String, String> attributes = new HashMap<String, String>();
    /**
     * The list is final and returned as is by getValidationRules, so callers can add to it
     * directly as well as through addValidationRule.
     */
    private final List<HashMap<String, String>> validationRules = new ArrayList<HashMap<String, String>>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Keeps the caller's map itself, so later changes to that map show through getAttributes.
     */
    public void setAttributes(HashMap<String, String> attributes) {
        this.attributes = attributes;
    }

    public List<HashMap<String, String>> getValidationRules() {
        return validationRules;
    }

    public void addValidationRule(HashMap<String, String> rule) {
        validationRules.add(rule);
    }
}
