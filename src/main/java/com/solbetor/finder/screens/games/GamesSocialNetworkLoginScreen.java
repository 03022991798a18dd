/*
 * Builds a games sign-in chooser from the social networks in the cached init payload. It shows one
 * clickable row per usable network, plus a row for playing without a network, and each row ends in
 * a check box that is shown and checked only for the currently stored choice. A row click goes
 * through handleViewClick to handleTagClick. Unchecking a selected row fires onCheckedChanged,
 * which asks to sign out; picking an unselected network either stores it at once if it is already
 * signed in or opens its grant page, and picking the no-login row asks for confirmation first.
 * Completed paths store the choice in CredentialStore, set an activity result (1337 on sign-in,
 * 1338 on sign-out) and finish, while selectedMedia carries the picked network from the click to
 * onActivityResult.
 */
package com.solbetor.finder.screens.games;

import StyledViewObjects.StyledCheckBox;
import StyledViewObjects.StyledLinearLayout;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MickeyMart.finder.R;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.entities.queries.responses.payloads.InitPayload;
import com.solbetor.finder.entities.unsorted.SocialMedia;
import com.solbetor.finder.ui.DialogFactory;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.helpers.credentials.CredentialStore;
import com.solbetor.finder.models.MenuItem2;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.ui.HorizontalLayout;
import com.solbetor.finder.ui.StandardButton;
import com.solbetor.finder.ui.StandardTextView;
import com.solbetor.finder.util.SystemUtils;
import com.solbetor.finder.util.ViewFactory;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose which social network to sign in with before playing games.
 */
public class GamesSocialNetworkLoginScreen extends StandardActivity implements CompoundButton.OnCheckedChangeListener
{
	/**
	 * Root content layout, recreated on each buildContent and parent of every view this screen
	 * adds.
	 */
	private StyledLinearLayout topLayout;
	
	/**
	 * Row for playing without a network; handleViewClick and onCheckedChanged identify it by
	 * reference.
	 */
	private LinearLayout noLoginRow;
	
	/**
	 * Network picked by the last row click: set in handleTagClick, cleared by startSignIn, and
	 * read by signInWithSelectedMedia, openGrantPage and onActivityResult, so it must stay set
	 * until the grant result arrives.
	 */
	private SocialMedia selectedMedia;
	
	/**
	 * Row tag pairing a network (null for the no-login row) with its check box and whether that
	 * box was checked when the row was built. handleTagClick reads it to choose between signing
	 * out and signing in; the flag is final, so it reflects the build-time state, not later
	 * toggles.
	 */
	private class NetworkTag
	{
		private final SocialMedia media;
		private final boolean checked;
		private final CheckBox checkBox;
		
		public NetworkTag(final SocialMedia media, final boolean checked, final CheckBox checkBox)
		{
			this.media = media;
			this.checked = checked;
			this.checkBox = checkBox;
		}
		
		public SocialMedia getMedia()
		{
			return this.media;
		}
		
		public boolean isChecked()
		{
			return this.checked;
		}
		
		public CheckBox getCheckBox()
		{
			return this.checkBox;
		}
	}
	
	private StandardButton signOutButton;
	
	/**
	 * Shared by every separator: full width and one pixel high.
	 */
	private LinearLayout.LayoutParams separatorParams;
	/**
	 * Network rows in build order; handleViewClick tests membership here to route a click to
	 * handleTagClick.
	 */
	private List<LinearLayout> networkRows;
	
	@Override
	protected void prepareData(final Bundle savedInstanceState)
	{
		// The height is 1 raw pixel, not scaled by density like the paddings elsewhere.
		this.separatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		this.networkRows = new ArrayList<>();
	}
	
	@Override
	protected void buildContent(final Bundle extras)
	{
		// The top layout must exist before the text, list and button are added to it, and the list
		// comes before the sign-out button so the button sits below it.
		resetToolbarMenu();
		this.createTopLayout();
		
		this.addInstructions();
		this.addPickerTitle();
		
		this.addNetworkList();
		
		this.addSignOutButton();
		
		this.dismissDialog();
	}
	
