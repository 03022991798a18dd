/*
 * Keeps one process-wide list of payment cards and reward cards read from the two card stores,
 * decrypting stored numbers when the payment store reports encryption, and exposes it through a
 * shared PaymentCardAdapter. Methods that add, update or remove payment cards write to the store
 * first, then change the in-memory list and notify the adapter so bound views refresh. filterCards
 * narrows the list to cards the company info accepts; hasUsableCards and the pay-at-POS adapter
 * both use it. Numbers are encrypted only around store writes, so cards in memory carry plain
 * numbers.
 */
package com.norsarel.conveniencego.profile.cards;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.core.model.OfferFilter;
import com.norsarel.conveniencego.core.model.CardOption;
import com.norsarel.conveniencego.core.model.card.Card;
import com.norsarel.conveniencego.core.cards.model.CouponEntry;
import com.norsarel.conveniencego.model.cards.entries.ItemEntry;
import com.norsarel.conveniencego.util.EmailCipher;
import com.norsarel.conveniencego.payatpos.adapter.ItemListAdapter;
import com.norsarel.conveniencego.profile.adapter.PaymentCardAdapter;
import com.norsarel.conveniencego.profile.storage.dao.CardStoreFactory;
import com.norsarel.conveniencego.profile.storage.dao.PaymentCardStore;
import com.norsarel.conveniencego.profile.storage.dao.RewardCardStore;

import java.util.ArrayList;
import java.util.List;

public class CardManager
{
    /**
     * Created lazily by getInstance and cleared by reset; the next getInstance after a reset
     * builds a new instance and reads both stores again.
     */
    private static CardManager instance;

    private PaymentCardStore paymentStore;
    private RewardCardStore  rewardStore;

    private Context          appContext;
    private AppController    session;

    private PaymentCardAdapter cardAdapter;
    /**
     * Combined list of every payment card, followed by the enabled reward cards, each group in
     * store order; cardAdapter is built from it, and the methods that change it notify the adapter
     * afterwards.
     */
    private List<Card>         cards;
    private List<String>       labels;
    /**
     * Replaced by each filterCards call, so it holds only the most recent result.
     */
    private List<Card>         usableCards;

    /**
     * Built on the first getLabelAdapter call; it stays null while the company info has no labels,
     * so later calls try loading again.
     */
    private ArrayAdapter<String> labelAdapter;

    // Obtain singleton instance
    public static synchronized CardManager getInstance(final Context context)
    {
        if (instance == null) {
            // An Application context is used as is, an Activity is reduced to its application
            // context, and any other Context type throws.
            if (context instanceof Application) {
                instance = new CardManager(context);
            }
            else if (context instanceof Activity) {
                instance = new CardManager(context.getApplicationContext());
            }
            else {
                throw new RuntimeException("Context must be Application or Activity");
            }
        }
        return instance;
    }

    // Reset
    public static void reset()
    {
        // Drops only the reference; adapters already handed to views keep the old instance's list.
        instance = null;
    }

    // Create instance
    private CardManager(final Context context)
    {
        appContext = context.getApplicationContext();
        session    = AppController.getInstance();

        paymentStore    = CardStoreFactory.getPaymentCardStore(context);
        rewardStore     = CardStoreFactory.getRewardCardStore(context);
        // Cards load eagerly, so creating the singleton reads both stores.
        loadCards();
    }

    // Load label
    private void loadLabels()
    {
        // Labels come from the company info held by AppController, not from the card stores.
        labels = AppController.getInstance().getCompanyInfo().getCardLabels();
        if (labels != null) {
            labelAdapter = new ArrayAdapter<String>(appContext, android.R.layout.simple_list_item_1,  labels);
        }
    }

    // Check if cards are usable
    public boolean hasUsableCards()
    {
        // Runs a full filterCards pass, so it also replaces usableCards.
        return !this.filterCards(session).isEmpty();
    }

