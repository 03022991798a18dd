/*
 * Shows a game's prize and credit tables, fetched from the server, inside a scroll view.
 * prepareData reads the game type and column count from the intent extras. buildContent derives
 * image widths from the column count and, when online, starts one of three request types chosen by
 * game type. onSuccess stores the payload's prize and credit lists and rebuilds the scroll view: a
 * prize section, then a credit section with a game-specific header row, or an empty label when
 * both lists are empty. The field prizeColumns is shared by every stage: it divides the image
 * widths, sets how many copies of each prize image appear, and sets how many credit images each
 * credit row gets.
 */
package com.solbetor.finder.screens.games;

import StyledViewObjects.StyledLinearLayout;
import StyledViewObjects.StyledViewStyler;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MickeyMart.finder.R;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.games.Credit;
import com.solbetor.finder.entities.games.Prize;
import com.solbetor.finder.entities.queries.requests.GamesPrizeRequest;
import com.solbetor.finder.entities.queries.requests.GamesPrizesAndCreditsRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.payloads.GamesPrizesAndCreditsPayload;
import com.solbetor.finder.games.ActivePrizes;
import com.solbetor.finder.games.PopBubblePrizeAndCreditLegend;
import com.solbetor.finder.games.PrizeAndCreditLegend;
import com.solbetor.finder.games.VegasEffectPrizeAndCreditLegend;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.ui.HorizontalLayout;
import com.solbetor.finder.ui.StandardTextView;
import com.solbetor.finder.ui.WebImageView;
import com.solbetor.finder.util.CollectionUtils;
import com.solbetor.finder.util.ScreenUtils;
import com.solbetor.finder.util.ViewFactory;
import com.solbetor.finder.util.images.ImageCache;

import java.util.List;

public class PrizesScreen extends StandardActivity implements ResponseListener {
    /**
     * Prize and credit lists are replaced on every handled response in onSuccess and read by the
     * section builders during showPrizes.
     */
    private List<Prize> prizes;
    private List<Credit> credits;
    /**
     * Only 1 and 2 have their own request type and credit header; any other value uses the
     * active-prizes request and leaves the credit header bar without labels.
     */
    private int gameType;
    /**
     * The divisor for both image widths, and the number of prize image copies and credit images
     * per row; the gravity choices handle column indices 0 to 2.
     */
    private int prizeColumns;
    /**
     * Both widths are computed once in buildContent before any request is built, and each request
     * object is given them.
     */
    private int prizeImageWidth;
    private int creditImageWidth;

    @Override
    protected void prepareData(Bundle savedInstanceState) {
        if (getIntent().getExtras() != null) {
            // -1 or any value other than 1 or 2 makes requestPrizes fall through to
            // fetchActivePrizes. Without extras the field stays 0, which takes the same path.
            gameType = getIntent().getExtras().getInt("game_type", -1);
            prizeColumns = getIntent().getExtras().getInt("prize_columns", 0);
        }
    }

    @Override
    protected void buildContent(Bundle savedInstanceState) {
        // Image widths share the shorter screen side (minus margins) between the prize columns
        creditImageWidth = (int) ((Math.min(ScreenUtils.getScreenWidth(this),
                ScreenUtils.getScreenHeight(this)) - (40 * displayMetrics.density)) / prizeColumns / 2);
        // Example: a 1080x1920 screen at density 3 gives 1080 - 120 = 960; with two columns
        // prizeImageWidth is 480 and creditImageWidth is 240, half of it.
        prizeImageWidth = (int) ((Math.min(ScreenUtils.getScreenWidth(this),
                ScreenUtils.getScreenHeight(this)) - (40 * displayMetrics.density)) / prizeColumns);
        if (!isConnected()) {
            showInternetError();
            // The activity is finishing, but dismissDialog below still runs.
            finish();
        } else {
            showDefaultDialog();
            // The request chosen here reads the image widths computed above.
            requestPrizes();
        }
        dismissDialog();
    }

    private void showPrizes() {
        // Clearing first makes a second response replace the earlier content instead of stacking a
        // second copy below it.
        scrollView.removeAllViews();

        StyledLinearLayout framerly = ViewFactory.createLayout(false, "prizes_scrolly", brandId, scrollView, activity);
        framerly.setBackgroundColor(Color.WHITE);
        framerly.setWillNotDraw(false);

        addPrizesSection(framerly);
        addCreditsSection(framerly);
        // The empty label appears only when both lists are empty; if either has items, that
        // section alone is shown.
        if (CollectionUtils.isEmpty(credits) && CollectionUtils.isEmpty(prizes))
            addEmptyLabel(framerly);

        // Closes the dialog opened in buildContent once the content is built.
        dismissDialog();
    }

