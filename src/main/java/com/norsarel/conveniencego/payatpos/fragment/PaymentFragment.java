/*
 * Shows the barcode of a payment card at the point of sale, laid out by orientation. In portrait,
 * onActivityCreated looks for the session's stored payment card in the card adapter, then shows
 * and selects it, falling back to index 0. A tap on the text opens a dialog list for choosing
 * another card. Each choice passes through selectCard, which saves it to the shared AppController
 * session and calls loadBarcode. In landscape, only the stored payment card's barcode is loaded,
 * and the session set in onCreateView is read by every later step.
 */
package com.norsarel.conveniencego.payatpos.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.common.ErrorMessages;
import com.norsarel.conveniencego.core.error.ErrorCode;
import com.norsarel.conveniencego.core.model.card.Card;
import com.norsarel.conveniencego.payatpos.adapter.ItemListAdapter;
import com.norsarel.conveniencego.payatpos.cache.BarcodeImageCache;
import com.norsarel.conveniencego.profile.cards.CardManager;
import com.norsarel.conveniencego.util.NetworkUtils;

public class PaymentFragment extends Fragment {

    // Class
    private final static String TAG = PaymentFragment.class.getSimpleName();
    
    // App state
    private AppController session;

    // UI definition
    private TextView cardSelection;

    // Selected card handling
    Card selectedCard;
    /**
     * Found before any selection, since selectCard hides it and the image callback shows it again.
     */
    ImageView barcode;
    
    /**
     * Override of onCreateView.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        final View view = inflater.inflate(
                R.layout.fragment_payatpos_payment, container, false);
                
        this.session = AppController.getInstance();
        return view;
    }
    
    /**
     * Override of onActivityCreated.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Without an initialized app state, the fragment keeps its bare layout.
        if (AppController.getInstance().isInitialized()) {
            try {
                // Obtain UI elements
                this.barcode = (ImageView) this.getActivity().findViewById(
                        R.id.congo_fragment_payatpos_payment_barcode);

                if (this.getResources().getConfiguration().orientation == Configuration
                        .ORIENTATION_PORTRAIT) {
                    
                    // Set up the drop down list
                    this.cardSelection = (TextView) this.getActivity().findViewById(
                            R.id.congo_fragment_payatpos_payment_cardSelection);

                    ItemListAdapter cardAdapter = CardManager
                            .getInstance(this.getActivity()).createPayAtPosAdapter();

                    cardAdapter
                            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // Starts at 0, so a missing or unmatched session card falls back to the first
                    // entry.
                    int selected = 0;
                    Card sessionCard = this.session.getPaymentCard();
                    if (sessionCard != null) {
                        // Linear search using the card's equals. Example: if the session card
                        // matches item 2 of four, the loop stops at i = 2 and that entry is shown
                        // and selected; with no match, selected stays 0.
                        for (int i = 0; i < cardAdapter.getCount(); i++) {
                            if (sessionCard.equals(cardAdapter.getItem(i))) {
                                selected = i;
                                break;
                            }
                        }
                    }
                    // Reads the item at the chosen index, so the adapter is expected to hold at
                    // least one card; a failure here ends setup through the outer catch.
                    this.cardSelection.setText(cardAdapter.getItem(selected).toString());

                    // Select the session card at start, or item zero if it is not in the list
                    this.selectCard(selected);

                    this.cardSelection.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            try {
                                // Each tap makes a new dialog and adapter, so the list shows the
                                // cards known at that moment.
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(PaymentFragment.this.getActivity());
                                View child =
                                        LayoutInflater.from(PaymentFragment.this.getActivity())
                                                .inflate(
                                                        R.layout.payment_fragment_layout,
                                                        null);
                                final ListView listView =
                                        (ListView) child
                                                .findViewById(R.id.paymentCardList);

                                listView.setAdapter(CardManager
                                        .getInstance(PaymentFragment.this.getActivity())
                                        .createPayAtPosAdapter());

                                builder.setView(child);
                                final AlertDialog dialog = builder.create();

                                // The tapped position is resolved again by selectCard in another
                                // newly built adapter, which relies on both adapters listing cards
                                // in the same order.
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                                        try {
                                            // Dismissal follows selection, so a failing selectCard
                                            // leaves the dialog open and drops the error.
                                            PaymentFragment.this.selectCard(position);
                                            dialog.dismiss();

                                        } catch (Exception ex) {
                                            return;
                                        }
                                    }
                                });
                                dialog.show();

                            } catch (Exception e) {
                                Log.e(TAG, "error", e);
                            }
                        }
                    });

                } else {
                    Log.i(TAG, "landscape fragment orientation payment");
                    
                    // Landscape has no picker, so only a card already stored in the session is
                    // shown; with none, no barcode loads.
                    Card currentCard = this.session.getPaymentCard();
                    if (currentCard != null) {
                        this.loadBarcode(currentCard);
                    }
                }

            } catch (Exception ex) {
                // Any exception stops setup without a message, possibly after some views were
                // already changed.
                return;
            }
        }
    }

    /**
     * Only delegates to the superclass; nothing is saved here, and the selection lives in the
     * session.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows the progress indicator and hides the barcode, then resolves the position in a fresh
     * adapter. It stores that card as the session's payment card and starts its barcode load; the
     * callback in loadBarcode later hides the indicator again. Example: selectCard(1) shows item
     * 1's text and saves item 1 in the session.
     */
    private void selectCard(int position) {

        View progress = this.getActivity().findViewById(
                R.id.congo_fragment_payatpos_payment_progressBar);
        progress.setVisibility(View.VISIBLE);
        this.barcode.setVisibility(View.GONE);

        ItemListAdapter cardAdapter = CardManager.getInstance(this.getActivity())
                .createPayAtPosAdapter();

        this.cardSelection.setText(cardAdapter.getItem(position).toString());
        this.selectedCard = cardAdapter.getItem(position);
        this.session.setPaymentCard(this.selectedCard);

        loadBarcode(this.selectedCard);
    }

