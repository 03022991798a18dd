/*
 * Cart that keeps its items, coupons, primary coupon and selected item in line with the company
 * data held by AppController. refresh checks each card's code against the company's offer filters
 * or card groups and against CardValidator's exclusions. It drops cards that no longer match and
 * copies current names, descriptions, discounts and prices onto those that stay.
 */
package com.norsarel.conveniencego;

import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.core.model.CardGroup;
import com.norsarel.conveniencego.core.model.CardOption;
import com.norsarel.conveniencego.core.model.CompanyInfo;
import com.norsarel.conveniencego.core.model.OfferFilter;
import com.norsarel.conveniencego.core.model.card.Card;
import com.norsarel.conveniencego.core.cards.model.CouponEntry;
import com.norsarel.conveniencego.model.cards.entries.ItemEntry;
import com.norsarel.conveniencego.util.CardValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Cart extends BaseCart {

  private static final long serialVersionUID = 8360000432168534772L;

  private Card primaryCoupon;
  private Card selectedItem;

  private long updatedAt = 0;
  private long syncedAt = 0;

  protected Cart() {
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean isSelected() {
    return selected;
  }

  // Drops coupons and items the company no longer offers and updates the rest from the company data
  public void refresh() {

    refreshCoupons();
    refreshItems();
  }

  private void refreshCoupons() {
    // With no offer filters at all, every coupon and the primary coupon are cleared in the else
    // branch.
    CompanyInfo companyInfo = AppController.getInstance().getCompanyInfo();
    if(companyInfo.getOfferFilters()!=null){
      // The primary coupon is only kept or cleared here; none of its fields are updated from the
      // filters.
      if (primaryCoupon != null) {
        boolean found = false;
        for (OfferFilter offerFilter : companyInfo.getOfferFilters()) {
          if (offerFilter.matches(primaryCoupon.getCode()) && !CardValidator.isExcluded(primaryCoupon.getCode()) ) {
            found = true;
            break;
          }
        }
        if (!found) {
          this.primaryCoupon = null;
        }
      }
      final List<Card> ret = new ArrayList<Card>();
      for (Iterator<Card> couponIterator = coupons.iterator(); couponIterator.hasNext();) {
        // Each coupon must be a CouponEntry, or the cast throws ClassCastException. The first
        // filter that matches a code not excluded supplies the coupon's description, name and
        // discount. A code a filter matches but CardValidator excludes is dropped.
        final CouponEntry couponEntry = (CouponEntry) couponIterator.next();
        boolean found = false;
        for (OfferFilter offerFilter : companyInfo.getOfferFilters()) {
          if (offerFilter.matches(couponEntry.getCode()) && !CardValidator.isExcluded(couponEntry.getCode()) ) {
            couponEntry.setDescription(offerFilter.getDescription());
            couponEntry.setName(offerFilter.getName());
            couponEntry.setDiscount(offerFilter.getDiscount());
            ret.add(couponEntry);
            found = true;
            break;
          }
        }
        if (!found) {
          couponIterator.remove();
        }
      }
      // The list is replaced with the survivors in their original order.
      this.coupons = ret;
    } else {
      this.coupons = new ArrayList<Card>();
      this.primaryCoupon = null;
    }
  }

  private void refreshItems() {
    CompanyInfo companyInfo = AppController.getInstance().getCompanyInfo();
    if(companyInfo.getCardGroups()!=null){
      if (selectedItem != null) {
        boolean found = false;
        for (CardGroup cardGroup : companyInfo.getCardGroups()) {
          // Unlike the coupon loop, this one has no break, so every group is checked; one match is
          // enough to keep the selected item, whose fields are not updated.
          if (cardGroup.findOption(selectedItem.getCode(), ((ItemEntry)selectedItem).getOptionCode()) != null && !CardValidator.isExcluded(selectedItem.getCode())) {
            found = true;
          }
        }
        if (!found) {
          this.selectedItem = null;
        }
      }
      final List<Card> ret = new ArrayList<Card>();
      for (Iterator<Card> itemIterator = items.iterator(); itemIterator.hasNext();) {
        // Each item must be an ItemEntry. The first group that has an option for both the item's
        // code and its option code supplies the group name and id, the option name and the price.
        final ItemEntry itemEntry = (ItemEntry) itemIterator.next();
        boolean found = false;
        for (CardGroup cardGroup : companyInfo.getCardGroups()) {
          final CardOption cardOption = cardGroup.findOption(itemEntry.getCode(), itemEntry.getOptionCode());
          if (cardOption != null && !CardValidator.isExcluded(itemEntry.getCode()) ) {
            itemEntry.setGroupName(cardGroup.getName());
            itemEntry.setGroupId(cardGroup.getId());
            itemEntry.setOptionName(cardOption.getName());
            itemEntry.setPrice(cardOption.getPrice());
            ret.add(itemEntry);
            found = true;
            break;
          }
        }
        if (!found) {
          itemIterator.remove();
        }
      }
      this.items = ret;
    } else {
      this.items = new ArrayList<Card>();
      this.selectedItem = null;
    }
  }

  public Card getPrimaryCoupon() {
    return primaryCoupon;
  }

  public Card getSelectedItem() {
    return selectedItem;
  }

}