    // Load cards
    private void loadCards()
    {
        cards = new ArrayList<Card>();
        // Payment cards are added with no enabled check; the reward cards below are added only
        // when enabled.
        for (CouponEntry pc : paymentStore.getCards()) {
            if (paymentStore.isEncrypted()) {
                // decrypt stored card value
                pc.setNumber(EmailCipher.decrypt(pc.getNumber()));
            }
            cards.add(pc);
        }

        for (ItemEntry id : rewardStore.getCards()) {
            // only load enabled cards
            if (id.isEnabled()) {
                if (paymentStore.isEncrypted()) {
                    // decrypt stored card value
                    id.setNumber(EmailCipher.decrypt(id.getNumber()));
                }
                cards.add(id);
            }
        }

        // The adapter is created only here, so it exists once the constructor finishes.
        cardAdapter = new PaymentCardAdapter(appContext,    cards);
    }

    // Filter cards
    public List<Card> filterCards(final AppController session)
    {
        usableCards = new ArrayList<Card>();
        for (Card c : this.getCards()) {
            if (c instanceof CouponEntry) {
                // A payment card is kept only if an offer filter exists for its card type and that
                // filter accepts it; a card type with no filter is dropped.
                OfferFilter filterData = session.getCompanyInfo().getOfferFilter(((CouponEntry) c).getCardType());
                if (filterData != null) {
                    if (filterData.accepts(c)) {
                        usableCards.add(c);
                    }
                }
            }
            else if (c instanceof ItemEntry) {
                // A reward card is checked against the card option looked up by program id, then
                // by option id; a null option drops the card.
                CardOption cardOption = session.getCompanyInfo().getRewardProgram(((ItemEntry) c).getProgramId()).getCardOption(((ItemEntry) c).getOptionId());
                if (cardOption != null) {
                    if (cardOption.accepts((ItemEntry) c)) {
                        usableCards.add(c);
                    }
                }
            }
        }
        return usableCards;
    }

    // Remove invalid payment cards
    public void removeInvalidPaymentCards(final AppController session)
    {
        // Works on a fresh read of the stored payment cards rather than on the loaded list.
        List<CouponEntry> savedCards = paymentStore.getCards();

        for (int i = 0; i < savedCards.size(); i++) {
            CouponEntry savedCard = savedCards.get(i);
            OfferFilter filterData = session.getCompanyInfo().getOfferFilter(savedCard.getCardType());
            // Decrypting first lets the number be compared with the plain numbers held in cards.
            if (paymentStore.isEncrypted()) {
                savedCard.setNumber(EmailCipher.decrypt(savedCard.getNumber()));
            }
            // Unlike filterCards, a missing filter here counts as invalid, and the card is deleted
            // from the store.
            if ((filterData == null) || !filterData.accepts(savedCard)) {

                paymentStore.deleteCard(savedCard);

                // remove from loaded cards as well
                for (Card c : this.getCards()) {
                    // Only the first loaded card with the same number is removed, and the break
                    // ends the loop right after the removal.
                    if (c.getNumber().equals(savedCard.getNumber())) {
                        this.getCards().remove(c);
                        break;
                    }
                }
                cardAdapter.notifyDataSetChanged();
            }
        }
    }

    // Check if has matching card
    public boolean hasMatchingCard(final ItemEntry card)
    {
        // Matches by number alone against every loaded card, payment and reward; the number of the
        // card passed in must not be null.
        for (Card c : this.getCards()) {
            // payment card: loaded numbers are already decrypted
            if (c instanceof CouponEntry) {
                if (card.getNumber().equals(c.getNumber())) {
                    return true;
                }
            }
            // reward card
            else if (c instanceof ItemEntry) {
                if (c.getNumber().equals(card.getNumber())) {
                    return true;
                }
            }
        }
        return false;
    }