	private void createTopLayout()
	{
		// Clearing the scroll view lets buildContent run again, as the sign-out dialog's negative
		// action does on Lollipop, without stacking a second layout.
		this.scrollView.removeAllViews();
		this.topLayout = ViewFactory.createLayout(false, "topLayout", this.brandId, this.scrollView, this);
		this.topLayout.setBackgroundResource(R.drawable.game_bg);
		this.topLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// Paddings are dp times density; at density 2.0 the 10, 20, 10 and 5 dp become 20, 40, 20
		// and 10 pixels.
		this.topLayout.setPadding((int) (10 * this.displayMetrics.density), (int) (20 * this.displayMetrics.density), (int) (10 * this.displayMetrics.density), (int) (5 * this.displayMetrics.density));
	}
	
	private void addInstructions()
	{
		final TextView textHowTo = ViewFactory.createTextView("To play games, please sign in using one of the following popular services._Unstyled", "vegasEffectSocialNetworksInstructions", this.brandId, this.topLayout, this);
		textHowTo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		textHowTo.setPadding((int) (10 * this.displayMetrics.density), 0, 0, 0);
	}
	
	private void addPickerTitle()
	{
		final TextView textHowTo = ViewFactory.createTextView("Pick a Social Network_Unstyled", "vegasEffectSocialNetworksSpinnerTitle", this.brandId, this.topLayout, this);
		textHowTo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		textHowTo.setPadding((int) (10 * this.displayMetrics.density), (int) (20 * this.displayMetrics.density), 0, 0);
	}
	
	private void addNetworkList()
	{
		// Network rows are added before the no-login row, so the no-login option is always last in
		// the white container.
		final LinearLayout socialMediaLayout = this.createSocialMediaLayout();
		this.addSocialMediaRows(socialMediaLayout);
		this.addNoLoginRow(socialMediaLayout);
	}
	
	/**
	 * Creates the white container that holds the social network rows.
	 */
	private LinearLayout createSocialMediaLayout()
	{
		LinearLayout socialMediaLayout = null;
		
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins((int) (10 * this.displayMetrics.density), 0, (int) (10 * this.displayMetrics.density), 0);
		
		socialMediaLayout = ViewFactory.createLayout(false, "SocialNetworkLayout", -1, this.topLayout, layoutParams, this);
		socialMediaLayout.setBackgroundColor(Color.WHITE);
		
		return socialMediaLayout;
	}
	
	private void addNoLoginRow(final LinearLayout socialMediaLayout)
	{
		// Unlike network rows, this row is not added to networkRows and gets no separator after
		// it.
		this.noLoginRow = ViewFactory.createLayout(true, "horiz", -1, socialMediaLayout, this);
		this.noLoginRow.setPadding((int) (5 * this.displayMetrics.density), (int) (5 * this.displayMetrics.density), (int) (5 * this.displayMetrics.density), (int) (5 * this.displayMetrics.density));
		this.noLoginRow.setOnClickListener(this);
		this.noLoginRow.setGravity(Gravity.CENTER_VERTICAL);
		
		final TextView name = ViewFactory.createTextView("nologName", -1, this.noLoginRow, this);
		name.setTextSize(18);
		name.setTypeface(Typeface.DEFAULT_BOLD);
		
		// With a null network, the selector checks this row only when the stored network id is
		// 100, the value the no-login confirmation stores.
		this.addRowSelector(this.noLoginRow, null, this.noLoginRow);
	}
	
