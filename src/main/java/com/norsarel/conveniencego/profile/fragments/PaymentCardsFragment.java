/*
 * Shows the combined card list from CardManager in detailed form, with a header row and a footer
 * row, and opens an edit form when a row is tapped. Tapping a payment card opens the payment card
 * form with its index, tapping a reward card opens the reward card form, and the footer opens an
 * empty form. The list is set up only once AppController reports it is initialized; an error
 * during setup is logged and stops the rest of setup.
 */
package com.norsarel.conveniencego.profile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.core.cards.model.CouponEntry;
import com.norsarel.conveniencego.model.cards.entries.ItemEntry;
import com.norsarel.conveniencego.profile.activities.PaymentCardFormActivity;
import com.norsarel.conveniencego.profile.activities.RewardCardFormActivity;
import com.norsarel.conveniencego.profile.adapter.PaymentCardAdapter;
import com.norsarel.conveniencego.profile.cards.CardManager;

public class PaymentCardsFragment
    extends
        Fragment
{
    private static final String TAG = PaymentCardsFragment.class.getSimpleName();

    public PaymentCardsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View cview = null;
        cview = inflater.inflate(R.layout.payment_fragment_layout, container, false);
        return cview;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // When the app is not initialized, the list gets no adapter and no click handling.
        if (AppController.getInstance().isInitialized()) {
            try {

                final ListView reloadGiftcardList = (ListView) getActivity().findViewById(R.id.paymentCardList);
                final View footerView = getActivity().getLayoutInflater().inflate(R.layout.payment_list_footer, reloadGiftcardList, false);
                // The footer and header are added before setAdapter, as ListView requires on older
                // platform versions.
                reloadGiftcardList.addFooterView(footerView, null, true);

                // header view
                reloadGiftcardList.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.payment_list_header, reloadGiftcardList, false), null, true);

                // adapter
                final PaymentCardAdapter adapter = CardManager.getInstance(getActivity()).getDetailedAdapter();

                reloadGiftcardList.setAdapter(adapter);
                reloadGiftcardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // if header view is clicked, return
                        if (position == 0) {
                            return;
                        }
                        Intent intent;

                        // minus 1 for header click
                        Object card = adapter.getItem(position - 1);

                        if (card instanceof CouponEntry) {
                            // payment card
                            intent = new Intent(PaymentCardsFragment.this.getActivity(), PaymentCardFormActivity.class);

                            // footer opens an empty form
                            if (footerView.getId() == id) {
                                PaymentCardsFragment.this.startActivity(intent);
                            }
                            else {
                                intent.putExtra("selection", true);
                                // The form receives the card's adapter index, not the ListView
                                // position.
                                intent.putExtra("position", position - 1);
                                PaymentCardsFragment.this.startActivity(intent);
                            }
                        }
                        else if (card instanceof ItemEntry) {
                            // reward card
                            intent = new Intent(PaymentCardsFragment.this.getActivity(), RewardCardFormActivity.class);

                            // footer opens an empty form
                            if (footerView.getId() == id) {
                                PaymentCardsFragment.this.startActivity(intent);
                            }
                            else {
                                intent.putExtra("selection", true);
                                intent.putExtra("position", position - 1);
                                // frompayment is true here and false in the reward list, so the
                                // form knows which list opened it.
                                intent.putExtra("frompayment", true);
                                PaymentCardsFragment.this.startActivity(intent);
                            }
                        }
                        else {
                            // Any other item falls back to the payment card form, which opens only
                            // for the footer.
                            intent = new Intent(PaymentCardsFragment.this.getActivity(), PaymentCardFormActivity.class);

                            // footer opens an empty form
                            if (footerView.getId() == id) {
                                PaymentCardsFragment.this.startActivity(intent);
                            }
                        }
                    }
                });
            }
            catch (Exception e) {
                Log.e(TAG, "error", e);
            }
        }
    }
}