    /**
     * Requests the card's barcode image from the cache. The callback shows a non-null image in
     * place of the progress indicator; if the image is null and the network is down, it shows a
     * no-connection error instead.
     */
    private void loadBarcode(final Card card) {

        BarcodeImageCache.getInstance(this.getActivity()).loadImage(card,
                new BarcodeImageCache.ImageCallback() {

                    @Override
                    public void onImageReady(Drawable drawable) {

                        try {
                            // A null barcode view means setup never found it, so the image has
                            // nowhere to go.
                            if ((drawable != null) && (PaymentFragment.this.barcode != null)) {

                                // Landscape stretches the image to fill the view in both
                                // directions; portrait keeps the layout's scale type.
                                if (PaymentFragment.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    PaymentFragment.this.barcode
                                            .setScaleType(ImageView.ScaleType.FIT_XY);
                                }

                                View progress =
                                        PaymentFragment.this.getActivity().findViewById(
                                                R.id.congo_fragment_payatpos_payment_progressBar);
                                progress.setVisibility(View.GONE);
                                PaymentFragment.this.barcode.setVisibility(View.VISIBLE);
                                PaymentFragment.this.barcode.setImageDrawable(drawable);

                            } else {
                                // With a network present, a null image changes nothing, so the
                                // progress indicator stays on screen.
                                if (!NetworkUtils.isNetworkAvailable(PaymentFragment.this.getActivity())) {
                                    final AlertDialog.Builder builder =
                                            ErrorMessages
                                                    .getInstance()
                                                    .buildErrorDialog(
                                                            ErrorCode.NO_NETWORK_CONNECTION,
                                                            PaymentFragment.this.getActivity());
                                    builder.setPositiveButton(
                                            PaymentFragment.this.getResources().getString(
                                                    R.string.congo_ok_button),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        final DialogInterface dialog,
                                                        final int which) {
                                                    dialog.cancel();
                                                    // Confirming the error ends the hosting activity as
                                                    // well as the dialog.
                                                    PaymentFragment.this.getActivity().finish();
                                                }
                                            });

                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }
                        } catch (Exception e) {
                            // Exceptions in the callback are dropped, and the views stay as they
                            // were.
                            return;
                        }
                    }
                });
    }
}