	private void addSocialMediaRows(final LinearLayout socialMediaLayout)
	{
		// Rows come from the cached init payload; without a payload or its network list the
		// container holds only the no-login row.
		if ((hasInitPayload()) && (((InitPayload) getGbApplication().getFlowManager().initResponse.getPayload()).getSocialMedia() != null))
		{
			for (final SocialMedia media : ((InitPayload) getGbApplication().getFlowManager().initResponse.getPayload()).getSocialMedia())
			{
				// Null entries and networks failing isMediaUsable get no row.
				if ((media != null) && this.isMediaUsable(media))
				{
					this.addSocialMediaRow(socialMediaLayout, media);
				}
			}
		}
	}
	
	private void addSocialMediaRow(final LinearLayout socialMediaLayout, final SocialMedia media)
	{
		LinearLayout row = null;
		
		row = ViewFactory.createLayout(true, "horiz", -1, socialMediaLayout, Gravity.CENTER_VERTICAL, this);
		row.setPadding(0, (int) (5 * this.displayMetrics.density), 0, (int) (5 * this.displayMetrics.density));
		row.setOnClickListener(this);
		// Registered here so handleViewClick can route clicks on this row to handleTagClick.
		this.networkRows.add(row);
		
		this.addMediaIcon(row, media);
		this.addMediaLabel(row, media);
		this.addRowSelector(row, media, row);
		// Each network row is followed by a separator, so the last network row also has one above
		// the no-login row.
		this.addSeparator(socialMediaLayout);
	}
	
	private void addMediaIcon(final LinearLayout row, final SocialMedia media)
	{
		final ImageView imageView = new ImageView(this);
		// The network id is used directly as an index into AppSettings.socialMediaIcons.
		imageView.setImageResource(AppSettings.socialMediaIcons[media.getId()]);
		imageView.setPadding((int) (5 * this.displayMetrics.density), 0, (int) (5 * this.displayMetrics.density), 0);
		row.addView(imageView);
	}
	
	private void addMediaLabel(final LinearLayout row, final SocialMedia media)
	{
		final HorizontalLayout verticalLayout = ViewFactory.createLayout(false, "vert", -1, row, this);
		final StandardTextView name = ViewFactory.createTextView(media.getName(), "socialName", -1, verticalLayout, this);
		name.setTypeface(Typeface.DEFAULT_BOLD);
		name.setTextSize(18);
		
		// The second line shows the network's own signed-in flag from the payload, independent of
		// which network is stored as the current choice.
		if (media.isLoggedIn() == false)
		{
			ViewFactory.createTextView("(Sign In Required)_Unstyled", "socialStatus", -1, verticalLayout, this);
		}
		else
		{
			ViewFactory.createTextView("(Signed In)_Unstyled", "socialStatussignedin", -1, verticalLayout, this);
		}
	}
	
	private void addRowSelector(final LinearLayout row, final SocialMedia media, final Object tag)
	{
		// The stored choice is read once per row; 100 stands for the no-login choice.
		final long currentId = CredentialStore.getSocialMediaId(this);
		
		// The no-login row is checked only when the stored id is 100, and a network row only when
		// its id equals the stored id; any other row gets an unchecked, hidden box. Example: a
		// stored id of 3 checks only the row for network 3 and hides the no-login box.
		if ((media == null) && (currentId != 100))
		{
			this.createCheckbox(row, false, tag, null);
		}
		else if ((media == null) || (currentId == media.getId()))
		{
			this.createCheckbox(row, true, tag, media);
		}
		else
		{
			this.createCheckbox(row, false, tag, media);
		}
	}
	
	@Override
	public void onClick(final View view)
	{
		super.onClick(view);
	}
	
	@Override
	public boolean showSidebar(final View view)
	{
		return super.showSidebar(view);
	}
	
