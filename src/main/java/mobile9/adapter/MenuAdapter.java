package mobile9.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import mobile9.R;
import mobile9.adapter.holder.MenuViewHolder;
import mobile9.adapter.model.MenuCopyright;
import mobile9.adapter.model.MenuCover;
import mobile9.adapter.model.MenuItem;
import mobile9.adapter.model.MenuSeparator;
import mobile9.adapter.model.MenuSettings;
import mobile9.adapter.model.MenuUpdate;
import mobile9.adapter.model.MenuUpgrade;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.UpdateResponse;
import mobile9.common.Update;
import mobile9.util.Utils;

public class MenuAdapter extends RecyclerView.Adapter implements
	View.OnClickListener, CompoundButton.OnCheckedChangeListener,
	MemberBackend.Listener {

	/**
	 * Set by the constructor to the most recently created adapter, so registerMemberListener can
	 * reattach it to MemberBackend later.
	 */
	private static MenuAdapter instance;
	public MenuSettings pushNotificationSetting;
	private MenuSettings familyFilterSetting;
	public MenuSettings dataSavingSetting;
	public MenuSettings preferGooglePlaySetting;
	public String currentMenu;
	public Context context;
	private ImageView chevronView;
	private Button upgradeButton;
	private ProgressBar progressBar;
	public List<Object> items = new ArrayList<>();
	public Listener listener;

	private UpdateResponse updateResponse;

	/**
	 * Enables the push notification switch only while a network is active; until that settings row
	 * has been bound, broadcasts are ignored.
	 */
	public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (pushNotificationSetting != null) {
				final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
				// getActiveNetworkInfo returns null when no network is connected, which disables
				// the switch.
				final boolean enabled = activeNetworkInfo != null;
				pushNotificationSetting.setSwitchEnabled(enabled);
			}
		}
	};

	// downloadStatus 1 adds the update entry, 2 the upgrade entry
	public final void buildMenu(final int downloadStatus) {
		// Loaded first because the family_filter and prefer_google_play rows depend on it; a null
		// response hides both.
		this.updateResponse = Update.loadResponse(context);

		// Cleared so that refresh can call this again without duplicating rows.
		items.clear();

		items.add(new MenuCover(context));
		// With no currentMenu, home counts as the selected entry.
		items.add(new MenuItem("home", this.currentMenu == null || this.currentMenu.equals("home")));
		items.add(new MenuItem("downloads", this.currentMenu != null && this.currentMenu.equals("downloads")));

		// The achievement entry appears only while MemberBackend reports a member.
		if (MemberBackend.getMember() != null) {
			items.add(new MenuItem("achievement", this.currentMenu != null && this.currentMenu.equals("achievement")));
		}

		if (downloadStatus == 1) {
			items.add(new MenuSeparator());
			items.add(new MenuUpdate());
		} else if (downloadStatus == 2) {
			items.add(new MenuSeparator());
			items.add(new MenuUpgrade());
		}

		items.add(new MenuSeparator());
		items.add(new MenuSettings("push_notification"));
		if (updateResponse != null && !updateResponse.is_police) {
			items.add(new MenuSettings("family_filter"));
		}
		items.add(new MenuSettings("data_saving_mode"));

		// prefer_google_play needs both the "mobile9" APK version and a response that is not
		// is_police.
		if (LinksBackend.getApkVersion().equals("mobile9") && updateResponse != null && !updateResponse.is_police) {
			items.add(new MenuSettings("prefer_google_play"));
		}

		items.add(new MenuSeparator());
		items.add(new MenuCopyright());

		// The captured settings rows belong to the previous list, so they are cleared here and
		// captured again as the new rows are bound.
		resetSettings();
	}

	public final void refresh() {
		// A shown upgrade entry stays; otherwise a downloaded update shows the update entry.
		final int downloadStatus = showsUpgrade() ? 2 : Update.isDownloaded(context, null) ? 1 : 0;
		buildMenu(downloadStatus);
	}

	public final boolean showsUpgrade() {
		for (Object item : items) {
			if (item instanceof MenuUpgrade) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns the switch back on, since onCheckedChanged turns it off while a change is pending,
	 * then sets the checked state. Does nothing until the row has been bound.
	 */
	public final void setFamilyFilterState(boolean set) {
		if (familyFilterSetting != null) {
			familyFilterSetting.setSwitchEnabled(true);
			familyFilterSetting.setSwitchChecked(set);
		}
	}

	/**
	 * Attaches the current adapter only if one exists and MemberBackend has no listener yet, so an
	 * existing listener is never replaced.
	 */
	public static void registerMemberListener() {
		if (instance != null) {
			if (!MemberBackend.hasListener()) {
				MemberBackend.setListener(instance);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Stays 0 for a view type outside 1 to 7.
		int layout = 0;
		if (viewType == 1) {
			layout = R.layout.cell_menu_cover;
		} else if (viewType == 2) {
			layout = R.layout.cell_menu_item;
		} else if (viewType == 3) {
			layout = R.layout.cell_menu_settings;
		} else if (viewType == 4) {
			layout = R.layout.cell_menu_copyright;
		} else if (viewType == 5) {
			layout = R.layout.cell_menu_separator;
		} else if (viewType == 6) {
			layout = R.layout.cell_menu_update;
		} else if (viewType == 7) {
			layout = R.layout.cell_menu_upgrade;
		}

		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(layout, parent, false);
		MenuViewHolder viewHolder = new MenuViewHolder(view);

		// A MenuViewHolder exposes every sub-holder, but each view is non-null only if the
		// inflated layout contains it, so each listener is attached only to views that exist.
		if (viewHolder.cover.dropdown != null) {
			viewHolder.cover.dropdown.setOnClickListener(this);
		}
		if (viewHolder.cover.chevron != null) {
			// Only the most recently created chevron, upgrade button and progress bar are
			// remembered; onClick and updateProgress act on these.
			chevronView = viewHolder.cover.chevron;
		}
		if (viewHolder.cover.promo != null) {
			viewHolder.cover.promo.setOnClickListener(this);
		}
		if (viewHolder.item.tapView != null) {
			viewHolder.item.tapView.setOnClickListener(this);
		}
		if (viewHolder.settings.switcher != null) {
			viewHolder.settings.switcher.setOnCheckedChangeListener(this);
		}
		if (viewHolder.copyright.tapView != null) {
			viewHolder.copyright.tapView.setOnClickListener(this);
		}
		if (viewHolder.copyright.privacyPolicy != null) {
			viewHolder.copyright.privacyPolicy.setOnClickListener(this);
		}
		if (viewHolder.update.install != null) {
			viewHolder.update.install.setOnClickListener(this);
		}
		if (viewHolder.upgrade.upgrade != null) {
			viewHolder.upgrade.upgrade.setOnClickListener(this);
			upgradeButton = viewHolder.upgrade.upgrade;
		}
		if (viewHolder.upgrade.progress != null) {
			progressBar = viewHolder.upgrade.progress;
		}

		return viewHolder;
	}

	/**
	 * Package-private so ResetSettingsRunnable can call it.
	 */
	final void resetSettings() {
		pushNotificationSetting = null;
		familyFilterSetting = null;
		dataSavingSetting = null;
		preferGooglePlaySetting = null;
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		MenuViewHolder viewHolder = (MenuViewHolder) holder;
		Object baseItem = items.get(position);
		int viewType = getItemViewType(position);
		if (viewType == 1) {
			MenuCover item = (MenuCover) baseItem;
			item.bindViewHolder(viewHolder.cover);
		} else if (viewType == 2) {
			MenuItem item = (MenuItem) baseItem;
			item.bindViewHolder(viewHolder.item, position);
		} else if (viewType == 3) {
			MenuSettings item = (MenuSettings) baseItem;
			item.bindViewHolder(viewHolder.settings);
			final String id = item.getId();
			// Only the first bound row with each id is kept; later binds are ignored until
			// resetSettings clears the fields.
			if (pushNotificationSetting == null && id.equals("push_notification")) {
				pushNotificationSetting = item;
			}
			if (familyFilterSetting == null && id.equals("family_filter")) {
				familyFilterSetting = item;
			}
			if (dataSavingSetting == null && id.equals("data_saving_mode")) {
				dataSavingSetting = item;
			}
			if (preferGooglePlaySetting == null && id.equals("prefer_google_play")) {
				preferGooglePlaySetting = item;
			}
		} else if (viewType == 4) {
			MenuCopyright item = (MenuCopyright) baseItem;
			item.bindViewHolder(viewHolder.copyright, position);
		}
	}

	@Override
	public int getItemViewType(int position) {
		final Object item = items.get(position);
		if (item instanceof MenuCover) {
			return 1;
		}
		if (item instanceof MenuItem) {
			return 2;
		}
		if (item instanceof MenuSettings) {
			return 3;
		}
		if (item instanceof MenuCopyright) {
			return 4;
		}
		if (item instanceof MenuSeparator) {
			return 5;
		}
		if (item instanceof MenuUpdate) {
			return 6;
		}
		if (item instanceof MenuUpgrade) {
			return 7;
		}
		return super.getItemViewType(position);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Zero progress and zero max restore the upgrade button; any other pair shows a determinate
	 * bar, for example progress 30 with max 120 fills a quarter.
	 */
	public final void updateProgress(final int progress, final int max) {
		if (progress == 0 && max == 0) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if (upgradeButton != null) {
				upgradeButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (upgradeButton != null) {
				upgradeButton.setVisibility(View.GONE);
			}
			if (progressBar != null) {
				progressBar.setIndeterminate(false);
				progressBar.setMax(max);
				progressBar.setProgress(progress);
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Switches to a spinning bar only if Update.prepareDownload succeeds, and returns that result.
	 */
	public final boolean showIndeterminateProgress() {
		if (Update.prepareDownload(context)) {
			if (upgradeButton != null) {
				upgradeButton.setVisibility(View.GONE);
			}
			if (progressBar != null) {
				progressBar.setIndeterminate(true);
				progressBar.setVisibility(View.VISIBLE);
			}
			return true;
		}
		return false;
	}

	@Override
	public final void onPreferenceSet(final boolean result, final boolean rollback) {
	}

	@Override
	public final void onMemberChanged() {
		// Posted to the main looper because refresh calls notifyDataSetChanged, which must run on
		// the UI thread.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Without a listener, switch changes are ignored and the switch stays enabled.
		if (listener == null) return;

		// The switch's tag is read as the settings id string; a null tag or an unknown id does
		// nothing.
		final String tag = (String) buttonView.getTag();
		if (tag != null) {
			switch (tag) {
				case "data_saving_mode":
					if (dataSavingSetting != null) {
						// Each switch is disabled before its listener call, so it cannot be
						// toggled again while the change is handled.
						dataSavingSetting.setSwitchEnabled(false);
					}
					listener.onDataSavingChanged(isChecked);
					break;
				case "push_notification":
					if (pushNotificationSetting != null) {
						pushNotificationSetting.setSwitchEnabled(false);
					}
					listener.onPushNotificationChanged(isChecked);
					break;
				case "family_filter":
					if (familyFilterSetting != null) {
						familyFilterSetting.setSwitchEnabled(false);
					}
					listener.onFamilyFilterChanged(isChecked);
					break;
				case "prefer_google_play":
					if (preferGooglePlaySetting != null) {
						preferGooglePlaySetting.setSwitchEnabled(false);
					}
					listener.onPreferGooglePlayChanged(isChecked);
					break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (listener == null) return;

		switch (v.getId()) {
			case R.id.tap:
				final Object baseItem = items.get((int) v.getTag());

				// menu items
				if (baseItem instanceof MenuItem) {
					MenuItem item = (MenuItem) baseItem;
					if (item.isEnabled()) {
						listener.onItemToggled(item.getId(), item.isSelected());
					}
				} else if (baseItem instanceof MenuCopyright) {
					break;
				}
				break;
			case R.id.dropdown:
				if (chevronView != null) {
					listener.onDropdownClick(chevronView);
				}
				break;
			case R.id.install:
				Update.requestInstall(context, null, false);
				break;
			case R.id.upgrade:
				showIndeterminateProgress();
				break;
			case R.id.promo:
				Utils.openDefaultPage();
				break;
			case R.id.privacy_policy:
				// Opens the privacy policy page with an ACTION_VIEW intent, but only when a
				// context is present.
				if (context != null) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse("https://www.gallery.example/tos/"));
					context.startActivity(new Intent(browserIntent));
				}
				break;
		}
	}

	/**
	 * Replaces any earlier instance and member listener unconditionally, and registers the
	 * connectivity receiver on the given context.
	 */
	public MenuAdapter(Context context, Listener listener) {
		instance = this;
		this.context = context;
		this.listener = listener;
		this.context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		MemberBackend.setListener(this);
	}

	/**
	 * Receives the menu's user actions; every switch callback gets the new checked state.
	 */
	public interface Listener {
		void onDropdownClick(View view);

		void onItemToggled(String id, boolean isSelected);

		void onPushNotificationChanged(boolean isChecked);

		void onFamilyFilterChanged(boolean isChecked);

		void onDataSavingChanged(boolean isChecked);

		void onPreferGooglePlayChanged(boolean isChecked);
	}

}