    private void addPrizesSection(LinearLayout framerly) {
        // With no prizes the whole section, header included, is skipped.
        if (!CollectionUtils.isEmpty(prizes)) {
            addCouponsHeader(framerly);

            // All prize rows go into this one container, inset 4dp on each side.
            HorizontalLayout couponsLayout = ViewFactory.createLayout(false, "", Color.WHITE, framerly, this);
            couponsLayout.setPadding(ViewFactory.dpToPixels(4.0), 0, ViewFactory.dpToPixels(4.0), 0);

            addPrizeRows(couponsLayout);
        }
    }

    private void addCouponsHeader(ViewGroup framerly) {
        HorizontalLayout couponHeaderLayout = ViewFactory.createLayout(true, "horiz", brandId, framerly, activity);
        couponHeaderLayout.setBackgroundColor(Color.GRAY);
        couponHeaderLayout.setWillNotDraw(false);
        couponHeaderLayout.setPadding((int) (10 * displayMetrics.density),
                0, (int) (10 * displayMetrics.density), 0);

        TextView tv1 = ViewFactory.createTextView("prizesscreencoupons", brandId, couponHeaderLayout, activity);
        // Weight 1 lets the title take all the width of the gray header bar.
        tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tv1.setTypeface(Typeface.DEFAULT_BOLD);
        tv1.setTextColor(Color.WHITE);

        // The divider goes into the outer layout, so it sits below the header bar rather than
        // inside it.
        addDivider(framerly);
    }

    private void addPrizeRows(LinearLayout couponsLayout) {
        boolean isFirst = true;
        // Each prize adds, in order, an info row, its name, an image row and a details row;
        // dividers go only between prizes, so three prizes get two dividers.
        for (final Prize prize : prizes) {
            if (!isFirst)
                addDivider(couponsLayout);
            addPrizeInfo(couponsLayout, prize);
            addPrizeImages(couponsLayout, prize);
            addPrizeDetails(couponsLayout, prize);
            isFirst = false;
        }
    }

    private void addPrizeInfo(LinearLayout couponsLayout, Prize prize) {
        HorizontalLayout horiz = ViewFactory.createLayout(true, "horiz", brandId, couponsLayout,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
                activity);
        horiz.setPadding((int) (10 * displayMetrics.density), 0, (int) (10 * displayMetrics.density), 0);

        StandardTextView tv1 = ViewFactory.createTextView("prizesavailable", brandId, horiz, activity);
        // The prize's max giveaway count is passed as the argument of the "prizesavailable" text
        // before the style is applied.
        tv1.setArgs(prize.getMaxGiveawayCount());
        StyledViewStyler.applyStyle(tv1);
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        // The name is added to couponsLayout, not to the info row, so it spans the full width on
        // its own line below the count.
        StandardTextView tv3 = ViewFactory.createTextView(prize.getName(), "prizename", brandId, couponsLayout, activity);
        tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tv3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        tv3.setGravity(Gravity.CENTER);
        tv3.setPadding((int) (10 * displayMetrics.density), 0, (int) (10 * displayMetrics.density), 0);
    }