	private void createCheckbox(final LinearLayout row, final boolean visible, final Object tag, final SocialMedia media)
	{
		// The check box sits in a full-width layout with weight 1, so it takes the row's remaining
		// width after the icon and label.
		final HorizontalLayout checkLayout = ViewFactory.createLayout(true, ".CheckmarkLayout", this.brandId, row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f), 5, this);
		checkLayout.setPadding((int) (5 * this.displayMetrics.density), 0, (int) (5 * this.displayMetrics.density), 0);
		final CheckBox checkbox = new StyledCheckBox(this, "CheckBox");
		checkbox.setChecked(visible);
		// The row tag records the build-time state that handleTagClick later reads.
		row.setTag(new NetworkTag(media, visible, checkbox));
		
		if (!visible)
		{
			// INVISIBLE rather than GONE keeps the box's space, so rows line up whether or not
			// they are selected.
			checkbox.setVisibility(View.INVISIBLE);
		}
		
		// The box's tag is the row itself, which onCheckedChanged uses to tell the no-login row
		// from network rows.
		checkbox.setTag(tag);
		// The listener is attached after setChecked, so the initial state does not fire
		// onCheckedChanged.
		checkbox.setOnCheckedChangeListener(this);
		checkLayout.addView(checkbox);
	}
	
	private void addSignOutButton()
	{
		// Shown only when credentials are stored; otherwise signOutButton stays null and never
		// matches a clicked view.
		if (CredentialStore.isSignedIn(this))
		{
			this.signOutButton = new StandardButton("signOutButton", this);
			this.signOutButton.setDefaultText("Sign Out of Games_Unstyled");
			this.signOutButton.setOnClickListener(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, (int) (20 * this.displayMetrics.density), 0, 0);
			this.topLayout.addView(signOutButton, params);
		}
	}
	
	private void addSeparator(final LinearLayout layout)
	{
		final View separator = new View(this);
		separator.setLayoutParams(this.separatorParams);
		separator.setBackgroundColor(this.resources.getColor(R.color.separator_color));
		layout.addView(separator);
	}
	
	@Override
	protected boolean handleViewClick(final View view)
	{
		boolean handled = false;
		
		// A sign-out from the button passes no check box, so the dialog's negative action has
		// nothing to flip back.
		if (view == this.signOutButton)
		{
			this.showSignOutDialog(Optional.absent());
			handled = true;
		}
		else if (view == this.noLoginRow)
		{
			handled = this.handleTagClick(this.noLoginRow);
		}
		else if (this.networkRows.contains(view))
		{
			handled = this.handleTagClick(view);
		}
		else
		{
			handled = super.handleViewClick(view);
		}
		
		return handled;
	}
	
	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
	{
		// createCheckbox tags each box with its row, so this cast holds for every box built here.
		final LinearLayout row = (LinearLayout) buttonView.getTag();
		// Both branches react only to unchecking. Checking does nothing here, which includes the
		// programmatic re-check after a declined sign-out or a confirmed no-login.
		if (buttonView.getTag() == this.noLoginRow)
		{
			if (!isChecked)
			{
				this.showSignOutDialog(Optional.of(((CheckBox) buttonView)));
			}
		}
		else if (this.networkRows.contains(row))
		{
			if (!isChecked)
			{
				this.showSignOutDialog(Optional.of(((CheckBox) buttonView)));
			}
		}
	}
	
	/**
	 * Returns false and shows an error when offline; otherwise clears selectedMedia, since the
	 * no-login option has no network, and opens the confirmation.
	 */
	private boolean startSignIn(final CheckBox checkBox)
	{
		boolean success = false;
		
		if (this.isConnected() == false)
		{
			this.showInternetError();
		}
		else
		{
			this.selectedMedia = null;
			this.showLoginConfirmDialog(checkBox);
			
			success = true;
		}
		
		return success;
	}
	
	/**
	 * Expects selectedMedia to be set by handleTagClick just before the call.
	 */
	private boolean signInWithSelectedMedia()
	{
		boolean success = false;
		
		if (this.isConnected() == false)
		{
			this.showInternetError();
		}
		else
		{
			// A network the payload already reports as signed in is stored, and the screen
			// finishes with 1337 without a grant page; otherwise the grant page opens and this
			// screen stays open for its result.
			if (this.selectedMedia.isLoggedIn())
			{
				this.clearSocialMedia();
				CredentialStore.setSocialMediaId(this, this.selectedMedia.getId());
				setResult(1337);
				finish();
			}
			else
			{
				this.openGrantPage();
			}
			success = true;
		}
		return success;
	}
	
	@Override
	public void onBackPressed()
	{
		// The result is set before super, which finishes the activity, so the caller sees 1777 for
		// a back press.
		setResult(1777);
		super.onBackPressed();
	}
	
	/**
	 * Asks the user to confirm signing in without a social network.
	 *
	 * @param checkBox the check box of the no-login row
	 */
	private void showLoginConfirmDialog(final CheckBox checkBox)
	{
		new MaterialDialog.Builder(this).title(this.getAppConfig().getNoLoginDialogTitle()).content(this.getAppConfig().getNoLoginDialogMessage()).positiveText(this.getAppConfig().getYesText()).negativeText(this.getAppConfig().getNoText()).onPositive(new MaterialDialog.SingleButtonCallback()
		{
			@Override
			public void onClick(final MaterialDialog dialog, final DialogAction which)
			{
				// Checking the box here fires onCheckedChanged with true, which ignores it.
				checkBox.setChecked(true);
				try
				{
					// Id 100 marks the no-login choice that addRowSelector checks for; credentials
					// are saved with "-1" and the member id from config.
					CredentialStore.setSocialMediaId(activity, 100);
					CredentialStore.saveCredentials(activity, "-1", getGbApplication().getConfig().getMemberId().intValue());
					
					GamesSocialNetworkLoginScreen.this.setResult(1337);
					GamesSocialNetworkLoginScreen.this.refreshGames();
					finish();
				}
				catch (final Exception e)
				{
				}
			}
		}).dismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(final DialogInterface dialog)
			{
				// Buttons are re-enabled on every dismissal, whether or not the user confirmed.
				GamesSocialNetworkLoginScreen.this.enableButtons();
			}
		}).show();
	}
	
	private void showSignOutDialog(final Optional<CheckBox> checkBoxHolder)
	{
		new MaterialDialog.Builder(this).content(DialogFactory.getMessage("SocialNetworkSignOutDialog")).positiveText(this.getAppConfig().getYesText()).negativeText(this.getAppConfig().getNoText()).onPositive(new MaterialDialog.SingleButtonCallback()
		{
			@Override
			public void onClick(final MaterialDialog dialog, final DialogAction which)
			{
				// Clears the stored network and refreshes games before finishing with 1338.
				GamesSocialNetworkLoginScreen.this.clearSocialMedia();
				
				GamesSocialNetworkLoginScreen.this.setResult(1338);
				finish();
			}
		}).onNegative(new MaterialDialog.SingleButtonCallback()
		{
			@Override
			public void onClick(final MaterialDialog dialog, final DialogAction witch)
			{
				// On Lollipop the whole screen is rebuilt from the stored choice before the box is
				// flipped back.
				if (SystemUtils.isLollipop())
				{
					buildContent(getIntent().getExtras());
				}
				if (checkBoxHolder.isPresent())
				{
					// Flips the box back to its earlier state: a box unchecked to open this dialog
					// becomes checked again, which onCheckedChanged ignores.
					checkBoxHolder.get().setChecked(!checkBoxHolder.get().isChecked());
				}
			}
		}).dismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(final DialogInterface dialog)
			{
				GamesSocialNetworkLoginScreen.this.enableButtons();
			}
		}).show();
	}
	
	/**
	 * Opens the page that grants access to the selected social network.
	 */
	private void openGrantPage()
	{
		// Without an init payload nothing opens; the grant URL comes from the payload and the
		// selected network id is passed with it.
		if (hasInitPayload())
		{
			final String url = getGbApplication().getFlowManager().initResponse.getPayload().getGrantSocialMediaUrl();
			
			final ActivityNavigator nav = new ActivityNavigator(this);
			nav.openSocialMediaGrant(url, this.selectedMedia.getId());
		}
	}
	
	private void clearSocialMedia()
	{
		CredentialStore.clearSocialMedia(this);
		refreshGames();
	}
	
	private boolean isMediaUsable(final SocialMedia media)
	{
		final boolean mediaValid = media.isAvailable();
		// The id must index inside AppSettings.supportedSocialMedia: with a length of 4, id 3
		// passes and id 4 fails.
		final boolean handlerPresent = AppSettings.supportedSocialMedia.length > media.getId();
		final boolean availableOnThisPlatform = media.isAvailableInScreen(2);
		
		// All three checks must pass for a row to be built.
		return (mediaValid) && (handlerPresent) && (availableOnThisPlatform);
	}
	
	private void refreshGames()
	{
		this.refreshData(MenuItem2.Kind.Games);
	}
	
	/**
	 * Unchecks a row that is already selected, otherwise starts signing in with the row's option.
	 */
	private boolean handleTagClick(final View view)
	{
		// Every row routed here carries the NetworkTag set in createCheckbox.
		final NetworkTag tag = (NetworkTag) view.getTag();
		// Clicking a selected row unchecks its box, which reaches onCheckedChanged and opens the
		// sign-out dialog rather than signing in again.
		if (tag.isChecked())
		{
			tag.getCheckBox().setChecked(false);
		}
		else if (view == this.noLoginRow)
		{
			this.startSignIn(tag.getCheckBox());
		}
		else
		{
			this.selectedMedia = tag.getMedia();
			this.signInWithSelectedMedia();
		}
		// Always reports the click as handled, even when startSignIn stops for lack of a
		// connection.
		return true;
	}
	
	@Override
	protected boolean usesScreenLayout()
	{
		return false;
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Only this result code is handled here, and every result still reaches super below.
		// Success needs the "webview_success" extra to be true; a missing extra counts as failure.
		if (resultCode == 45646511)
		{
			if (data != null)
			{
				final Boolean didWork = data.getBooleanExtra("webview_success", false);
				if (didWork)
				{
					this.clearSocialMedia();
					CredentialStore.setSocialMediaId(this, this.selectedMedia.getId());
					// This must run before refreshGames and finish, so the cached list already
					// shows the network as signed in.
					this.markSelectedLoggedIn();
					this.refreshGames();
					setResult(1337);
					finish();
				}
				else
				{
					// On failure the message names the selected network, and the screen stays open
					// for another choice.
					DialogUtils.showMessage(this, ViewFactory.format(getGbApplication().getConfig().getSocialLoginFailedMessage(), new Object[] { this.selectedMedia.getName() }), 1);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void markSelectedLoggedIn()
	{
		// Example: selecting id 3 marks it logged in, then every payload entry with id 3 is
		// replaced by this object, so rows later built from the payload show "(Signed In)".
		this.selectedMedia.setLoggedIn(true);
		if ((hasInitPayload()) && (((InitPayload) getGbApplication().getFlowManager().initResponse.getPayload()).getSocialMedia() != null))
		{
			final List<SocialMedia> listMedia = ((InitPayload) getGbApplication().getFlowManager().initResponse.getPayload()).getSocialMedia();
			for (int n = 0; n < listMedia.size(); n++)
			{
				if (listMedia.get(n).getId() == this.selectedMedia.getId())
				{
					((InitPayload) getGbApplication().getFlowManager().initResponse.getPayload()).getSocialMedia().set(n, this.selectedMedia);
				}
			}
		}
	}
	
	@Override
	public String getStyleId()
	{
		return "VegasEffectNetworkChooser";
	}
	
	@Override
	protected String getScreenTitle()
	{
		return "Game Social Login";
	}
	
	@Override
	public int getMenuResId()
	{
		return R.menu.empty_menu;
	}
}
