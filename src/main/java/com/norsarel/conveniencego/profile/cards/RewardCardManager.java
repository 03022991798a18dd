/*
 * Loads the stored reward cards once and keeps them in a list behind a shared RewardCardAdapter.
 * Every add, update and removal goes through the store, then the list, then CardManager's payment
 * list. A card counts as usable only when its program is in AppController's company info, that
 * program has the card's option, and the option accepts the card. Numbers pass through EmailCipher
 * on the way to and from the store when the store reports it is encrypted.
 */
package com.norsarel.conveniencego.profile.cards;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.core.model.CardGroup;
import com.norsarel.conveniencego.core.model.CardOption;
import com.norsarel.conveniencego.core.model.card.Card;
import com.norsarel.conveniencego.model.cards.entries.ItemEntry;
import com.norsarel.conveniencego.payatpos.adapter.ItemListAdapter;
import com.norsarel.conveniencego.profile.adapter.RewardCardAdapter;
import com.norsarel.conveniencego.profile.storage.dao.CardStoreFactory;
import com.norsarel.conveniencego.profile.storage.dao.RewardCardStore;
import com.norsarel.conveniencego.util.EmailCipher;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder of the user's reward cards, the counterpart of CardManager. Numbers are
 * kept decrypted in memory.
 */
public class RewardCardManager
{
    private static RewardCardManager instance;

    private RewardCardStore rewardStore;

    private Context           appContext;
    private AppController     session;

    private RewardCardAdapter cardAdapter;
    private List<ItemEntry>   cards;

    private ArrayAdapter<String> labelAdapter;

    // Obtain singleton instance
    public static synchronized RewardCardManager getInstance(final Context context)
    {
        if (instance == null) {
            // An Application context is kept as is and an Activity is reduced to its application
            // context; any other kind, such as a Service, throws.
            if (context instanceof Application) {
                instance = new RewardCardManager(context);
            }
            else if (context instanceof Activity) {
                instance = new RewardCardManager(context.getApplicationContext());
            }
            else {
                throw new RuntimeException("Context must be Application or Activity");
            }
        }
        return instance;
    }

    // Create instance
    private RewardCardManager(final Context context)
    {
        appContext = context.getApplicationContext();
        session    = AppController.getInstance();

        // loadCards runs only here, so cards that other code writes to the store are not picked up
        // later.
        rewardStore = CardStoreFactory.getRewardCardStore(context);
        loadCards();
    }

    // Load cards
    private void loadCards()
    {
        cards = new ArrayList<ItemEntry>();
        for (ItemEntry card : rewardStore.getCards()) {
            // Decrypted in place, on the object the store returned, before it joins the list.
            if (rewardStore.isEncrypted()) {
                card.setNumber(EmailCipher.decrypt(card.getNumber()));
            }
            cards.add(card);
        }
        // The adapter is built over this list, and the methods below notify it after they change
        // the list.
        cardAdapter = new RewardCardAdapter(appContext, cards);
    }

    // Load labels: the names of the company's card groups, in catalog order
    private void loadLabels()
    {
        // Requires company info in AppController. When it has no card groups, labelAdapter stays
        // null, getLabelAdapter returns null, and the next call tries again.
        List<CardGroup> groups = AppController.getInstance().getCompanyInfo().getCardGroups();
        if (groups != null) {
            List<String> labels = new ArrayList<String>();
            for (CardGroup group : groups) {
                labels.add(group.getName());
            }
            labelAdapter = new ArrayAdapter<String>(appContext, android.R.layout.simple_list_item_1, labels);
        }
    }

    // Get card list
    public List<ItemEntry> getCards()
    {
        return cards;
    }

    // Find card by id, or null
    public ItemEntry findCard(final int id)
    {
        for (ItemEntry card : cards) {
            if (card.getEntryId() == id) {
                return card;
            }
        }
        return null;
    }

    // Get adapter
    public RewardCardAdapter getAdapter()
    {
        // One adapter serves both views, so this switches the view type for every list already
        // using it.
        cardAdapter.setViewType(RewardCardAdapter.RewardCardViewType.DETAILED);
        return cardAdapter;
    }