    // Remove card
    public void removeCard(final Card card)
    {
        // Removes only the first list entry with a matching number and changes neither store.
        List<Card> cards = getCards();
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getNumber().equals(card.getNumber())) {
                cards.remove(i);
                break;
            }
        }

        // Card is selected card
        Card selectedCard = session.getPaymentCard();
        // If the removed card was the session's payment card, the selection is cleared and then
        // moves to the first remaining card; for example, removing the selected B from [A, B, C]
        // selects A.
        if (selectedCard != null && selectedCard.getNumber().equals(card.getNumber())) {
            session.setPaymentCard((Card) null);
        }

        // Select first remaining card
        List<Card> remainingCards = getCards();
        // This also fills an empty selection when the removed card was not the selected one, and
        // leaves it null when no cards remain.
        if (session.getPaymentCard() == null && remainingCards != null && !remainingCards.isEmpty()) {
            session.setPaymentCard(remainingCards.get(0));
        }
    }

    // Create pay-at-POS adapter holding the usable cards
    public ItemListAdapter createPayAtPosAdapter()
    {
        // Passes a new filterCards result, so the list this adapter holds is not updated by later
        // changes to cards.
        return new ItemListAdapter(appContext, filterCards(session));
    }

    // Get detailed adapter
    public PaymentCardAdapter getDetailedAdapter()
    {
        // Both getters return the same adapter and only switch its view type, so the latest call
        // decides how every view bound to it renders.
        cardAdapter.setViewType(PaymentCardAdapter.PaymentCardViewType.DETAILED);
        return cardAdapter;
    }

    // Get simple adapter
    public PaymentCardAdapter getSimpleAdapter()
    {
        cardAdapter.setViewType(PaymentCardAdapter.PaymentCardViewType.SIMPLE);
        return cardAdapter;
    }

    // Get label adapter
    public ArrayAdapter<String> getLabelAdapter()
    {
        if (labelAdapter == null) {
            loadLabels();
        }
        return labelAdapter;
    }

    // Get card list
    public List<Card> getCards()
    {
        // Returns the live list, not a copy; callers that change it must notify the adapter
        // themselves.
        return cards;
    }

    // Find payment card
    public CouponEntry findPaymentCard(final long id)
    {
        // Returns null when the store has no card with this id; otherwise the number is decrypted
        // before it is returned.
        CouponEntry entry = paymentStore.findCard(id);
        if ((entry != null) && paymentStore.isEncrypted()) {
            entry.setNumber(EmailCipher.decrypt(entry.getNumber()));
        }
        return entry;
    }

    // Add payment card
    public CouponEntry addPaymentCard(final CouponEntry card)
    {
        // The plain number is kept so it can be restored after the store write; with encryption
        // on, the store receives the encrypted value and the object added to cards ends up with
        // the plain number.
        String email = card.getNumber();
        if (paymentStore.isEncrypted()) {
            card.setNumber(EmailCipher.encrypt(email));
        }
        else {
            card.setNumber(email);
        }

        paymentStore.addCard(card);
        cards.add(card);

        card.setNumber(email);
        cardAdapter.notifyDataSetChanged();

        return card;
    }

    // Update existing payment card
    public CouponEntry updatePaymentCard(final int pos, final CouponEntry newCard)
    {
        // pos is an adapter index, and the entry at that index is changed in place rather than
        // replaced.
        CouponEntry oldCard = (CouponEntry) cardAdapter.getItem(pos);
        if (paymentStore.isEncrypted()) {
            oldCard.setNumber(EmailCipher.encrypt(newCard.getNumber()));
        }
        else {
            oldCard.setNumber(newCard.getNumber());
        }
        oldCard.setName(newCard.getName());
        oldCard.setExpiry(newCard.getExpiry());
        oldCard.setCardType(newCard.getCardType());
        oldCard.setIssuer(newCard.getIssuer());

        paymentStore.updateCard(oldCard);

        // Restores the plain number after the store write, as addPaymentCard does.
        oldCard.setNumber(newCard.getNumber());

        cardAdapter.notifyDataSetChanged();

        return oldCard;
    }

    // Remove payment card
    public void removePaymentCard(final int pos)
    {
        // The same pos is used as the adapter index and as the list index, so both must refer to
        // the same entry.
        CouponEntry oldCard = (CouponEntry) cardAdapter.getItem(pos);
        paymentStore.deleteCard(oldCard);
        cards.remove(pos);
        cardAdapter.notifyDataSetChanged();
    }
}
