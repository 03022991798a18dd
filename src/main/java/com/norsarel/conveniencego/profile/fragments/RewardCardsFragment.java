/*
 * Shows reward cards from RewardCardManager's adapter with a footer row, and opens the reward card
 * form for a tapped row or an empty form for the footer. With no header, the ListView position is
 * passed unchanged as the card position, and frompayment is false to mark that the form came from
 * this list. Setup happens only after AppController is initialized, and any exception is logged
 * without its details.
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
import com.norsarel.conveniencego.profile.activities.RewardCardFormActivity;
import com.norsarel.conveniencego.profile.cards.RewardCardManager;

public class RewardCardsFragment
    extends
        Fragment
{
    private static final String TAG = RewardCardsFragment.class.getSimpleName();

    public RewardCardsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View cview = null;

        cview = inflater.inflate(R.layout.rewards_fragment_layout, container, false);

        return cview;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (AppController.getInstance().isInitialized()) {
            try {
                final ListView reloadGiftcardList = (ListView) getActivity().findViewById(R.id.rewardCardList);

                final View footerView = getActivity().getLayoutInflater().inflate(R.layout.rewards_list_footer, reloadGiftcardList, false);
                reloadGiftcardList.addFooterView(footerView, null, true);

                // The footer is added before setAdapter.
                reloadGiftcardList.setAdapter(RewardCardManager.getInstance(getActivity()).getAdapter());

                reloadGiftcardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {

                        Intent intent = new Intent(RewardCardsFragment.this.getActivity(), RewardCardFormActivity.class);

                        // Tells the footer apart by comparing the row id that ListView reports
                        // with the footer view's id.
                        if (footerView.getId() == id) {
                            RewardCardsFragment.this.startActivity(intent);
                        }
                        else {
                            intent.putExtra("selection", true);
                            // This list has no header, so the position is the card's index as is,
                            // unlike the payment list, which subtracts one.
                            intent.putExtra("position", position);
                            intent.putExtra("frompayment", false);
                            RewardCardsFragment.this.startActivity(intent);
                        }
                    }
                });
            }
            catch (Exception e) {
                // The exception is not passed to the log, so only the fixed message is recorded.
                Log.e(TAG, "Application error");
            }
        }
    }
}