    // Get simple adapter
    public RewardCardAdapter getSimpleAdapter()
    {
        cardAdapter.setViewType(RewardCardAdapter.RewardCardViewType.SIMPLE);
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

    // Filter cards: those whose program has the card's option and whose option accepts it
    private List<ItemEntry> filterCards(final AppController session)
    {
        List<ItemEntry> usableCards = new ArrayList<ItemEntry>();
        for (ItemEntry card : cards) {
            CardOption option = findOption(session, card);
            if ((option != null) && option.accepts(card)) {
                usableCards.add(card);
            }
        }
        return usableCards;
    }

    private CardOption findOption(final AppController session, final ItemEntry card)
    {
        // Looks up the program by its id, then the option by its id; a null at either step gives
        // null.
        CardGroup program = session.getCompanyInfo().getRewardProgram(card.getProgramId());
        return (program != null) ? program.getCardOption(card.getOptionId()) : null;
    }

    // Check if there are usable reward cards
    public boolean hasRewardCards(final AppController session)
    {
        // Builds the full filtered list just to test whether it is empty.
        return !filterCards(session).isEmpty();
    }

    // Check if a card is set up for payment
    public boolean hasPaymentCapableCards()
    {
        // Checks every stored card, usable or not, against the payment flag alone.
        for (ItemEntry card : cards) {
            if (card.isSetupPayment()) {
                return true;
            }
        }
        return false;
    }

    // Remove invalid reward cards
    public void removeInvalidRewardCards(final AppController session)
    {
        // Deletes stored reward cards whose program or option is gone or rejects them.
        List<ItemEntry> invalidCards = new ArrayList<ItemEntry>();
        // Collected first and removed in a second loop, because removing from cards while
        // iterating it would throw ConcurrentModificationException.
        for (ItemEntry card : cards) {
            CardOption option = findOption(session, card);
            if ((option == null) || !option.accepts(card)) {
                invalidCards.add(card);
            }
        }
        // Fetched before any delete, as updatePaymentList requires.
        CardManager paymentCards = CardManager.getInstance(appContext);
        for (ItemEntry card : invalidCards) {
            rewardStore.deleteCard(card);
            cards.remove(card);
            // A null card means the payment copy is only dropped, not replaced.
            updatePaymentList(paymentCards, card.getEntryId(), null);
        }
        cardAdapter.notifyDataSetChanged();
    }

    // Create pay-at-POS adapter holding the usable cards
    public ItemListAdapter createPayAtPosAdapter(final AppController session)
    {
        // A new List<Card> is built because in Java generics a List<ItemEntry> is not a
        // List<Card>.
        return new ItemListAdapter(appContext, new ArrayList<Card>(filterCards(session)));
    }

    // Add card
    public ItemEntry addCard(final ItemEntry card)
    {
        // The store is written with the stored form of the number; the list keeps the plain one.
        String number = card.getNumber();
        CardManager paymentCards = CardManager.getInstance(appContext);
        if (rewardStore.isEncrypted()) {
            // When the store is encrypted, the card carries the encrypted number only while it is
            // written.
            card.setNumber(EmailCipher.encrypt(number));
        }
        rewardStore.addCard(card);
        // Restores the plain number before the card enters the list and the payment list.
        card.setNumber(number);
        cards.add(card);
        cardAdapter.notifyDataSetChanged();
        // With oldId -1, unless a listed reward card has that id, the index stays at the list end
        // and the card is appended when it is set up for payment.
        updatePaymentList(paymentCards, -1, card);

        return card;
    }

    // Update existing card
    public ItemEntry updateCard(final int pos, final ItemEntry newCard)
    {
        // pos is an adapter position. The card found there is changed in place, so the list and
        // the adapter see the edit without a new object.
        ItemEntry oldCard = (ItemEntry) cardAdapter.getItem(pos);
        CardManager paymentCards = CardManager.getInstance(appContext);
        if (rewardStore.isEncrypted()) {
            // The store gets the stored form of the new number; nickname, names, ids and the
            // payment flag are copied as they are.
            oldCard.setNumber(EmailCipher.encrypt(newCard.getNumber()));
        }
        else {
            oldCard.setNumber(newCard.getNumber());
        }
        oldCard.setNickname(newCard.getNickname());
        oldCard.setCardTypeName(newCard.getCardTypeName());
        oldCard.setGroupId(newCard.getGroupId());
        oldCard.setOptionId(newCard.getOptionId());
        oldCard.setOptionCode(newCard.getOptionCode());
        oldCard.setSetupPayment(newCard.isSetupPayment());

        rewardStore.updateCard(oldCard);

        // Back to the plain number after the store write, to match the rest of the list.
        oldCard.setNumber(newCard.getNumber());
        cardAdapter.notifyDataSetChanged();
        // The same id keeps the card at its old place in the payment list, or drops it when it is
        // no longer set up for payment.
        updatePaymentList(paymentCards, oldCard.getEntryId(), oldCard);

        return oldCard;
    }

    // Remove card
    public void removeCard(final ItemEntry card)
    {
        CardManager paymentCards = CardManager.getInstance(appContext);
        rewardStore.deleteCard(card);
        cards.remove(card);
        cardAdapter.notifyDataSetChanged();
        updatePaymentList(paymentCards, card.getEntryId(), null);

        // A removed card is no longer the selected loyalty card
        ItemEntry selected = session.getRewardCard();
        // Compared by entry id, not by object, so a different instance with the same id is still
        // cleared.
        if ((selected != null) && (selected.getEntryId() == card.getEntryId())) {
            session.setRewardCard(null);
        }
    }

    // CardManager lists the reward cards set up for payment beside the payment cards, as copies
    // of its own. Callers fetch it before changing the store, so that it holds the earlier cards;
    // here its copy with oldId is dropped and card, when set up for payment, put in its place.
    private void updatePaymentList(final CardManager paymentCards, final long oldId, final ItemEntry card)
    {
        List<Card> paymentList = paymentCards.getCards();
        // Defaults to the list size, so a card with no earlier copy goes to the end.
        int index = paymentList.size();
        for (int i = 0; i < paymentList.size(); i++) {
            // Only ItemEntry elements are matched, so a plain payment card with the same id is
            // never removed.
            if ((paymentList.get(i) instanceof ItemEntry) && (paymentList.get(i).getEntryId() == oldId)) {
                paymentList.remove(i);
                index = i;
                break;
            }
        }
        // isEnabled is the payment flag. For example, updating R5 in [P1, R5, P2] keeps that order
        // when it stays payable and gives [P1, P2] when it does not.
        if ((card != null) && card.isEnabled()) {
            paymentList.add(index, card);
        }
        paymentCards.getDetailedAdapter().notifyDataSetChanged();
    }
}