    private void addPrizeImages(LinearLayout couponsLayout, final Prize prize) {
        // The image row is created right away, on the calling thread, so it keeps its place
        // between the name and the details even though its images are added later.
        final HorizontalLayout horiz2 = ViewFactory.createLayout(true, "horiz2", brandId, couponsLayout,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
                activity);

        // Load the prize image off the UI thread, then add one copy per column on the UI thread
        new Thread() {

            @Override
            public void run() {
                final Drawable prizeImage =
                        ImageCache.loadDrawable(prize.getPrizeImageUrl(), "", activity);
                getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        // One copy of the image per column, each column a weight-1 cell inside
                        // horiz2 so the cells share the row width equally.
                        for (int i = 0; i < prizeColumns; i++) {
                            HorizontalLayout horiz =
                                    ViewFactory
                                            .createLayout(true, "horiz", brandId, horiz2,
                                                    new LinearLayout.LayoutParams(
                                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                                            1), activity);
                            // Since && binds tighter than ||, three columns give LEFT, CENTER,
                            // RIGHT; two columns give LEFT, RIGHT; one column gives CENTER.
                            if (i == 2 || i == 1 && prizeColumns == 2)
                                horiz.setGravity(Gravity.RIGHT);
                            else if (i == 1 || prizeColumns == 1)
                                horiz.setGravity(Gravity.CENTER);
                            else if (i == 0)
                                horiz.setGravity(Gravity.LEFT);
                            ImageView logoView = new ImageView(activity);
                            logoView.setPadding(ViewFactory.dpToPixels(2.0), 0,
                                    ViewFactory.dpToPixels(2.0), 0);
                            // The same loaded Drawable instance is set on every column's
                            // ImageView.
                            logoView.setImageDrawable(prizeImage);
                            horiz.addView(logoView);
                        }
                    }
                });

            }

        }.start();
    }

    /**
     * End date and retail price sit in one row, each with weight 1, so each gets half; the price
     * text is right-aligned.
     */
    private void addPrizeDetails(LinearLayout couponsLayout, Prize prize) {
        final HorizontalLayout horiz3 =
                ViewFactory.createLayout(true, "horiz3", brandId, couponsLayout, activity);
        horiz3.setPadding((int) (10 * displayMetrics.density), 0, (int) (10 * displayMetrics.density), 0);

        StandardTextView tv3 = ViewFactory.createTextView("enddate", brandId, horiz3, activity);
        tv3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv3.setArgs(prize.getEndDateString());
        StyledViewStyler.applyStyle(tv3);

        StandardTextView t4 = ViewFactory.createTextView("price", brandId, horiz3, activity);
        t4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        t4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        t4.setGravity(Gravity.RIGHT);
        t4.setArgs(prize.getRetailPrice());
        StyledViewStyler.applyStyle(t4);
    }

    private void addCreditsSection(LinearLayout framerly) {
        // Order is gray header bar, divider, header labels, divider, then the credit rows; with no
        // credits nothing at all is added.
        if (!CollectionUtils.isEmpty(credits)) {
            HorizontalLayout horiz4 = ViewFactory.createLayout(true, "horiz4", brandId, framerly, activity);
            horiz4.setBackgroundColor(Color.GRAY);
            horiz4.setWillNotDraw(false);
            // Only the right side is padded; the first label carries its own left padding.
            horiz4.setPadding(0, 0, (int) (5.0f * displayMetrics.density), 0);

            addDivider(framerly);

            addGameHeaders(horiz4);

            addDivider(framerly);

            addCreditRows(framerly);
        }
    }

    private void addGameHeaders(HorizontalLayout horiz4) {
        // The check repeats the caller's; a game type other than 1 or 2 leaves the gray bar with
        // no labels.
        if (!CollectionUtils.isEmpty(credits)) {
            if (gameType == 1)
                addGameOneHeader(horiz4);
            else if (gameType == 2)
                addGameTwoHeader(horiz4);
        }
    }

    private void addEmptyLabel(LinearLayout framerly) {
        framerly.setGravity(Gravity.CENTER_HORIZONTAL);
        // Unlike the other views this one is built with a fixed color instead of brandId.
        StandardTextView emptyLabel = ViewFactory.createTextView(".EmptyLabel", Color.WHITE, framerly, this);
        emptyLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        emptyLabel.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    private void addGameOneHeader(LinearLayout horiz4) {
        addCreditsLabel(horiz4);
        addPlayOneLabel(horiz4);
        addPlayTwoLabel(horiz4);
        addPlayThreeLabel(horiz4);
    }

    private void addCreditsLabel(LinearLayout horiz4) {
        TextView tv2 = ViewFactory.createTextView("creditstext", brandId, horiz4, activity);
        // Weight 0 with a fixed width: the label takes half the screen and the three weight-1 play
        // labels split the rest, so on a 1080px screen that is 540, then about 180 each.
        tv2.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(activity) / 2,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        tv2.setGravity(Gravity.LEFT);
        tv2.setTypeface(Typeface.DEFAULT_BOLD);
        tv2.setTextColor(Color.WHITE);
        tv2.setPadding((int) (5.0f * displayMetrics.density), 0, 0, 0);
    }

    private void addPlayOneLabel(LinearLayout horiz4) {
        TextView tv3 = ViewFactory.createTextView("play1", brandId, horiz4, activity);
        tv3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tv3.setTypeface(Typeface.DEFAULT_BOLD);
        tv3.setTextColor(Color.WHITE);
    }

    private void addPlayTwoLabel(LinearLayout horiz4) {
        TextView tv4 = ViewFactory.createTextView("play2", brandId, horiz4, activity);
        tv4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tv4.setTypeface(Typeface.DEFAULT_BOLD);
        tv4.setTextColor(Color.WHITE);
    }

    private void addPlayThreeLabel(LinearLayout horiz4) {
        TextView tv5 = ViewFactory.createTextView("play3", brandId, horiz4, activity);
        tv5.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tv5.setTypeface(Typeface.DEFAULT_BOLD);
        tv5.setTextColor(Color.WHITE);
    }

    private void addGameTwoHeader(LinearLayout horiz4) {
        addCreditsLabelWide(horiz4);
        addWinLabel(horiz4);
    }

    private void addCreditsLabelWide(LinearLayout horiz4) {
        TextView tv2 = ViewFactory.createTextView("creditstext", brandId, horiz4, activity);
        // Multiplying before dividing keeps the fraction in integer math: 3 * 1080 / 4 = 810, and
        // the win label's 1080 / 4 = 270 fills the remaining quarter.
        tv2.setLayoutParams(new LinearLayout.LayoutParams(3 * ScreenUtils.getScreenWidth(activity) / 4,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        tv2.setGravity(Gravity.LEFT);
        tv2.setTypeface(Typeface.DEFAULT_BOLD);
        tv2.setTextColor(Color.WHITE);
        tv2.setPadding((int) (5.0f * displayMetrics.density), 0, 0, 0);
    }

    private void addWinLabel(LinearLayout horiz4) {
        TextView tvwin = ViewFactory.createTextView("wintext", brandId, horiz4, activity);
        // Padding is set before the layout params; the fixed quarter-screen width includes these
        // 10dp side insets.
        tvwin.setPadding((int) (10 * displayMetrics.density), 0, (int) (10 * displayMetrics.density), 0);
        tvwin.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(activity) / 4,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        tvwin.setGravity(Gravity.CENTER);
        tvwin.setTypeface(Typeface.DEFAULT_BOLD);
        tvwin.setTextColor(Color.WHITE);
    }

    private void addCreditRows(LinearLayout framerly) {
        boolean isFirst = true;
        // Each credit gets its own centered row holding its images first, then its non-empty
        // values.
        for (Credit credit : credits) {
            // The count is taken once per credit and reused so images and values use the same slot
            // width.
            int creditCount = countCreditValues(credit);
            if (!isFirst) {
                addDivider(framerly);
            }
            HorizontalLayout creditLayout =
                    ViewFactory.createLayout(true, "horiz5", brandId, framerly,
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT), activity);
            creditLayout.setGravity(Gravity.CENTER);

            addCreditImages(creditLayout, creditCount, credit);

            addCreditValues(creditLayout, creditCount, credit);

            isFirst = false;
        }
    }

    // A value of -1 marks an unused credit slot
    private int countCreditValues(Credit credit) {
        // Example: values [5, -1, 10] give a count of 2.
        int creditCount = 0;
        for (int i = 0; i < credit.getCreditValues().size(); i++) {
            if (credit.getCreditValues().get(i) != -1) {
                creditCount++;
            }
        }
        return creditCount;
    }

    private void addCreditImages(LinearLayout creditLayout, int creditCount, Credit credit) {
        // Every slot is screenWidth / (creditCount + 3); with three columns the row holds 3 +
        // creditCount equal slots, filling the screen up to rounding. Example: 1080px and 3 values
        // give 180px slots, 6px padding at density 3, and 168px images.
        for (int half = 0; half < prizeColumns; half++) {
            int padding = (int) (2f * displayMetrics.density);
            int width = ScreenUtils.getScreenWidth(activity) / (creditCount + 3);
            int height = width - padding * 2;
            HorizontalLayout creditImageLayout =
                    ViewFactory.createLayout(true, "horiz", brandId, creditLayout,
                            new LinearLayout.LayoutParams(width,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, 0), activity);
            // Column indices above 2 get no gravity and no padding.
            if (half == 0) {
                creditImageLayout.setGravity(Gravity.LEFT);
                creditImageLayout.setPadding(padding, padding, padding, padding);
            } else if (half == 1) {
                creditImageLayout.setGravity(Gravity.CENTER);
                creditImageLayout.setPadding(padding, padding, padding, padding);
            } else if (half == 2) {
                creditImageLayout.setGravity(Gravity.RIGHT);
                creditImageLayout.setPadding(padding, padding, padding, padding);
            }
            // Image URLs are read by column index, so the list needs at least prizeColumns entries
            // or get throws IndexOutOfBoundsException; the width is the slot minus padding on both
            // sides.
            WebImageView iv = new WebImageView.ImageViewBuilder(activity, credit.getImageUrls().get(half))
                    .setScaleType(ScaleType.FIT_XY).setWidth(height).build();
            creditImageLayout.addView(iv);
        }
    }

    private void addCreditValues(LinearLayout creditLayout, int creditCount, Credit credit) {
        // Values keep their list order and skip -1 entries, each in a slot as wide as an image
        // slot, so the row width adds up as traced above.
        for (int i = 0; i < credit.getCreditValues().size(); i++) {
            if (credit.getCreditValues().get(i) != -1) {
                StandardTextView creditInfoLayout =
                        ViewFactory.createTextView(String.valueOf(credit.getCreditValues().get(i)),
                                "creditvalue", brandId, creditLayout, activity);
                creditInfoLayout.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                creditInfoLayout.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(activity)
                        / (creditCount + 3), LinearLayout.LayoutParams.WRAP_CONTENT, 0));
                creditInfoLayout.setGravity(Gravity.CENTER);
            }
        }
    }

    private void addDivider(ViewGroup viewGroup) {
        View view = new View(activity);
        // A full-width, 2dp-high line.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                ViewFactory.dpToPixels(2.0)));
        view.setBackgroundColor(Color.BLACK);
        viewGroup.addView(view);
    }

    @Override
    public void onSuccess(int type, BaseResponse<? extends BasePayload> response) {
        // Both response types carry a GamesPrizesAndCreditsPayload and rebuild the whole screen.
        // super.onSuccess runs for every type, including these.
        if (type == PrizeAndCreditLegend.legendCode || type == ActivePrizes.prizeCode) {
            // The cast depends on both handled response types carrying a
            // GamesPrizesAndCreditsPayload; any other payload type would throw ClassCastException
            // here.
            GamesPrizesAndCreditsPayload payload = (GamesPrizesAndCreditsPayload)response.getPayload();
            prizes = payload.getPrizes();
            credits = payload.getCredits();
            showPrizes();
        }
        super.onSuccess(type, response);
    }

    private void requestPrizes() {
        // Must run after the widths are set in buildContent, since each branch copies them into
        // its request.
        switch (gameType) {
            case 1:
                fetchPrizesAndCredits(buildPrizesRequest(1));
                break;
            case 2:
                fetchCredits(buildPrizesRequest(2));
                break;
            default:
                // Covers every game type other than 1 and 2, including the 0 left when the intent
                // has no extras.
                fetchActivePrizes();
                break;
        }
    }

    private void fetchActivePrizes() {
        GamesPrizeRequest query =
                new GamesPrizeRequest(this);
        query.setCreditImageWidth(creditImageWidth);
        query.setPrizeImageWidth(prizeImageWidth);
        new ActivePrizes(this, this,
                query).start();
    }

    /**
     * The parameter shadows the field; its only callers pass the same literal as the matching case
     * in requestPrizes.
     */
    private GamesPrizesAndCreditsRequest buildPrizesRequest(int gameType) {
        GamesPrizesAndCreditsRequest query =
                new GamesPrizesAndCreditsRequest(this);
        query.setGameType(gameType);
        query.setCreditImageWidth(creditImageWidth);
        query.setPrizeImageWidth(prizeImageWidth);
        return query;
    }

    private void fetchPrizesAndCredits(GamesPrizesAndCreditsRequest query) {
        // Game type 1 uses this request; game type 2 builds the same kind of query but starts
        // PopBubblePrizeAndCreditLegend with it.
        new VegasEffectPrizeAndCreditLegend(this, this,
                query).start();
    }

    private void fetchCredits(GamesPrizesAndCreditsRequest query) {
        new PopBubblePrizeAndCreditLegend(this, this,
                query).start();
    }

    @Override
    public String getStyleId() {
        // The style id returned for this screen is the literal "PrizesScreen".
        return "PrizesScreen";
    }

    @Override
    protected boolean handleViewClick(View clickedView) {
        // Delegates unchanged; this screen adds no click handling of its own.
        return super.handleViewClick(clickedView);
    }

    @Override
    protected boolean usesScreenLayout() {
        // Returning false reports to the base class that this screen does not use its screen
        // layout; content goes straight into scrollView.
        return false;
    }

    @Override
    protected String getScreenTitle() {
        return "Game Prizes";
    }

    @Override
    public int getMenuResId() {
        return R.menu.empty_menu;
    }

}
