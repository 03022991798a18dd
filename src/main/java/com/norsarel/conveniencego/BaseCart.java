/*
 * Serializable base for carts. It holds a name, a selection flag and two card lists, items and
 * coupons, which subclasses fill or replace.
 */
package com.norsarel.conveniencego;

import com.norsarel.conveniencego.core.model.card.Card;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseCart implements Serializable {

  private static final long serialVersionUID = 2653308878863672754L;

  protected String name;
  protected boolean selected;
  protected List<Card> items = new ArrayList<Card>();
  protected List<Card> coupons = new ArrayList<Card>();

  public String getName() {
    return name;
  }

  public boolean isSelected() {
    return selected;
  }
  

  /**
   * Returns the list itself, not a copy, so a caller's changes alter the cart.
   */
  public List<Card> getItems() {
    return this.items;
  }

  public List<Card> getCoupons(){
    return this.coupons;
  }
  
}
